/*
 * Carries a chosen option id and a remember flag on top of the session and command ids from
 * SimpleCommand. The constructor sets both values and the getters return them unchanged.
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Visitor;

/**
 * A command for an ERP session, sent by the browser client.
 */
public class SelectOptionCommand extends SimpleCommand
{
    private String m_optionId;
    /**
     * This is set only by the full constructor. It stays false after the no-argument one.
     */
    private boolean m_remember;

    public SelectOptionCommand()
    {
    }

    public SelectOptionCommand(String a_sessionId, CommandId a_commandId, String a_optionId, boolean a_remember)
    {
        super(a_sessionId, a_commandId);
        m_optionId = a_optionId;
        m_remember = a_remember;
    }

    public String getOptionId()
    {
        return m_optionId;
    }

    public boolean isRemember()
    {
        return m_remember;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
