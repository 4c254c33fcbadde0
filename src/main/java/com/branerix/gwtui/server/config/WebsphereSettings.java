/*
 * Reads and writes the WebSphere node, cell and server names under workbenchdeployer/websphere in
 * a shared HierarchicalConfiguration, changing that object in place. Each getter returns the empty
 * string when its key is absent.
 */
package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class WebsphereSettings {

    /**
     * Public so callers can address these values through setProperty.
     */
    public static final String KEY_NODE_NAME = "workbenchdeployer/websphere/node";
    public static final String KEY_CELL_NAME = "workbenchdeployer/websphere/cell";
    public static final String KEY_SERVER_NAME = "workbenchdeployer/websphere/servername";

    private final HierarchicalConfiguration m_config;

    public WebsphereSettings(HierarchicalConfiguration a_config) {
        m_config = a_config;
    }

    /**
     * Set property in the backing configuration.
     *
     * @param a_key key to set
     * @param a_value value to set
     */
    public void setProperty(String a_key, String a_value) {
        // Accepts any key, not only the three constants, and stores the value unchanged; only the
        // KEY_ constants affect the getters below.
        m_config.setProperty(a_key, a_value);
    }

    public String getNode() {
        String temp = m_config.getString(KEY_NODE_NAME);
        return (temp != null) ? temp : "";
    }

    public void setNode(String a_node) {
        m_config.setProperty(KEY_NODE_NAME, a_node);
    }

    public String getCell() {
        String temp = m_config.getString(KEY_CELL_NAME);
        return (temp != null) ? temp : "";
    }

    public void setCell(String a_cell) {
        m_config.setProperty(KEY_CELL_NAME, a_cell);
    }

    public String getServerName() {
        String temp = m_config.getString(KEY_SERVER_NAME);
        return (temp != null) ? temp : "";
    }

    public void setServerName(String a_serverName) {
        m_config.setProperty(KEY_SERVER_NAME, a_serverName);
    }
}
