/*
 * Adds a second command id and a state, both strings, to the CommandId inherited from
 * SimpleCommand. Both values go from the constructor to the getters unchanged.
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Visitor;

/**
 * A command for an ERP session, sent by the browser client.
 */
public class ToggleQuickFlowCommand extends SimpleCommand
{
    /**
     * This is separate from getCommandId of the parent, which returns a CommandId. The full
     * constructor sets both.
     */
    private String m_qFlowCommandId;
    private String m_qFlowState;

    public ToggleQuickFlowCommand()
    {
    }

    public ToggleQuickFlowCommand(String a_sessionId, CommandId a_commandId, String a_qFlowCommandId, String a_qFlowState)
    {
        super(a_sessionId, a_commandId);
        m_qFlowCommandId = a_qFlowCommandId;
        m_qFlowState = a_qFlowState;
    }

    public String getQFlowCommandId()
    {
        return m_qFlowCommandId;
    }

    public String getQFlowState()
    {
        return m_qFlowState;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
