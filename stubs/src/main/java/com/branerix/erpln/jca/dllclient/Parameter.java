/*
 * Stand-in for the ERP connector library (com.branerix.erpln), which is not available here: a
 * parameter of a DLL call, whose value is an XML element.
 */
package com.branerix.erpln.jca.dllclient;

import org.w3c.dom.Element;

public class Parameter
{
    private final String m_name;
    private final String m_direction;
    private String m_type = "xml";
    private Element m_value;

    /**
     * @param a_direction "in", "out" or "inout"
     */
    public Parameter(String a_name, String a_direction)
    {
        m_name = a_name;
        m_direction = a_direction;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDirection()
    {
        return m_direction;
    }

    public void setType(String a_type)
    {
        m_type = a_type;
    }

    public String getType()
    {
        return m_type;
    }

    public void setValue(Element a_value)
    {
        m_value = a_value;
    }

    /**
     * @return the root element of the value; for an out parameter, the one the ERP server gave
     */
    public Element getXMLValue()
    {
        return m_value;
    }
}
