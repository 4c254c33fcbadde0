package com.branerix.gwtui.server.shortcuts;

/**
 * A favourite: what it starts (application and type, action, path, argument), its title and
 * whether it can be imported.
 */
public class ShortcutItem
{
    /** The application a favourite belongs to. */
    public enum Application
    {
        erp, dem
    }

    /** What a favourite starts. */
    public enum Type
    {
        session, processflow, demhelp, application, unsupported
    }

    private String m_id;
    private String m_group;
    private String m_title;
    private Application m_application = Application.erp;
    private Type m_type = Type.unsupported;
    private String m_action;
    private String m_path;
    private String m_argument;
    private boolean m_select;

    public String getId()
    {
        return m_id;
    }

    public void setId(String a_id)
    {
        m_id = a_id;
    }

    public String getGroup()
    {
        return m_group;
    }

    public void setGroup(String a_group)
    {
        m_group = a_group;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String a_title)
    {
        m_title = a_title;
    }

    public Application getApplication()
    {
        return m_application;
    }

    public void setApplication(Application a_application)
    {
        m_application = a_application;
    }

    /**
     * @param a_application "erp" or "dem"; anything else counts as erp
     */
    public void setApplication(String a_application)
    {
        m_application = Application.dem.name().equals(a_application) ? Application.dem : Application.erp;
    }

    public Type getType()
    {
        return m_type;
    }

    public void setType(Type a_type)
    {
        m_type = a_type;
    }

    /**
     * @param a_type the name of a type; anything else is unsupported
     */
    public void setType(String a_type)
    {
        try
        {
            m_type = Type.valueOf(a_type);
        }
        catch (RuntimeException e)
        {
            m_type = Type.unsupported;
        }
    }

    public String getAction()
    {
        return m_action;
    }

    public void setAction(String a_action)
    {
        m_action = a_action;
    }

    public String getPath()
    {
        return m_path;
    }

    public void setPath(String a_path)
    {
        m_path = a_path;
    }

    public String getArgument()
    {
        return m_argument;
    }

    public void setArgument(String a_argument)
    {
        m_argument = a_argument;
    }

    /**
     * @return whether the favourite is to be imported
     */
    public boolean isSelect()
    {
        return m_select;
    }

    public void setSelect(boolean a_select)
    {
        m_select = a_select;
    }

    public boolean isDem()
    {
        return m_application == Application.dem;
    }

    public boolean isSupported()
    {
        return m_type != Type.unsupported;
    }

    @Override
    public String toString()
    {
        return m_id + " \"" + m_title + "\" " + m_application + "/" + m_type + " action=" + m_action + " path=" + m_path
                + " argument=" + m_argument + " select=" + m_select;
    }
}
