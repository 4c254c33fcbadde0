package com.branerix.gwtui.server.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The logical ids of the configuration, each a <code>logicalids/logicalid</code> node with its
 * name and environment.
 */
public class LogicalIdAccessor
{
    private final HierarchicalConfiguration m_config;

    public LogicalIdAccessor(HierarchicalConfiguration a_config)
    {
        m_config = a_config;
    }

    public List<LogicalId> getAll()
    {
        List<LogicalId> ids = new ArrayList<LogicalId>();
        for (HierarchicalConfiguration node : m_config.configurationsAt("logicalids/logicalid"))
        {
            ids.add(new LogicalId(node.getString("name", ""), node.getString("environment", "")));
        }
        return ids;
    }

    /**
     * @return the logical id of that name, null when there is none
     */
    public LogicalId getByName(String a_name)
    {
        for (LogicalId id : getAll())
        {
            if (id.getName().equals(a_name))
            {
                return id;
            }
        }
        return null;
    }
}
