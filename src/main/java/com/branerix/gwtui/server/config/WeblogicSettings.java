package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Settings of the configuration that the web UI holds but does not read itself.
 */
public class WeblogicSettings
{
    private final HierarchicalConfiguration m_config;

    public WeblogicSettings(HierarchicalConfiguration a_config)
    {
        m_config = a_config;
    }
}
