/*
 * Reports a JBoss server to the web UI as supported but without HTTPS. Each key store query
 * answers null, each port query answers -1, both setters ignore their input, and only the
 * configuration file path and the type carry real values.
 */
package com.branerix.gwtui.server.webserver;

import java.io.File;

/**
 * A JBoss application server; its HTTPS connector is not configured by the web UI.
 */
public class JBossWebServer extends WebServer
{
    @Override
    public boolean isSupported()
    {
        return true;
    }

    @Override
    public HttpsKeyStore getKeyStore()
    {
        return null;
    }

    @Override
    public String getKeyStoreFilePath()
    {
        return null;
    }

    @Override
    public int getHttpsPort()
    {
        // -1 is the same value TomcatWebServer returns when it cannot read a port.
        return -1;
    }

    @Override
    public int getHttpPort()
    {
        return -1;
    }

    @Override
    public boolean isHttpsSupported()
    {
        return false;
    }

    @Override
    public void setHttpsPort(int a_port)
    {
    }

    @Override
    public void setKeyStore(String a_path, String a_password)
    {
    }

    @Override
    public String getConfigFilePath()
    {
        // Built from the catalina.home property and is not checked for existence. If the property
        // is unset, the null parent is ignored and the result is the relative path alone.
        return new File(System.getProperty("catalina.home"), "standalone/configuration/standalone.xml").getPath();
    }

    @Override
    public WebserverType getType()
    {
        return WebserverType.JBOSS;
    }
}
