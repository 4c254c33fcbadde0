package com.branerix.gwtui.server.admin;

import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.config.UserSettingsApplicationState;

/**
 * The administrator's application.
 */
public class AdminApplicationState extends UserSettingsApplicationState
{
    public AdminApplicationState(String a_applicationId, SessionState a_sessionState, boolean a_cloud)
    {
        super(a_applicationId, a_sessionState, null, false);
    }
}
