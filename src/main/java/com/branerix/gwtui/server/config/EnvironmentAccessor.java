package com.branerix.gwtui.server.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The environments of the configuration, each an <code>environments/environment</code> node.
 */
public class EnvironmentAccessor
{
    private static final String KEY_ENVIRONMENT = "environments/environment";

    private final HierarchicalConfiguration m_config;

    public EnvironmentAccessor(HierarchicalConfiguration a_config)
    {
        m_config = a_config;
    }

    /**
     * @return a new list, in the order of the file, that the caller may change
     */
    public List<Environment> getAll()
    {
        List<Environment> environments = new ArrayList<Environment>();
        for (HierarchicalConfiguration node : m_config.configurationsAt(KEY_ENVIRONMENT))
        {
            environments.add(new Environment(node));
        }
        return environments;
    }

    /**
     * @return the environment of that name, null when there is none
     */
    public Environment getByName(String a_name)
    {
        for (Environment environment : getAll())
        {
            if (environment.getName().equals(a_name))
            {
                return environment;
            }
        }
        return null;
    }

    public Environment create(String a_name)
    {
        // The add form of an XPath key is "<existing parent> <new nodes>"; an empty parent is the root.
        String parent = m_config.getMaxIndex("environments") < 0 ? " environments/" : "environments ";
        m_config.addProperty(parent + "environment/" + Environment.KEY_NAME, a_name);
        return getByName(a_name);
    }

    public void delete(String a_name)
    {
        List<Environment> environments = getAll();
        for (int i = 0; i < environments.size(); i++)
        {
            if (environments.get(i).getName().equals(a_name))
            {
                m_config.clearTree(KEY_ENVIRONMENT + "[" + (i + 1) + "]");
                return;
            }
        }
    }
}
