/*
 * A serializable value object that names a tuple number and a field, the new text for that field
 * and whether the text is a date. ChangeEvent and ZoomEvent both carry it.
 */
package com.branerix.gwtui.shared.events;

import java.io.Serializable;

/**
 * A field value that the user changed.
 */
public class ChangeInfo implements Serializable
{
    /**
     * AppClient.change passes the tuple number given by the test here.
     */
    private int m_tuple;
    private String m_field;
    private String m_value;
    /**
     * The value stays a String whatever this flag says. AppClient.change always sends false.
     */
    private boolean m_date;

    public ChangeInfo()
    {
    }

    public ChangeInfo(int a_tuple, String a_field, String a_value, boolean a_date)
    {
        m_tuple = a_tuple;
        m_field = a_field;
        m_value = a_value;
        m_date = a_date;
    }

    public int getTuple()
    {
        return m_tuple;
    }

    public String getField()
    {
        return m_field;
    }

    public String getValue()
    {
        return m_value;
    }

    public boolean isDate()
    {
        return m_date;
    }
}
