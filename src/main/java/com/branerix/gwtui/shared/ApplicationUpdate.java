/*
 * Carries application-level changes as one update object: a switch of company, a new data
 * language, a system message with its flags, a role change and a request to redraw the top menu.
 * It only stores values; each setter replaces a field and each getter returns it unchanged, with
 * no checks or conversions. Fields that were never set stay null or false.
 */
package com.branerix.gwtui.shared;

import com.branerix.component.shared.Pair;

public class ApplicationUpdate extends Update
{
    private String m_changeCompanyId;
    private String m_changeCompanyDesc;
    private String m_changeCompanyColor;
    private LanguageInfo m_dataLang;
    private String m_systemMessage;
    /**
     * Kept apart from the message text: storing text does not set this flag, so
     * setSystemMessageAvailable must be called on its own.
     */
    private boolean m_sysMessAvailable = false;
    private boolean m_nonIntMessage;
    private Pair<String, String> m_changeRole;
    /**
     * Starts false, and only setRefreshTopMenu changes it.
     */
    private boolean m_refreshTopMenu = false;

    public ApplicationUpdate()
    {

    }

    public LanguageInfo getChangeDataLanguage()
    {
        return m_dataLang;
    }

    public void setChangeDataLanguage(LanguageInfo a_info)
    {
        m_dataLang = a_info;
    }

    public String getChangeCompanyId()
    {
        return m_changeCompanyId;
    }

    public String getChangeCompanyDesc()
    {
        return m_changeCompanyDesc;
    }

    public String getChangeCompanyColor()
    {
        return m_changeCompanyColor;
    }

    /**
     * The company id, description and color can only be set together, so every call replaces all
     * three, and a null argument clears that part.
     */
    public void setChangeCompany(String id, String desc, String color)
    {
        m_changeCompanyId = id;
        m_changeCompanyDesc = desc;
        m_changeCompanyColor = color;
    }

    public void setSystemMessage(String a_systemMessage)
    {
        m_systemMessage = a_systemMessage;
    }

    public String getSystemMessage()
    {
        return m_systemMessage;
    }

    public void setSystemMessageAvailable(boolean flag)
    {
        m_sysMessAvailable = flag;
    }

    public boolean hasSystemMessageAvailable()
    {
        return m_sysMessAvailable;
    }

    public boolean hasNonIntMessage()
    {
        return m_nonIntMessage;
    }

    public void setNonIntMessage(boolean a_nonIntMessage)
    {
        this.m_nonIntMessage = a_nonIntMessage;
    }

    /**
     * Returns the stored pair as given, which is null until setChangeRole is called.
     */
    public Pair<String, String> getChangeRole()
    {
        return m_changeRole;
    }

    public void setChangeRole(Pair<String, String> role)
    {
        this.m_changeRole = role;
    }

    public boolean isRefreshTopMenu()
    {
        return m_refreshTopMenu;
    }

    public void setRefreshTopMenu(boolean refresh)
    {
        m_refreshTopMenu = refresh;
    }
}
