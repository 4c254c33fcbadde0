/*
 * Describes one choice of a question as an id, a shown label and a flag marking the default
 * choice; the fields are only stored and read back.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * An option of a question.
 */
public class Option implements Serializable
{
    private String m_id;
    private String m_label;
    /**
     * False unless setDefault(true) is called.
     */
    private boolean m_default;

    public String getId()
    {
        return m_id;
    }

    public void setId(String a_id)
    {
        m_id = a_id;
    }

    public String getLabel()
    {
        return m_label;
    }

    public void setLabel(String a_label)
    {
        m_label = a_label;
    }

    public boolean isDefault()
    {
        return m_default;
    }

    public void setDefault(boolean a_default)
    {
        m_default = a_default;
    }
}
