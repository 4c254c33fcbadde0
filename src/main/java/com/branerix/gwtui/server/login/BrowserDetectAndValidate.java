package com.branerix.gwtui.server.login;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells whether the browser of a request can run the web UI.
 */
public final class BrowserDetectAndValidate
{
    /** Internet Explorer up to version 10 can't run the client. */
    private static final Pattern OLD_IE = Pattern.compile("MSIE (\\d+)");

    private BrowserDetectAndValidate()
    {
    }

    /**
     * @return false only for a browser known to be unsupported; a client that can't be placed,
     *         such as a command-line client, counts as supported
     */
    public static boolean isInforSupportedBrowser(HttpServletRequest a_request)
    {
        String agent = a_request.getHeader("User-Agent");
        if (agent == null)
        {
            return true;
        }
        Matcher matcher = OLD_IE.matcher(agent);
        return !(matcher.find() && Integer.parseInt(matcher.group(1)) <= 10);
    }
}
