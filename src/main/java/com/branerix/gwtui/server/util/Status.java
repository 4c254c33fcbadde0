/*
 * Holds one action's outcome; each setter writes the flag and description together, so the last
 * call wins; before any call it reads as not ok, with an empty description.
 */
package com.branerix.gwtui.server.util;

/**
 * The outcome of an action with its description.
 */
public class Status
{
    private boolean m_ok;
    private String m_description = "";

    public void setSuccess(String a_description)
    {
        m_ok = true;
        m_description = a_description;
    }

    public void setFailure(String a_description)
    {
        m_ok = false;
        m_description = a_description;
    }

    public boolean isOk()
    {
        return m_ok;
    }

    public String getDescription()
    {
        return m_description;
    }
}
