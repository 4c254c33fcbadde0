package com.branerix.gwtui.server.web;

import com.branerix.gwtui.server.ApplicationState;

/**
 * A screen that the web UI runs on the server, such as an admin or settings screen.
 */
public abstract class WebSession
{
    private final ApplicationState m_applicationState;
    private final String m_code;
    private final String m_title;

    protected WebSession(ApplicationState a_applicationState, String a_code, String a_title)
    {
        m_applicationState = a_applicationState;
        m_code = a_code;
        m_title = a_title;
    }

    public ApplicationState getApplicationState()
    {
        return m_applicationState;
    }

    public String getCode()
    {
        return m_code;
    }

    public String getTitle()
    {
        return m_title;
    }
}
