package com.branerix.gwtui.shared;

/**
 * An update of a command of a session.
 */
public class CommandUpdate extends StateUpdate
{
    private CommandId m_id;

    public CommandId getId()
    {
        return m_id;
    }

    public void setId(CommandId a_id)
    {
        m_id = a_id;
    }
}
