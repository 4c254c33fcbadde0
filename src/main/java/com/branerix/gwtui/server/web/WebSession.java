package com.branerix.gwtui.server.web;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.SimpleCommand;
import com.branerix.gwtui.shared.events.SimpleEvent;

/**
 * A screen that the web UI runs on the server, such as an admin or settings screen: its id, code
 * and title, the updates waiting for the browser client, and whether it has unsaved changes.
 */
public abstract class WebSession
{
    private static int s_lastId;

    private final ApplicationState m_applicationState;
    private final String m_id;
    private final String m_code;
    private final String m_title;
    private SessionUpdate m_sessionUpdate;
    private boolean m_dirty;
    private boolean m_closed;

    protected WebSession(ApplicationState a_applicationState, String a_code, String a_title)
    {
        m_applicationState = a_applicationState;
        m_code = a_code;
        m_title = a_title;
        synchronized (WebSession.class)
        {
            m_id = a_code + "_" + (++s_lastId);
        }
    }

    public String getId()
    {
        return m_id;
    }

    public String getCode()
    {
        return m_code;
    }

    public String getTitle()
    {
        return m_title;
    }

    public ApplicationState getApplicationState()
    {
        return m_applicationState;
    }

    /**
     * @return the update that the next answer to the client carries for this session
     */
    public SessionUpdate getSessionUpdate()
    {
        if (m_sessionUpdate == null)
        {
            m_sessionUpdate = new SessionUpdate();
            m_sessionUpdate.setId(m_id);
        }
        return m_sessionUpdate;
    }

    /**
     * @return the waiting update, null when there is none; afterwards none waits
     */
    SessionUpdate takeSessionUpdate()
    {
        SessionUpdate update = m_sessionUpdate;
        m_sessionUpdate = null;
        return update;
    }

    public boolean isDirty()
    {
        return m_dirty;
    }

    public void setDirty(boolean a_dirty)
    {
        m_dirty = a_dirty;
    }

    public boolean isClosed()
    {
        return m_closed;
    }

    /**
     * Ends the session; the client is told with the next update.
     */
    public void close()
    {
        m_closed = true;
        getSessionUpdate().setActive(false);
    }

    /** Shows the session for the first time. */
    abstract void start(boolean a_floating);

    abstract void handleCommand(SimpleCommand a_command);

    abstract void handleEvent(SimpleEvent a_event);

    abstract void handleAnswer(SimpleAnswer a_answer);
}
