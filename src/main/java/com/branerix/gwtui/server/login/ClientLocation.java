package com.branerix.gwtui.server.login;

import javax.servlet.http.HttpServletRequest;

/**
 * Where the browser of a user is: its IP address and host name.
 */
public class ClientLocation
{
    private final String m_ip;
    private final String m_hostname;

    private ClientLocation(String a_ip, String a_hostname)
    {
        m_ip = a_ip;
        m_hostname = a_hostname;
    }

    /**
     * @param a_request the request of the browser, null when it is not known yet
     */
    public static ClientLocation getInstance(HttpServletRequest a_request)
    {
        if (a_request == null)
        {
            return new ClientLocation(null, null);
        }
        return new ClientLocation(a_request.getRemoteAddr(), a_request.getRemoteHost());
    }

    /**
     * @return the IP address, null when not known
     */
    public String getIP()
    {
        return m_ip;
    }

    /**
     * @return the host name, null when not known
     */
    public String getHostname()
    {
        return m_hostname;
    }
}
