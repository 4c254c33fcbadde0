/*
 * Carries the ids of the dragged nodes together with a target session id and a target node id. It
 * extends CallInfoBase directly, so the session id from the superclass and the target session id
 * are held separately and can differ.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.Visitor;

/**
 * Nodes dragged onto a node of a session, sent by the browser client.
 */
public class DragEvent extends CallInfoBase
{
    /**
     * The array is stored as given, not copied. It is null after the no-argument constructor.
     */
    private String[] m_nodes;
    /**
     * The target session is kept apart from the session id stored by CallInfoBase.
     */
    private String m_targetSessionId;
    private String m_targetNodeId;

    public DragEvent()
    {
    }

    public DragEvent(String a_sessionId, String[] a_nodes, String a_targetSessionId, String a_targetNodeId)
    {
        super(a_sessionId);
        m_nodes = a_nodes;
        m_targetSessionId = a_targetSessionId;
        m_targetNodeId = a_targetNodeId;
    }

    public String[] getNodes()
    {
        return m_nodes;
    }

    public String getTargetSessionId()
    {
        return m_targetSessionId;
    }

    public String getTargetNodeId()
    {
        return m_targetNodeId;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
