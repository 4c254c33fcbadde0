package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.ifs.TokenHandler;
import com.branerix.gwtui.server.log.Log4jXmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The configuration of the web application: the config directory and its
 * <code>webuiProperties.xml</code>.
 */
public class ConfigManager
{
    private final ServletContext m_context;
    private final File m_configDir;
    private final ReentrantLock m_propertiesLock = new ReentrantLock();
    private volatile WebuiProperties m_properties;
    private volatile RequestDispatcher m_authDispatcher;
    private final Map<String, ApplicationState> m_applications = new ConcurrentHashMap<String, ApplicationState>();
    private int m_loggingApplications;
    private Level m_normalLogLevel;

    public ConfigManager(ServletContext a_context, File a_configDir) throws ConfigurationException
    {
        m_context = a_context;
        m_configDir = a_configDir;
        m_properties = new WebuiProperties(new File(a_configDir, WebuiProperties.FILENAME));
    }

    /**
     * @return the published properties; read them, change them only through
     *         {@link #getAndLockProperties()}
     */
    public WebuiProperties getProperties()
    {
        return m_properties;
    }

    /**
     * Locks the properties for the calling thread and returns a working copy of them. Every call
     * must be followed by {@link #releasePropertiesLock(WebuiProperties, boolean)}.
     */
    public WebuiProperties getAndLockProperties()
    {
        m_propertiesLock.lock();
        try
        {
            return new WebuiProperties(m_properties.getFile());
        }
        catch (ConfigurationException e)
        {
            m_propertiesLock.unlock();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlocks the properties. With a_save, the working copy is written to the file first and
     * published; without, it is discarded.
     */
    public void releasePropertiesLock(WebuiProperties a_properties, boolean a_save)
    {
        try
        {
            if (a_save)
            {
                a_properties.save();
                m_properties = a_properties;
            }
        }
        catch (ConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            m_propertiesLock.unlock();
        }
    }

    public boolean isCloudEnabled()
    {
        return getProperties().isCloudEnabled();
    }

    public MessageDetailLevel getMessageDetailLevel()
    {
        return getProperties().getMessageDetailLevel();
    }

    public File getConfigDir()
    {
        return m_configDir;
    }

    /**
     * @return the folder of the identity federation (fedlet) configuration
     */
    public File getIfsConfigDir()
    {
        return new File(m_configDir, "ifs");
    }

    /**
     * @return the reader of the user from the single sign-on's claims, for the cloud or on premise
     */
    public TokenHandler getTokenHandler()
    {
        return TokenHandler.getInstance(isCloudEnabled());
    }

    public String getContextPath()
    {
        return m_context.getContextPath();
    }

    public String getServerInfo()
    {
        return m_context.getServerInfo();
    }

    /**
     * @return the servlet API version of the container, for example "3.0"
     */
    public String getSupportedServletApi()
    {
        return m_context.getMajorVersion() + "." + m_context.getMinorVersion();
    }

    public RequestDispatcher getAuthDispatcher()
    {
        return m_authDispatcher;
    }

    public void setAuthDispatcher(RequestDispatcher a_authDispatcher)
    {
        m_authDispatcher = a_authDispatcher;
    }

    /**
     * @return the folder of the user's settings and profiles: users/[tenant/]user in the config
     *         directory
     */
    private File getUserDir(User a_user)
    {
        UUFile users = new UUFile(new File(m_configDir, "users"));
        if (!a_user.getTenant().isEmpty())
        {
            users = new UUFile(users, a_user.getTenant());
        }
        return new UUFile(users, a_user.getName()).getFile();
    }

    public UserSettings getUserSettings(User a_user)
    {
        try
        {
            return new UserSettings(new File(getUserDir(a_user), UserSettings.FILENAME));
        }
        catch (ConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param a_includeHidden whether hidden profiles are listed too
     * @return the names of the user's profiles of the environment, sorted
     */
    public List<String> getUserProfileNames(User a_user, String a_environment, boolean a_includeHidden)
    {
        List<String> names = new ArrayList<String>();
        File[] files = new UUFile(getUserDir(a_user), a_environment).getFile().listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                String name = new UUFile(file).getDisplayName();
                if (name.endsWith(".xml"))
                {
                    name = name.substring(0, name.length() - 4);
                    if (a_includeHidden || !getUserProfile(a_user, a_environment, name).isHidden())
                    {
                        names.add(name);
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * @return the profile; one that doesn't exist yet is empty until it is saved
     */
    public UserProfile getUserProfile(User a_user, String a_environment, String a_name)
    {
        UUFile environmentDir = new UUFile(getUserDir(a_user), a_environment);
        try
        {
            return new UserProfile(new UUFile(environmentDir, a_name + ".xml").getFile(), a_user, a_environment, a_name);
        }
        catch (ConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private File getLogConfigFile()
    {
        return new File(m_configDir, "log4j.xml");
    }

    /**
     * @return the log configuration in use: the one saved in the config directory, else the one
     *         the web application ships
     */
    public Log4jXmlDoc readLogConfig()
    {
        try (InputStream in = getLogConfigFile().exists() ? new FileInputStream(getLogConfigFile())
                : ConfigManager.class.getResourceAsStream("/log4j.xml"))
        {
            return new Log4jXmlDoc(in);
        }
        catch (IOException | ConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves the log configuration in the config directory and puts it in force.
     * @return false when it can't be written
     */
    public boolean saveLogConfig(Log4jXmlDoc a_doc)
    {
        try
        {
            a_doc.write(getLogConfigFile());
        }
        catch (ConfigurationException e)
        {
            return false;
        }
        configureLogging();
        return true;
    }

    /**
     * Puts the log configuration of the config directory in force, when there is one.
     */
    public void configureLogging()
    {
        if (getLogConfigFile().exists())
        {
            DOMConfigurator.configure(getLogConfigFile().getPath());
        }
    }

    /**
     * Removes the profile's file.
     */
    public void deleteUserProfile(User a_user, String a_environment, String a_name)
    {
        getUserProfile(a_user, a_environment, a_name).getFile().delete();
    }

    public void addApplication(ApplicationState a_application)
    {
        m_applications.put(a_application.getApplicationId(), a_application);
    }

    public void removeApplication(String a_applicationId)
    {
        m_applications.remove(a_applicationId);
    }

    /**
     * Raises the log level to DEBUG while at least one application keeps its own log.
     */
    public synchronized void elevateLogLevel()
    {
        if (m_loggingApplications++ == 0)
        {
            m_normalLogLevel = Logger.getRootLogger().getLevel();
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
    }

    /**
     * Puts the log level back when the last application that keeps its own log ends.
     */
    public synchronized void revertLogLevel()
    {
        if (m_loggingApplications > 0 && --m_loggingApplications == 0)
        {
            Logger.getRootLogger().setLevel(m_normalLogLevel);
        }
    }
}
