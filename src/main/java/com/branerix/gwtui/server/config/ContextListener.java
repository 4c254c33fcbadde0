package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.ln.KeystoreManager;

import java.io.File;
import java.security.Provider;
import java.security.Security;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Builds the {@link ConfigManager} when the web application starts, from the config directory
 * that the context parameter <code>ConfigPath</code> names. At the end of every request it unbinds
 * the application that the request bound to its thread, so that a pooled thread does not log the
 * next requests into that application's log.
 */
public class ContextListener implements ServletContextListener, ServletRequestListener
{
    public static final String PARAM_CONFIG_PATH = "ConfigPath";
    private static final String ATTR_CONFIG_MANAGER = ConfigManager.class.getName();
    private static final Logger LOG = ESAPI.getLogger(ContextListener.class);

    @Override
    public void contextInitialized(ServletContextEvent a_event)
    {
        ServletContext context = a_event.getServletContext();
        String configPath = context.getInitParameter(PARAM_CONFIG_PATH);
        if (configPath == null || configPath.trim().isEmpty())
        {
            throw new IllegalStateException("The context parameter " + PARAM_CONFIG_PATH + " is not set");
        }
        try
        {
            ConfigManager configManager = new ConfigManager(context, new File(configPath.trim()));
            // The fedlet reads its home once, when its first class loads.
            System.setProperty("com.sun.identity.fedlet.home", configManager.getIfsConfigDir().getPath());
            configManager.configureLogging();
            KeystoreManager.getInstance().init(configManager.getConfigDir());
            context.setAttribute(ATTR_CONFIG_MANAGER, configManager);
            LOG.info(Logger.EVENT_SUCCESS, "Configuration read from " + configPath);
        }
        catch (ConfigurationException e)
        {
            throw new IllegalStateException("Cannot read the configuration in " + configPath, e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent a_event)
    {
        a_event.getServletContext().removeAttribute(ATTR_CONFIG_MANAGER);
        // SecurityUtil registered this application's Bouncy Castle JVM-wide; a reload registers its own.
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider != null && provider.getClass().getClassLoader() == a_event.getServletContext().getClassLoader())
        {
            Security.removeProvider(provider.getName());
        }
    }

    @Override
    public void requestInitialized(ServletRequestEvent a_event)
    {
    }

    @Override
    public void requestDestroyed(ServletRequestEvent a_event)
    {
        ApplicationState.setThreadLocalApplicationState(null);
    }

    public static ConfigManager getConfigManager(ServletContext a_context)
    {
        return (ConfigManager) a_context.getAttribute(ATTR_CONFIG_MANAGER);
    }
}
