/*
 * Holds one filter condition: a field name, an operator from the nested enum, and the compared
 * value as text together with a format string. All four are set only by the constructor, and the
 * no-argument constructor leaves them null.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * A field condition of a filter.
 */
public class FilterFieldInfo implements Serializable
{
    private String m_name;
    private Operator m_operator;
    private String m_value;
    private String m_format;

    public FilterFieldInfo()
    {
    }

    public FilterFieldInfo(String a_name, Operator a_operator, String a_value, String a_format)
    {
        m_name = a_name;
        m_operator = a_operator;
        m_value = a_value;
        m_format = a_format;
    }

    public String getName()
    {
        return m_name;
    }

    public Operator getOperator()
    {
        return m_operator;
    }

    public String getValue()
    {
        return m_value;
    }

    public String getFormat()
    {
        return m_format;
    }

    public enum Operator
    {
        EQ, NE, LT, LE, GT, GE
    }
}
