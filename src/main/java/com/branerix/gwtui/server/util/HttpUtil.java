package com.branerix.gwtui.server.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;

/**
 * Helpers for HTTP responses.
 */
public final class HttpUtil
{
    private HttpUtil()
    {
    }

    /**
     * Tells browsers and proxies not to keep the response.
     */
    public static void setCacheHeaders(HttpServletResponse a_response)
    {
        a_response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        a_response.setHeader("Pragma", "no-cache");
        a_response.setDateHeader("Expires", 0);
    }

    /**
     * @return the text encoded for an HTML attribute value
     */
    public static String encodeHtmlAttribute(String a_text)
    {
        return ESAPI.encoder().encodeForHTMLAttribute(a_text);
    }

    /**
     * @return the text encoded for HTML element content
     */
    public static String encodeHtmlEntity(String a_text)
    {
        return ESAPI.encoder().encodeForHTML(a_text);
    }

    /**
     * Redirects to the URL, without caching.
     */
    public static void sendRedirect(HttpServletResponse a_response, String a_url) throws IOException
    {
        setCacheHeaders(a_response);
        a_response.sendRedirect(a_url);
    }
}
