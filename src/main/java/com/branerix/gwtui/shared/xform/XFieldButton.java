package com.branerix.gwtui.shared.xform;

import com.branerix.form.shared.IFieldButton;

import java.io.Serializable;

/**
 * The button beside a field, and the command it gives.
 */
public class XFieldButton implements IFieldButton, Serializable
{
    private String m_command;

    public XFieldButton()
    {
    }

    public XFieldButton(String a_command)
    {
        m_command = a_command;
    }

    @Override
    public String getCommand()
    {
        return m_command;
    }
}
