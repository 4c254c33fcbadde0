/*
 * Holds what the browser client knows of the logged-in user: language and text direction, the
 * current companies and role, the data language, license state, menu and feature settings, and a
 * set of capabilities. Each value is a plain field that a setter fills and a getter reads, and no
 * method checks one field against another. Only the capability set is copied on the way in, so
 * later changes to the set passed to setCapabilities don't reach this object.
 */
package com.branerix.gwtui.shared;

import com.branerix.component.shared.Pair;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * What the browser client knows of the user and his ERP session.
 */
public class UserInfo implements Serializable
{
    private boolean m_bidi;
    private String m_languageCode;
    private String m_languageDescription;
    private boolean m_personalizationAllowed;
    private String m_currPack;
    /**
     * The four Company fields are held separately: each getter returns only its own field, and
     * none falls back to m_company when its own is null.
     */
    private Company m_company;
    private Company m_logisticCompany;
    private Company m_financialCompany;
    private Company m_toolsCompany;
    private Pair<String, String> m_currentRole;
    private LanguageInfo m_dataLang;
    private boolean m_nonInteruptingMessageMode;
    /**
     * getLastLoginDate hands out the stored Date object itself, and Date is mutable, so changing
     * the returned object changes the value held here.
     */
    private Date m_lastLoginDate;
    private boolean m_runProgramAlllowed;
    /**
     * The license message and the license-continue flag are set separately, and nothing here ties
     * one to the other.
     */
    private String m_licenseMessage;
    private boolean m_licenseContinue;
    /**
     * Any int is accepted: the code sets no range and gives no numbering for the days.
     */
    private int m_firstDayOfWeek;
    /**
     * An int stored as given; the code does not check it against any company number.
     */
    private int m_numCompanyDigits;
    /**
     * Version fields like this one are plain ints that read 0 before their setter runs, and
     * nothing here compares or raises them.
     */
    private int m_changeCompanyVersion;
    private int m_activateEventVersion;
    /**
     * Read through hasStartupSessions rather than an is- getter.
     */
    private boolean m_startupSessions;
    private boolean m_unicode;
    private int m_menuVersion;
    /**
     * Kept as an int rather than a boolean, so it can hold more than two values; the code gives
     * none of them a meaning.
     */
    private int m_hideMenu;
    private boolean m_dataLangChangeAllowed;
    /**
     * Also an int despite its has- name, and read through getHasCompanyDescription.
     */
    private int m_hasCompanyDescription;
    private int m_tgintVersion;
    private int m_ganttPersoVersion;
    private boolean m_menuTree;
    /**
     * Starts empty; setCapabilities replaces it with a copy, so the field never points at the
     * caller's set.
     */
    private HashSet<Capability> m_capabilities = new HashSet<Capability>();

    public boolean isBidi()
    {
        return m_bidi;
    }

    public void setBidi(boolean a_bidi)
    {
        m_bidi = a_bidi;
    }

    public String getLanguageCode()
    {
        return m_languageCode;
    }

    public void setLanguageCode(String a_languageCode)
    {
        m_languageCode = a_languageCode;
    }

    public String getLanguageDescription()
    {
        return m_languageDescription;
    }

    public void setLanguageDescription(String a_languageDescription)
    {
        m_languageDescription = a_languageDescription;
    }

    public boolean isPersonalizationAllowed()
    {
        return m_personalizationAllowed;
    }

    public void setPersonalizationAllowed(boolean a_personalizationAllowed)
    {
        m_personalizationAllowed = a_personalizationAllowed;
    }

    public String getCurrPack()
    {
        return m_currPack;
    }

    public void setCurrPack(String a_currPack)
    {
        m_currPack = a_currPack;
    }

    public Company getCompany()
    {
        return m_company;
    }

    public void setCompany(Company a_company)
    {
        m_company = a_company;
    }

    public Company getLogisticCompany()
    {
        return m_logisticCompany;
    }

    public void setLogisticCompany(Company a_logisticCompany)
    {
        m_logisticCompany = a_logisticCompany;
    }

    public Company getFinancialCompany()
    {
        return m_financialCompany;
    }

    public void setFinancialCompany(Company a_financialCompany)
    {
        m_financialCompany = a_financialCompany;
    }

    public Company getToolsCompany()
    {
        return m_toolsCompany;
    }

    public void setToolsCompany(Company a_toolsCompany)
    {
        m_toolsCompany = a_toolsCompany;
    }

    public Pair<String, String> getCurrentRole()
    {
        return m_currentRole;
    }

    public void setCurrentRole(Pair<String, String> a_currentRole)
    {
        m_currentRole = a_currentRole;
    }

    public LanguageInfo getDataLang()
    {
        return m_dataLang;
    }

    public void setDataLang(LanguageInfo a_dataLang)
    {
        m_dataLang = a_dataLang;
    }

    public boolean isNonInteruptingMessageMode()
    {
        return m_nonInteruptingMessageMode;
    }

    public void setNonInteruptingMessageMode(boolean a_nonInteruptingMessageMode)
    {
        m_nonInteruptingMessageMode = a_nonInteruptingMessageMode;
    }

    public Date getLastLoginDate()
    {
        return m_lastLoginDate;
    }

    public void setLastLoginDate(Date a_lastLoginDate)
    {
        m_lastLoginDate = a_lastLoginDate;
    }

    public boolean isRunProgramAlllowed()
    {
        return m_runProgramAlllowed;
    }

    public void setRunProgramAlllowed(boolean a_runProgramAlllowed)
    {
        m_runProgramAlllowed = a_runProgramAlllowed;
    }

    public String getLicenseMessage()
    {
        return m_licenseMessage;
    }

    public void setLicenseMessage(String a_licenseMessage)
    {
        m_licenseMessage = a_licenseMessage;
    }

    public boolean isLicenseContinue()
    {
        return m_licenseContinue;
    }

    public void setLicenseContinue(boolean a_licenseContinue)
    {
        m_licenseContinue = a_licenseContinue;
    }

    public int getFirstDayOfWeek()
    {
        return m_firstDayOfWeek;
    }

    public void setFirstDayOfWeek(int a_firstDayOfWeek)
    {
        m_firstDayOfWeek = a_firstDayOfWeek;
    }

    public int getNumCompanyDigits()
    {
        return m_numCompanyDigits;
    }

    public void setNumCompanyDigits(int a_numCompanyDigits)
    {
        m_numCompanyDigits = a_numCompanyDigits;
    }

    public int getChangeCompanyVersion()
    {
        return m_changeCompanyVersion;
    }

    public void setChangeCompanyVersion(int a_changeCompanyVersion)
    {
        m_changeCompanyVersion = a_changeCompanyVersion;
    }

    public int getActivateEventVersion()
    {
        return m_activateEventVersion;
    }

    public void setActivateEventVersion(int a_activateEventVersion)
    {
        m_activateEventVersion = a_activateEventVersion;
    }

    public boolean hasStartupSessions()
    {
        return m_startupSessions;
    }

    public void setStartupSessions(boolean a_startupSessions)
    {
        m_startupSessions = a_startupSessions;
    }

    public boolean isUnicode()
    {
        return m_unicode;
    }

    public void setUnicode(boolean a_unicode)
    {
        m_unicode = a_unicode;
    }

    public int getMenuVersion()
    {
        return m_menuVersion;
    }

    public void setMenuVersion(int a_menuVersion)
    {
        m_menuVersion = a_menuVersion;
    }

    public int getHideMenu()
    {
        return m_hideMenu;
    }

    public void setHideMenu(int a_hideMenu)
    {
        m_hideMenu = a_hideMenu;
    }

    public boolean isDataLangChangeAllowed()
    {
        return m_dataLangChangeAllowed;
    }

    public void setDataLangChangeAllowed(boolean a_dataLangChangeAllowed)
    {
        m_dataLangChangeAllowed = a_dataLangChangeAllowed;
    }

    public int getHasCompanyDescription()
    {
        return m_hasCompanyDescription;
    }

    public void setHasCompanyDescription(int a_hasCompanyDescription)
    {
        m_hasCompanyDescription = a_hasCompanyDescription;
    }

    public int getTgintVersion()
    {
        return m_tgintVersion;
    }

    public void setTgintVersion(int a_tgintVersion)
    {
        m_tgintVersion = a_tgintVersion;
    }

    public int getGanttPersoVersion()
    {
        return m_ganttPersoVersion;
    }

    public void setGanttPersoVersion(int a_ganttPersoVersion)
    {
        m_ganttPersoVersion = a_ganttPersoVersion;
    }

    public boolean isMenuTree()
    {
        return m_menuTree;
    }

    public void setMenuTree(boolean a_menuTree)
    {
        m_menuTree = a_menuTree;
    }

    /**
     * Returns the stored set itself, so a caller can add or remove capabilities on it directly; as
     * in any Set, each enum value appears at most once.
     */
    public Set<Capability> getCapabilities()
    {
        return m_capabilities;
    }

    /**
     * Copies a_capabilities into a new HashSet: for an argument holding SHOWLOG and ABOUT, the
     * copy holds those two values, and later adds to the argument leave the copy unchanged. A null
     * argument makes the HashSet constructor throw a NullPointerException, and the old set stays
     * in place.
     */
    public void setCapabilities(Set<Capability> a_capabilities)
    {
        m_capabilities = new HashSet<Capability>(a_capabilities);
    }

    /** What the client may offer the user besides the ERP sessions. */
    public enum Capability
    {
        SHOWLOG, ABOUT, CLASSICDEBUG
    }
}
