package com.branerix.gwtui.server;

import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.Update;
import com.branerix.gwtui.shared.UpdateList;

import java.util.HashSet;
import java.util.Set;

/**
 * A browser window of an application: the updates waiting for it and the sessions it shows.
 */
public class WindowState
{
    private final String m_windowId;
    private final ApplicationState m_application;
    private final Set<String> m_sessions = new HashSet<String>();
    private UpdateList m_updates = new UpdateList();
    private String m_webuiId;
    private boolean m_minimalUI;

    public WindowState(String a_windowId, ApplicationState a_application)
    {
        m_windowId = a_windowId;
        m_application = a_application;
    }

    public String getWindowId()
    {
        return m_windowId;
    }

    /**
     * Queues an update for the window; the window then shows the session it belongs to.
     * @return true when no other update was waiting
     */
    public synchronized boolean addUpdate(Update a_update)
    {
        boolean first = m_updates.getUpdates().isEmpty();
        m_updates.addUpdate(a_update);
        if (a_update instanceof SessionUpdate && ((SessionUpdate) a_update).getId() != null)
        {
            m_sessions.add(((SessionUpdate) a_update).getId());
        }
        return first;
    }

    /**
     * @return the waiting updates; the queue is empty afterwards
     */
    public synchronized UpdateList getAndClearUpdates()
    {
        UpdateList updates = m_updates;
        m_updates = new UpdateList();
        return updates;
    }

    public synchronized boolean hasSession(String a_sessionId)
    {
        return m_sessions.contains(a_sessionId);
    }

    public String getWebuiId()
    {
        return m_webuiId;
    }

    public void setWebuiId(String a_webuiId)
    {
        m_webuiId = a_webuiId;
    }

    public boolean isMinimalUI()
    {
        return m_minimalUI;
    }

    public void setMinimalUI(boolean a_minimalUI)
    {
        m_minimalUI = a_minimalUI;
    }

    /**
     * Drops what the window holds.
     * @param a_otherWindowsLeft whether the application keeps other windows
     */
    public synchronized void destroy(boolean a_otherWindowsLeft)
    {
        m_updates = new UpdateList();
        m_sessions.clear();
    }
}
