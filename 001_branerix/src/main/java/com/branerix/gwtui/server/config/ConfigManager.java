package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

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
}
