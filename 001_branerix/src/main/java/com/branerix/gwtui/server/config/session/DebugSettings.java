package com.branerix.gwtui.server.config.session;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.web.WebSession;

/**
 * A screen of the user settings application.
 */
public class DebugSettings extends WebSession
{
    public DebugSettings(ApplicationState a_application, String a_code, String a_title)
    {
        super(a_application, a_code, a_title);
    }
}
