/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install;

import com.branerix.install.utils.InstallableUnit;

import java.util.Map;
import java.util.Properties;

public class InstallerSupport
{
    private final Map<String, String> m_variables;
    private final InstallableUnit m_currentIU;
    private final Properties m_labels;

    /**
     * @param a_labels the texts of the label keys of the installer
     */
    public InstallerSupport(Map<String, String> a_variables, InstallableUnit a_currentIU, Properties a_labels)
    {
        m_variables = a_variables;
        m_currentIU = a_currentIU;
        m_labels = a_labels;
    }

    /**
     * @return the value of the installer variable, empty when it has none
     */
    public String substitute(String a_variable)
    {
        String value = m_variables.get(a_variable);
        return value == null ? "" : value;
    }

    public InstallableUnit getCurrentIU()
    {
        return m_currentIU;
    }

    public Properties getLabels()
    {
        return m_labels;
    }

    public void setProgressStatusText(String a_text)
    {
        if (!a_text.isEmpty())
        {
            System.out.println("[progress] " + a_text);
        }
    }
}
