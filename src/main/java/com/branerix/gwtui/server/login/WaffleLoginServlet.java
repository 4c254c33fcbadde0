/*
 * Handles the forwarded startup request for the SSO_IWA authentication type. It takes the user
 * from the container's remote user, obtains an ApplicationLauncher for that user, starts the
 * application if needed, then opens a window in the response. Any failure, including a
 * LoginException from IwaUtils, renders the error page and is logged.
 */
package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.User;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * A servlet to handle Windows user login. Starts the application window if successful.
 */
public class WaffleLoginServlet extends HttpServlet {
    /** ESAPI logging */
    private static final Logger LOG = ESAPI.getLogger(WaffleLoginServlet.class);

    @Override
    public void doGet(final HttpServletRequest a_request, final HttpServletResponse a_response) throws IOException {
        LOG.info(Logger.EVENT_UNSPECIFIED, "doGet()"); //$NON-NLS-1$
        ApplicationLauncher launcher;

        try {
            launcher = ApplicationLauncher.getInstance(a_request, AuthenticationType.SSO_IWA, getUser(a_request));

            // The start is skipped when the launcher reports the application already running, so a
            // further window for the same application only calls startWindow.
            if (!launcher.isApplicationStarted()) {
                launcher.startApplication();
            }

            launcher.startWindow(a_response);
        } catch (Exception e) {
            ErrorPage errorPage = ErrorPage.getInstance(a_request, e);
            errorPage.render(a_response);
            LOG.error(Logger.EVENT_FAILURE, "Authentication failed", e); //$NON-NLS-1$
        }
    }

    private User getUser(final HttpServletRequest a_request) throws LoginException {
        // getRemoteUser is filled by whatever authentication ran before this servlet and is null
        // if none did; IwaUtils decides what a null name yields.
        User authUser = IwaUtils.getUser(a_request.getRemoteUser());
        LOG.info(Logger.EVENT_SUCCESS, "Windows Authentication successful for " + authUser);

        return authUser;
    }
}
