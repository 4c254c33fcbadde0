/*
 * Turns a failure into a message, given directly or taken from an exception, and writes it as a
 * small HTML page. The request-based factory picks the text: a LoginException's label with its
 * arguments, else the exception's own message, else a generic internal-error label. render then
 * sends that text with status 400 or the status given.
 */
package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.util.HttpUtil;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page that tells the user why his request failed.
 */
public class ErrorPage
{
    private final String m_message;

    private ErrorPage(String a_message)
    {
        m_message = a_message;
    }

    public static ErrorPage getInstance(String a_message)
    {
        return new ErrorPage(a_message);
    }

    /**
     * @return the page for the exception: the text of a LoginException's label in the request's
     *         language, else the exception's message
     */
    public static ErrorPage getInstance(HttpServletRequest a_request, Exception a_exception)
    {
        // Label texts come in the language that Utils.getLocaleLanguage takes from the request, so
        // the same exception can read differently per browser.
        LabelResolver labels = LabelResolver.getInstance(Utils.getLocaleLanguage(a_request));
        String message;
        if (a_exception instanceof LoginException)
        {
            LoginException exception = (LoginException) a_exception;
            message = labels.getText(exception.getLabelCode(), exception.getArguments());
        }
        else if (a_exception.getMessage() != null)
        {
            message = a_exception.getMessage();
        }
        else
        {
            // An exception whose message is null, such as a bare NullPointerException, still gets
            // a readable text through this label.
            message = labels.getText("mess.internal.error");
        }
        return new ErrorPage(message);
    }

    public String getMessage()
    {
        return m_message;
    }

    /**
     * Writes the page with status 400.
     */
    public void render(HttpServletResponse a_response) throws IOException
    {
        render(a_response, HttpServletResponse.SC_BAD_REQUEST);
    }

    public void render(HttpServletResponse a_response, int a_status) throws IOException
    {
        // Status and headers are set before getWriter and the write, because once the body is
        // written the response may be committed and later headers are lost.
        a_response.setStatus(a_status);
        a_response.setContentType("text/html; charset=utf-8");
        HttpUtil.setCacheHeaders(a_response);
        Writer out = a_response.getWriter();
        // The message is HTML-escaped, so markup inside an exception text shows as text.
        out.write("<!doctype html>\n<html>\n<head>\n<meta http-equiv='content-type' content='text/html; charset=UTF-8'>\n"
                + "<title>Infor LN UI</title>\n</head>\n<body>\n<p class='error'>" + HttpUtil.encodeHtmlEntity(m_message)
                + "</p>\n</body>\n</html>\n");
        // Closing the writer ends the response; nothing more can be written after render.
        out.close();
    }
}
