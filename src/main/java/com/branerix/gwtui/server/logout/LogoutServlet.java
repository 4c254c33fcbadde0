/*
 * Ends a user's server-side state on logout for both GET and POST requests. The request's existing
 * HTTP session, if any, is looked up in SessionState, its application states are destroyed, and
 * the number destroyed is logged; nothing is written to the response.
 */
package com.branerix.gwtui.server.logout;

import com.branerix.gwtui.server.SessionState;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Servlet destroying a user's session on logout.
 */
public class LogoutServlet extends HttpServlet
{
    /** Logger. */
    private static final Logger LOG = ESAPI.getLogger(LogoutServlet.class);
        
    /** {@inheritDoc} */
    public void doPost(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
        doGetAndPost(a_request, a_response);
    }

    /** {@inheritDoc} */
    public void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
        doGetAndPost(a_request, a_response);
    }
    
    /**
     * Shared body for both HTTP methods, so logout behaves the same whichever method the client
     * uses.
     */
    private void doGetAndPost(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
        // false keeps a logged-out client from getting a fresh session just to be destroyed; no
        // session means nothing to clean up.
        HttpSession session = a_request.getSession(false);
        if (session != null)
        {
            SessionState state = SessionState.getSessionState(session);
            // destroy returns how many application states it ended, which only feeds the log line.
            int destroyed = state.destroy();
            
            LOG.info(Logger.EVENT_SUCCESS, String.format("logout completed; %d applications destroyed", //$NON-NLS-1$ 
                new Object[] { destroyed } ));
        }            
    }
}
