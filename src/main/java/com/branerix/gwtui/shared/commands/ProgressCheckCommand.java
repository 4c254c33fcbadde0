package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Visitor;

/**
 * A command for an ERP session, sent by the browser client.
 */
public class ProgressCheckCommand extends SimpleCommand
{

    public ProgressCheckCommand()
    {
    }

    public ProgressCheckCommand(String a_sessionId, CommandId a_commandId)
    {
        super(a_sessionId, a_commandId);
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
