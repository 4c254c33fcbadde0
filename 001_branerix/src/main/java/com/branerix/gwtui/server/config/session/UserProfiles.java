package com.branerix.gwtui.server.config.session;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.web.WebSession;

/**
 * A screen of the user settings application.
 */
public class UserProfiles extends WebSession
{
    public UserProfiles(ApplicationState a_application, String a_code, String a_title, String a_environment)
    {
        super(a_application, a_code, a_title);
    }
}
