/*
 * Serves an application's log, selected by the applicationId parameter, but only when that
 * application is authenticated. With a "download" parameter it streams every log entry as a
 * plain-text log.txt attachment; without one it writes the HTML log page. Any other case produces
 * an empty response.
 */
package com.branerix.gwtui.server.servlet;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.login.GwtHtmlWriter;
import com.branerix.gwtui.server.login.Utils;
import com.branerix.gwtui.server.util.HttpUtil;
import com.branerix.gwtui.shared.LogEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class LogServlet extends HttpServlet
{
    private static final Logger LOG = ESAPI.getLogger(LogServlet.class);

    public void doGet(HttpServletRequest a_request, HttpServletResponse a_response)
            throws IOException
    {
        LOG.debug(Logger.EVENT_SUCCESS, "doGet()");

        HttpSession session = a_request.getSession();

        if (session != null)
        {
            SessionState sessionState = SessionState.getSessionState(session);
            ApplicationState application = sessionState.getApplicationState(a_request.getParameter("applicationId"));

            if (application != null)
            {
                // Stored thread-locally before any output, for code called further down this
                // request.
                ApplicationState.setThreadLocalApplicationState(application);

                // For an application that is not authenticated, nothing is written.
                if (application.isAuthenticated())
                {
                    processRequest(application, a_request, a_response);
                }
            }
        }
    }

    private void processRequest(ApplicationState a_application,
                                HttpServletRequest a_request,
                                HttpServletResponse a_response)
            throws IOException
    {
        String downloadParam = a_request.getParameter("download");

        // Only the presence of "download" matters, not its value.
        if (downloadParam != null)
        {
            sendLogEntries(a_response, a_application);
        }
        else
        {
            GwtHtmlWriter.writeLogHtmlDocument(a_response, Utils.getLanguageString(a_request), Utils.getLocaleLocale(a_request),
                    a_application.getApplicationId(),
                    a_application.getConfigManager().isCloudEnabled(), a_application.getSkin());
        }
    }

    private void sendLogEntries(HttpServletResponse a_response, ApplicationState a_application)
            throws IOException
    {
        a_response.setContentType("text/plain; charset=utf-8");
        // Content-Disposition makes the browser save the text as log.txt instead of displaying it.
        a_response.setHeader("Content-Disposition", "attachment; filename=log.txt");

        HttpUtil.setCacheHeaders(a_response);

        OutputStream os = a_response.getOutputStream();

        writeLogEntries(os, a_application);
    }

    public static void writeLogEntries(OutputStream a_os, ApplicationState a_application)
            throws IOException
    {
        LogEntry[] entries = a_application.getLogEntries(0, -1);
        // A new SimpleDateFormat is made on each call because that class is not thread-safe;
        // timestamps are milliseconds converted to local time with millisecond precision.
        DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Writer out = new OutputStreamWriter(a_os, "UTF-8");

        for (LogEntry entry : entries)
        {
            // One line per entry, with the level padded left-aligned to five characters, so "WARN"
            // becomes "WARN " followed by the separator space; a null stack trace prints as
            // "null".
            out.write(String.format("%-5s %s %s %s %s%n",
                                        entry.getLevel(),
                                        timestampFormat.format(new Date(entry.getTimestamp())),
                                        entry.getLoggerName(),
                                        entry.getMessage(),
                                        entry.getStacktrace()));
        }

        // Closing the writer flushes its buffered UTF-8 output before the underlying stream is
        // closed.
        IOUtils.closeQuietly(out);
        IOUtils.closeQuietly(a_os);
    }
}
