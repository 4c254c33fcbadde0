/*
 * Serves a download request: finds the session's application from applicationId, resolves the
 * numeric file handle through that application's FileDownloader and lets it stream the file. The
 * application is bound to the thread while this runs, so code called during the download sees it,
 * and the finally block unbinds it.
 */
package com.branerix.gwtui.server.io;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Sends a file that an application offers under a handle: parameters <code>applicationId</code>
 * and <code>file</code> (the handle).
 */
public class DownloadService extends HttpServlet
{
    private static final Logger LOG = ESAPI.getLogger(DownloadService.class);

    @Override
    public void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
        // false keeps a request without a session from creating one; such a request then ends in
        // the 404 below.
        HttpSession session = a_request.getSession(false);
        ApplicationState applicationState = session == null ? null
                : SessionState.getSessionState(session).getApplicationState(a_request.getParameter("applicationId"));
        if (applicationState == null)
        {
            a_response.sendError(HttpServletResponse.SC_NOT_FOUND, "No session or application");
            return;
        }
        ApplicationState.setThreadLocalApplicationState(applicationState);
        try
        {
            FileDownloader downloader = applicationState.getFileDownloader(getServletContext());
            int handle;
            try
            {
                // A missing or non-numeric parameter throws NumberFormatException and becomes -1,
                // which setFileHandle then judges like any other handle.
                handle = Integer.parseInt(a_request.getParameter("file"));
            }
            catch (NumberFormatException e)
            {
                handle = -1;
            }
            if (downloader == null || !downloader.setFileHandle(handle))
            {
                a_response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid file handle passed: " + a_request.getParameter("file"));
                return;
            }
            // The context is set only once the handle is accepted; doDownload needs both.
            downloader.setContext(a_request, a_response);
            downloader.doDownload();
            LOG.info(Logger.EVENT_SUCCESS, "Downloaded file " + handle);
        }
        finally
        {
            // Clearing it keeps a pooled thread from carrying this application into its next
            // request.
            ApplicationState.setThreadLocalApplicationState(null);
        }
    }
}
