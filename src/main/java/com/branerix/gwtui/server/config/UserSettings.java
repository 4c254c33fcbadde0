package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;

/**
 * The settings of one user: his default environment and his default profile per environment.
 * Stored as <code>settings.xml</code> in the user's folder of the config directory.
 */
public class UserSettings extends BaseProperties
{
    public static final String FILENAME = "settings.xml";
    private static final String KEY_DEFAULT_ENVIRONMENT = "defaultenvironment";
    private static final String KEY_DEFAULT_SECURE_ENVIRONMENT = "defaultsecureenvironment";
    private static final String KEY_DEFAULT_PROFILE = "defaultprofile/";

    public UserSettings(File a_file) throws ConfigurationException
    {
        super(a_file, "settings");
    }

    /**
     * @param a_secure true for the environment of single sign-on logins
     * @return the name, null when the user has not chosen one
     */
    public String getDefaultEnvironment(boolean a_secure)
    {
        return getConfig().getString(a_secure ? KEY_DEFAULT_SECURE_ENVIRONMENT : KEY_DEFAULT_ENVIRONMENT);
    }

    public void setDefaultEnvironment(boolean a_secure, String a_environment)
    {
        getConfig().setProperty(a_secure ? KEY_DEFAULT_SECURE_ENVIRONMENT : KEY_DEFAULT_ENVIRONMENT, a_environment);
    }

    /**
     * @return the name of the user's default profile of the environment, null when he has not
     *         chosen one
     */
    public String getDefaultProfile(String a_environment)
    {
        return getConfig().getString(KEY_DEFAULT_PROFILE + profileKey(a_environment));
    }

    public void setDefaultProfile(String a_environment, String a_profile)
    {
        getConfig().setProperty(KEY_DEFAULT_PROFILE + profileKey(a_environment), a_profile);
    }

    /**
     * @return the environment name as an XML element name
     */
    private static String profileKey(String a_environment)
    {
        StringBuilder key = new StringBuilder("env_");
        for (char c : a_environment.toCharArray())
        {
            key.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "_" + (int) c + "_");
        }
        return key.toString();
    }
}
