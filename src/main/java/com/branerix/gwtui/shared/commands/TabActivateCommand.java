/*
 * Adds a tab folder number to a SimpleCommand. accept hands the object to the visitor under its
 * own type.
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Visitor;

/**
 * A command for an ERP session, sent by the browser client.
 */
public class TabActivateCommand extends SimpleCommand
{
    /**
     * This is an int, so the no-argument constructor leaves it at 0 rather than null.
     */
    private int m_tabFolder;

    public TabActivateCommand()
    {
    }

    public TabActivateCommand(String a_sessionId, CommandId a_commandId, int a_tabFolder)
    {
        super(a_sessionId, a_commandId);
        m_tabFolder = a_tabFolder;
    }

    public int getTabFolder()
    {
        return m_tabFolder;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
