/*
 * Serializable value holding a company's number, description and color. The fields can only be set
 * through the three-argument constructor, so an instance made with the no-args constructor keeps
 * all three null.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

public class Company implements Serializable
{
    private String m_number;
    private String m_description;
    private String m_color;

    /**
     * No Args-Constructor.
     */
    @SuppressWarnings("unused")
    public Company()
    {
    }

    /**
     * The company argument is stored as the number returned by getNumber.
     */
    public Company(String company, String companyDescription, String color)
    {
        this.m_number = company;
        this.m_description = companyDescription;
        this.m_color = color;
    }

    //------------------------------------------------------------
    // getter
    //------------------------------------------------------------
    public String getNumber()
    {
        return m_number;
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getColor()
    {
        return m_color;
    }
}
