package com.branerix.gwtui.server;

/**
 * Checks a user's name and password with an authority.
 */
public interface HasUser
{
    /**
     * @return whether the authority accepts the user's name and password
     */
    boolean isAuthenticated(User a_user);

    /**
     * @return the failure of the last check, or null when it got an answer
     */
    Exception getLastException();
}
