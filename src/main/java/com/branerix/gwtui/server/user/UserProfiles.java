/*
 * Lists the users found as folders under a users directory, one ProfileUser per user folder. In
 * multi-tenant mode the first folder level gives the tenant and the second the user; otherwise
 * each first-level folder is a user without a tenant.
 */
package com.branerix.gwtui.server.user;

import com.branerix.gwtui.server.config.UUFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The users that have a folder in the users folder of the config directory: users/user, or
 * users/tenant/user in a multi-tenant installation.
 */
public class UserProfiles
{
    private final File m_usersDir;
    private final boolean m_multiTenant;

    public UserProfiles(File a_usersDir, boolean a_multiTenant)
    {
        m_usersDir = a_usersDir;
        m_multiTenant = a_multiTenant;
    }

    public List<ProfileUser> getAllUsers()
    {
        List<ProfileUser> users = new ArrayList<ProfileUser>();
        for (File dir : folders(m_usersDir))
        {
            if (m_multiTenant)
            {
                // A tenant folder without user folders adds no user.
                for (File user : folders(dir))
                {
                    users.add(new ProfileUser(new UUFile(user).getDisplayName(), new UUFile(dir).getDisplayName()));
                }
            }
            else
            {
                users.add(new ProfileUser(new UUFile(dir).getDisplayName()));
            }
        }
        return users;
    }

    private static List<File> folders(File a_dir)
    {
        List<File> folders = new ArrayList<File>();
        // listFiles gives null for a missing or unreadable directory; that yields an empty list
        // here, and plain files are skipped.
        File[] files = a_dir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    folders.add(file);
                }
            }
        }
        return folders;
    }
}
