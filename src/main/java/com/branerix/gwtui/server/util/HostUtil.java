package com.branerix.gwtui.server.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Names of this machine.
 */
public final class HostUtil
{
    private HostUtil()
    {
    }

    /**
     * @return the host name of this machine, "localhost" when it can't be found
     */
    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }

    /**
     * @return the fully qualified name of the host, the name itself when it can't be resolved
     */
    public static String getFullyQualifiedHostName(String a_hostName)
    {
        try
        {
            return InetAddress.getByName(a_hostName).getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            return a_hostName;
        }
    }
}
