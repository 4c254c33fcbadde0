package com.branerix.gwtui.server;

/**
 * Where the online help of a session is.
 */
public final class HelpUtils
{
    private HelpUtils()
    {
    }

    /**
     * @return the address of the help page of the session (and field) in the language, relative to
     *         the web application
     */
    public static String getHelpUrl(ApplicationState a_application, String a_sessionCode, String a_fieldCode, String a_language)
    {
        StringBuilder url = new StringBuilder("help/").append(a_language).append('/').append(a_sessionCode).append(".html");
        if (a_fieldCode != null && !a_fieldCode.isEmpty())
        {
            url.append('#').append(a_fieldCode);
        }
        return url.toString();
    }
}
