package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.ifs.TokenHandler;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * This servlet handles a login request authenticated through the IFS token handler. It launches the application
 * if it is not started yet and then starts a new window with the client UI.
 */
public class IfsLoginServlet extends HttpServlet
{
    /**
     * Handles GET requests: launches the application for the user of the session and starts a window.
     * On failure an error page is rendered.
     *
     * @param request The ServletRequest object that encapsulates all user data for the servlet
     * @param response The ServletResponse object that sends the response to client.
     *
     * @exception IOException if an error occurs
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        LOG.info(Logger.EVENT_UNSPECIFIED, "doGet()");
        
        // Every exception, including a LoginException from getUser, ends on the error page instead
        // of reaching the container.
        try
        {
            // get the application launcher instance and start it
            ApplicationLauncher launcher = ApplicationLauncher.getInstance(request, AuthenticationType.SSO_ADFS, getUser(request.getSession()));
            // check if launcher has application already started
            if (!launcher.isApplicationStarted()) {
            	// The application is started only once. Later requests reuse the running
            	// application and only open another window.
            	launcher.startApplication();
            }
            
            // start a new window with client UI at end
            launcher.startWindow(response);
        }
        catch (Exception e)
        {
            // generate and take the user to the error page
            ErrorPage errorPage = ErrorPage.getInstance(request, e);
            // The page is rendered before logging. If render throws IOException, the failure is
            // not logged here and doGet throws instead.
            errorPage.render(response);
            
            // log the failure
            LOG.error(Logger.EVENT_FAILURE, "doGet() failed", e);             
        }
    }
    
    /**
     * Get the user of the session from the current token handler
     * @param httpSession the HTTP session
     * @return the user
     */
    private User getUser(HttpSession httpSession) throws LoginException
    {
        // The token handler is looked up from the config manager on every call.
        TokenHandler  ifsResponse = ContextListener.getConfigManager(getServletContext()).getTokenHandler();        
        return ifsResponse.getUser(httpSession);             
    }
  
    /**
     * Used for logging.
     */
    private static final Logger LOG = ESAPI.getLogger(IfsLoginServlet.class);
}
