package com.branerix.gwtui.server.util;

import javax.servlet.http.HttpServletResponse;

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
}
