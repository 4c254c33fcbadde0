/*
 * Carries a satellite id on top of the session id and command id it gets from SimpleCommand.
 * accept passes the object to the visitor, typed as this class.
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Visitor;

/**
 * A command for an ERP session, sent by the browser client.
 */
public class SatelliteActivateCommand extends SimpleCommand
{
    private String m_satelliteId;

    /**
     * GWT RPC needs a no-argument constructor to rebuild the object. This one leaves the satellite
     * id null.
     */
    public SatelliteActivateCommand()
    {
    }

    public SatelliteActivateCommand(String a_sessionId, CommandId a_commandId, String a_satelliteId)
    {
        super(a_sessionId, a_commandId);
        m_satelliteId = a_satelliteId;
    }

    public String getSatelliteId()
    {
        return m_satelliteId;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
