/*
 * Holds a per-thread current user for ESAPI code that asks the Authenticator for it, while every
 * account, password and login operation is a stub. The user is stored in a static ThreadLocal, so
 * setCurrentUser, getCurrentUser and clearCurrent act on the calling thread only and share that
 * state across all instances. A request thread should call clearCurrent when done, since servlet
 * threads are reused.
 */
package com.branerix.gwtui.server.login.authentication;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.Authenticator;
import org.owasp.esapi.User;
import org.owasp.esapi.errors.AuthenticationException;
import org.owasp.esapi.errors.EncryptionException;

/**
 * Very simple implementation of the ESAPI authenticator.
 * Almost all methods are no-ops; we are interested in the thread local stuff.
 * 
 * TODO is this class useful or a waste?
 */
public class SimpleAuthenticator implements Authenticator
{
    /**
     * Shared instance returned by getInstance; any other instance still sees the same per-thread
     * user because the ThreadLocal is static.
     */
    private static final Authenticator INSTANCE = new SimpleAuthenticator();
    
    /** Thread local current user. */
    private static final ThreadLocal<User> m_currentUser = new ThreadLocal<User>();
    
    @Override
    public void setCurrentUser(User a_user)
    {
        // Replaces any user set earlier on this thread; other threads keep their own value.
        m_currentUser.set(a_user);
    }

    @Override
    public User getCurrentUser()
    {
        // Returns null when nothing was set on this thread or after clearCurrent.
        return m_currentUser.get();
    }
    
    @Override
    public void clearCurrent()
    {
        // Removing the entry, not just setting null, drops it from the thread's map so a pooled
        // thread starts the next request with no user.
        m_currentUser.remove();
    }
    
    public static final Authenticator getInstance()
    {
        return INSTANCE;
    }

    /**
     * This and the remaining methods do nothing: lookups and logins yield null, exists and
     * verifyPassword yield false, and no exception is ever thrown.
     */
    public void changePassword(User a_user, String a_currentPassword, String a_newPassword, String a_newPassword2) throws AuthenticationException
    {
    }

    public User createUser(String a_accountName, String a_password1, String a_password2) throws AuthenticationException
    {
        return null;
    }

    public boolean exists(String a_accountName)
    {
        return false;
    }

    public String generateStrongPassword()
    {
        return null;
    }

    public String generateStrongPassword(User a_user, String a_oldPassword)
    {
        return null;
    }

    public User getUser(long a_accountId)
    {
        return null;
    }

    public User getUser(String a_accountName)
    {
        return null;
    }

    public Set<User> getUserNames()
    {
        return null;
    }

    public String hashPassword(String a_password, String a_accountName) throws EncryptionException
    {
        return null;
    }

    public User login() throws AuthenticationException
    {
        return null;
    }

    public User login(HttpServletRequest a_request, HttpServletResponse a_response) throws AuthenticationException
    {
        return null;
    }

    public void logout()
    {
    }

    public void removeUser(String a_accountName) throws AuthenticationException
    {
    }

    public void verifyAccountNameStrength(String a_accountName) throws AuthenticationException
    {
    }

    public boolean verifyPassword(User a_user, String a_password)
    {
        return false;
    }

    public void verifyPasswordStrength(String a_oldPassword, String a_newPassword, User a_user) throws AuthenticationException
    {
    }
}
