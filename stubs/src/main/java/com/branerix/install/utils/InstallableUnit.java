/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.utils;

public class InstallableUnit
{
    private final String m_key;
    private final String m_name;
    private final String m_version;
    private final String m_build;
    private final String m_extendedDesc;

    public InstallableUnit(String a_key, String a_name, String a_version, String a_build, String a_extendedDesc)
    {
        m_key = a_key;
        m_name = a_name;
        m_version = a_version;
        m_build = a_build;
        m_extendedDesc = a_extendedDesc;
    }

    public String getKey()
    {
        return m_key;
    }

    public String getName()
    {
        return m_name;
    }

    public String getVersion()
    {
        return m_version;
    }

    public String getBuild()
    {
        return m_build;
    }

    public String getExtendedDesc()
    {
        return m_extendedDesc;
    }
}
