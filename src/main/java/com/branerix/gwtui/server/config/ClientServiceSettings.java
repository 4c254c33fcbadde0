package com.branerix.gwtui.server.config;

/**
 * Settings of the configuration that the web UI holds but does not read itself.
 */
public class ClientServiceSettings
{
    private final WebuiProperties m_properties;

    public ClientServiceSettings(WebuiProperties a_properties)
    {
        m_properties = a_properties;
    }
}
