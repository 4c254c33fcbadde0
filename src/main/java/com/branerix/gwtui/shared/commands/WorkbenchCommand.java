/*
 * Adds a map of string parameters to a SimpleCommand. accept hands the object to the visitor under
 * its own type.
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Visitor;
import java.util.HashMap;

/**
 * A command for an ERP session, sent by the browser client.
 */
public class WorkbenchCommand extends SimpleCommand
{
    /**
     * The field holds the caller's map itself, not a copy, so later changes to that map show
     * through getParameters. It is null after the no-argument constructor.
     */
    private HashMap<String, String> m_parameters;

    public WorkbenchCommand()
    {
    }

    public WorkbenchCommand(String a_sessionId, CommandId a_commandId, HashMap<String, String> a_parameters)
    {
        super(a_sessionId, a_commandId);
        m_parameters = a_parameters;
    }

    public HashMap<String, String> getParameters()
    {
        return m_parameters;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
