package com.branerix.gwtui.server.ln;

import com.branerix.gwtui.server.security.TruststoreImpl;

import java.io.File;

/**
 * Where the key stores of the web UI are: the folder keystores in the config directory.
 */
public final class KeystoreManager
{
    private static final KeystoreManager INSTANCE = new KeystoreManager();
    private static final String DEFAULT_PASSWORD = "changeit";

    private volatile File m_basedir = new File("keystores");

    private KeystoreManager()
    {
    }

    public static KeystoreManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Sets the config directory; called when the web application starts.
     */
    public void init(File a_configDir)
    {
        m_basedir = new File(a_configDir, "keystores");
    }

    /**
     * @return the folder of the key stores, created when needed
     */
    public File getBasedir()
    {
        m_basedir.mkdirs();
        return m_basedir;
    }

    public String getDefaultPassword()
    {
        return DEFAULT_PASSWORD;
    }

    /**
     * @return the trust store of the CA certificates the web UI trusts
     */
    public TruststoreImpl getTruststoreImpl()
    {
        return new TruststoreImpl(new File(getBasedir(), "truststore.jks"), DEFAULT_PASSWORD);
    }
}
