/*
 * Gathers what the browser client must change in one session after an RPC call: window traits,
 * company, role and language changes, messages, the form, and per-row and per-command updates.
 * Scalar fields are filled through setters. The tuple, command and download lists start empty and
 * only grow through the add methods. The change-company id and description have no setters of
 * their own and are set together by setChangeCompany.
 */
package com.branerix.gwtui.shared;

import com.branerix.component.shared.Pair;
import java.util.ArrayList;
import java.util.List;

/**
 * The updates of one session that the browser client applies.
 */
public class SessionUpdate extends Update
{
    private String m_id;
    /**
     * Every boolean flag here starts false and every object field without an initializer starts
     * null, so a client reading an update that never touched a field sees these defaults.
     */
    private boolean m_float;
    private boolean m_modal;
    private String m_parentId;
    private String m_oldId;
    private String m_sid;
    private String m_cpsId;
    /**
     * Set only together with m_changeCompanyDesc through setChangeCompany; neither has a setter of
     * its own.
     */
    private String m_changeCompanyId;
    private String m_changeCompanyDesc;
    private String m_companyColor;
    private Pair<String, String> m_changeRole;
    private boolean m_refreshTopMenu;
    private LanguageInfo m_changeDataLanguage;
    /**
     * Stays null until setNonIntMessages is called, unlike the update lists below, which start
     * empty; readers must tell a null list from an empty one.
     */
    private ArrayList<Message> m_nonIntMessages;
    private SessionMode m_mode;
    private Form m_form;
    /**
     * Created empty with the object and not reassigned here. addTupleUpdate appends in call order,
     * and getTupleUpdates returns this same list, so changes made through the getter show up here
     * too.
     */
    private ArrayList<TupleUpdate> m_tupleUpdates = new ArrayList<TupleUpdate>();
    /**
     * Follows the same rules as the tuple list: addCommandUpdate appends to it and
     * getCommandUpdates returns it as is.
     */
    private ArrayList<CommandUpdate> m_commandUpdates = new ArrayList<CommandUpdate>();
    private CommandId m_rowCommand;
    private Input m_inputMessage;
    private FileUploadInfo m_uploadFile;
    private boolean m_active;
    private boolean m_ncrs;
    private boolean m_insertMode;
    private String m_statusMode;
    /** Handles of the files that the client downloads. */
    private ArrayList<Integer> m_downloadFiles = new ArrayList<Integer>();

    public String getId()
    {
        return m_id;
    }

    public void setId(String a_id)
    {
        m_id = a_id;
    }

    public boolean isFloat()
    {
        return m_float;
    }

    public void setFloat(boolean a_float)
    {
        m_float = a_float;
    }

    public boolean isModal()
    {
        return m_modal;
    }

    public void setModal(boolean a_modal)
    {
        m_modal = a_modal;
    }

    public String getParentId()
    {
        return m_parentId;
    }

    public void setParentId(String a_parentId)
    {
        m_parentId = a_parentId;
    }

    public String getOldId()
    {
        return m_oldId;
    }

    public void setOldId(String a_oldId)
    {
        m_oldId = a_oldId;
    }

    public String getSid()
    {
        return m_sid;
    }

    public void setSid(String a_sid)
    {
        m_sid = a_sid;
    }

    public String getCpsId()
    {
        return m_cpsId;
    }

    public void setCpsId(String a_cpsId)
    {
        m_cpsId = a_cpsId;
    }

    public String getChangeCompanyId()
    {
        return m_changeCompanyId;
    }

    public String getChangeCompanyDesc()
    {
        return m_changeCompanyDesc;
    }

    public String getCompanyColor()
    {
        return m_companyColor;
    }

    public void setCompanyColor(String a_companyColor)
    {
        m_companyColor = a_companyColor;
    }

    public Pair<String, String> getChangeRole()
    {
        return m_changeRole;
    }

    public void setChangeRole(Pair<String, String> a_changeRole)
    {
        m_changeRole = a_changeRole;
    }

    public boolean isRefreshTopMenu()
    {
        return m_refreshTopMenu;
    }

    public void setRefreshTopMenu(boolean a_refreshTopMenu)
    {
        m_refreshTopMenu = a_refreshTopMenu;
    }

    public LanguageInfo getChangeDataLanguage()
    {
        return m_changeDataLanguage;
    }

    public void setChangeDataLanguage(LanguageInfo a_changeDataLanguage)
    {
        m_changeDataLanguage = a_changeDataLanguage;
    }

    public ArrayList<Message> getNonIntMessages()
    {
        return m_nonIntMessages;
    }

    public void setNonIntMessages(ArrayList<Message> a_nonIntMessages)
    {
        m_nonIntMessages = a_nonIntMessages;
    }

    public SessionMode getMode()
    {
        return m_mode;
    }

    public void setMode(SessionMode a_mode)
    {
        m_mode = a_mode;
    }

    public Form getForm()
    {
        return m_form;
    }

    public void setForm(Form a_form)
    {
        m_form = a_form;
    }

    public ArrayList<TupleUpdate> getTupleUpdates()
    {
        return m_tupleUpdates;
    }

    public ArrayList<CommandUpdate> getCommandUpdates()
    {
        return m_commandUpdates;
    }

    public CommandId getRowCommand()
    {
        return m_rowCommand;
    }

    public void setRowCommand(CommandId a_rowCommand)
    {
        m_rowCommand = a_rowCommand;
    }

    public Input getInputMessage()
    {
        return m_inputMessage;
    }

    public void setInputMessage(Input a_inputMessage)
    {
        m_inputMessage = a_inputMessage;
    }

    public FileUploadInfo getUploadFile()
    {
        return m_uploadFile;
    }

    public void setUploadFile(FileUploadInfo a_uploadFile)
    {
        m_uploadFile = a_uploadFile;
    }

    public boolean isActive()
    {
        return m_active;
    }

    public void setActive(boolean a_active)
    {
        m_active = a_active;
    }

    public boolean isNcrs()
    {
        return m_ncrs;
    }

    public void setNcrs(boolean a_ncrs)
    {
        m_ncrs = a_ncrs;
    }

    public boolean isInsertMode()
    {
        return m_insertMode;
    }

    public void setInsertMode(boolean a_insertMode)
    {
        m_insertMode = a_insertMode;
    }

    public String getStatusMode()
    {
        return m_statusMode;
    }

    public void setStatusMode(String a_statusMode)
    {
        m_statusMode = a_statusMode;
    }

    /**
     * Sets the id and description of the new company in one step so they stay paired; passing two
     * nulls clears both.
     */
    public void setChangeCompany(String a_id, String a_description)
    {
        m_changeCompanyId = a_id;
        m_changeCompanyDesc = a_description;
    }

    /**
     * Appends without checking for null or duplicates, and the list keeps the order of the calls.
     */
    public void addTupleUpdate(TupleUpdate a_update)
    {
        m_tupleUpdates.add(a_update);
    }

    /**
     * The int handle is autoboxed to an Integer, and a handle added twice appears twice because
     * the list keeps duplicates.
     */
    public void addDownloadFile(int a_handle)
    {
        m_downloadFiles.add(a_handle);
    }

    /**
     * Returns the live list typed as List, so callers can still add or remove handles through it.
     */
    public List<Integer> getDownloadFiles()
    {
        return m_downloadFiles;
    }

    public void addCommandUpdate(CommandUpdate a_update)
    {
        m_commandUpdates.add(a_update);
    }

    /** How a session shows its data. */
    public enum SessionMode
    {
        DETAIL, OVERVIEW, ZOOM
    }
}
