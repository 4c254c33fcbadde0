package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Visitor;

/**
 * A standard or form command for an ERP session, sent by the browser client.
 */
public class SimpleCommand extends CallInfoBase
{
    private CommandId m_commandId;

    public SimpleCommand()
    {
    }

    public SimpleCommand(String a_sessionId, CommandId a_commandId)
    {
        super(a_sessionId);
        m_commandId = a_commandId;
    }

    public CommandId getCommandId()
    {
        return m_commandId;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
