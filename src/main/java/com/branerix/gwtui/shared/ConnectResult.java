package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * What the browser client gets when it connects to its application.
 */
public class ConnectResult implements Serializable
{
    private UserInfo m_userInfo;
    private UpdateList m_updates;

    public ConnectResult()
    {
    }

    public ConnectResult(UserInfo a_userInfo, UpdateList a_updates)
    {
        m_userInfo = a_userInfo;
        m_updates = a_updates;
    }

    public UserInfo getUserInfo()
    {
        return m_userInfo;
    }

    public UpdateList getUpdates()
    {
        return m_updates;
    }
}
