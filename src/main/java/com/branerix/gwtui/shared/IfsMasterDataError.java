package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * An error of the identity federation service on adding master data; values that are not set are empty.
 */
public class IfsMasterDataError implements Serializable
{
    private String m_type = "";
    private String m_item = "";
    private String m_message = "";

    public IfsMasterDataError()
    {
    }

    public IfsMasterDataError(String a_type, String a_item, String a_message)
    {
        m_type = a_type;
        m_item = a_item;
        m_message = a_message;
    }

    public String getType()
    {
        return m_type;
    }

    public String getItem()
    {
        return m_item;
    }

    public String getMessage()
    {
        return m_message;
    }
}
