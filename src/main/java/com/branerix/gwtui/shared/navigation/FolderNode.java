/*
 * A serializable tree node filled through setters and add methods rather than constructor
 * arguments. Each node holds a code, a description, child folders and a list of (code, label)
 * session pairs. The loaded flag is kept apart from the child list, so an empty list does not by
 * itself say whether children were fetched. getChildren and getSessions return the live lists, so
 * callers can add entries through them as well as through addChild and addSession.
 */
package com.branerix.gwtui.shared.navigation;

import com.branerix.component.shared.Pair;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A folder of the navigation menu: its sub folders and its sessions (code and label).
 */
public class FolderNode implements Serializable
{
    private String m_code;
    private String m_description;
    /**
     * This changes only through setChildrenLoaded and is false on a new node.
     */
    private boolean m_childrenLoaded;
    /**
     * Both lists are created at declaration, so add never meets a null list even after the
     * no-argument constructor.
     */
    private ArrayList<FolderNode> m_children = new ArrayList<FolderNode>();
    private ArrayList<Pair<String, String>> m_sessions = new ArrayList<Pair<String, String>>();

    public String getCode()
    {
        return m_code;
    }

    public void setCode(String a_code)
    {
        m_code = a_code;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String a_description)
    {
        m_description = a_description;
    }

    public boolean isChildrenLoaded()
    {
        return m_childrenLoaded;
    }

    public void setChildrenLoaded(boolean a_childrenLoaded)
    {
        m_childrenLoaded = a_childrenLoaded;
    }

    public ArrayList<FolderNode> getChildren()
    {
        return m_children;
    }

    public ArrayList<Pair<String, String>> getSessions()
    {
        return m_sessions;
    }

    public void addChild(FolderNode a_child)
    {
        m_children.add(a_child);
    }

    /**
     * Appends a new pair with the code first and the label second. It does not check for an
     * existing entry with the same code.
     */
    public void addSession(String a_code, String a_label)
    {
        m_sessions.add(new Pair<String, String>(a_code, a_label));
    }
}
