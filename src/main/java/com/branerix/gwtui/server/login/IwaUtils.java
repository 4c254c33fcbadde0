package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.User;

/**
 * The user of a Windows integrated login.
 */
public final class IwaUtils
{
    private IwaUtils()
    {
    }

    /**
     * @param a_remoteUser the Windows name that the container authenticated, such as DOMAIN\john
     * @return the user john, with the user principal name john@DOMAIN
     * @throws LoginException when the container authenticated nobody
     */
    public static User getUser(String a_remoteUser) throws LoginException
    {
        if (a_remoteUser == null || a_remoteUser.isEmpty())
        {
            throw new LoginException("mess.login.iwa");
        }
        int separator = a_remoteUser.indexOf('\\');
        if (separator < 0)
        {
            return new User(a_remoteUser);
        }
        String name = a_remoteUser.substring(separator + 1);
        return new User(name, name + "@" + a_remoteUser.substring(0, separator));
    }
}
