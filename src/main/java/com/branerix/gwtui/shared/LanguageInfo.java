/*
 * Pairs a language code with its description. Both strings are set only by the constructor, and
 * the no-argument constructor leaves them null.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * A language with its description.
 */
public class LanguageInfo implements Serializable
{
    private String m_code;
    private String m_description;

    public LanguageInfo()
    {
    }

    public LanguageInfo(String a_code, String a_description)
    {
        m_code = a_code;
        m_description = a_description;
    }

    public String getCode()
    {
        return m_code;
    }

    public String getDescription()
    {
        return m_description;
    }
}
