/*
 * Tells the client to act on one window by pairing a window id with a WindowAction. Both values
 * are set only by the two-argument constructor and have no setters, so the no-argument constructor
 * leaves them null.
 */
package com.branerix.gwtui.shared;

/**
 * Tells the browser client what to do with a window.
 */
public class WindowUpdate extends Update
{
    private String m_windowId;
    private WindowAction m_action;

    public WindowUpdate()
    {
    }

    public WindowUpdate(String a_windowId, WindowAction a_action)
    {
        m_windowId = a_windowId;
        m_action = a_action;
    }

    public String getWindowId()
    {
        return m_windowId;
    }

    public WindowAction getAction()
    {
        return m_action;
    }

    public enum WindowAction
    {
        NEW_WINDOW, REFRESH_SESSIONS
    }
}
