/*
 * Writes the HTML message viewer page of the application named by the applicationId request
 * parameter, or renders the error page with status 500 if anything fails.
 */
package com.branerix.gwtui.server.servlet;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.login.ErrorPage;
import com.branerix.gwtui.server.login.GwtHtmlWriter;
import com.branerix.gwtui.server.login.Utils;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Serves the message viewer HTML page of an application.
 */
public class MessageViewerServlet extends HttpServlet
{
    private static final Logger LOG = ESAPI.getLogger(MessageViewerServlet.class);

    public void doGet(HttpServletRequest a_request, HttpServletResponse a_response)
            throws IOException
    {
    	LOG.info(Logger.EVENT_SUCCESS, "doGet()");
        try
        {
    		HttpSession session = a_request.getSession();
    		SessionState sessionState = SessionState.getSessionState(session);
    		ApplicationState application = sessionState.getApplicationState(a_request.getParameter("applicationId"));
            // Stored thread-locally before the page is written; a missing application fails on the
            // next line and ends in the catch block.
            ApplicationState.setThreadLocalApplicationState(application);
    		
            GwtHtmlWriter.writeMessageHtmlDocument(a_response, Utils.getLanguageString(a_request), Utils.getLocaleLocale(a_request),
                    application.getApplicationId(), 
                    application.getConfigManager().isCloudEnabled(), application.getSkin());
		}
		catch (Exception e)
		{
			// Any failure renders the error page with status 500 and is logged together with the
			// exception.
			ErrorPage errorPage = ErrorPage.getInstance(a_request, e);
			errorPage.render(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			LOG.error(Logger.EVENT_FAILURE, "doGet() failed: " + e.getMessage(), e);
		}
    }

    
}
