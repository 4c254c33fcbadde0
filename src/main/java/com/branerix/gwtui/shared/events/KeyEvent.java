/*
 * Adds a key code and a state, both raw ints, to a SimpleEvent. accept hands the object to the
 * visitor under its own type.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class KeyEvent extends SimpleEvent
{
    /**
     * The key and state are forwarded unchanged; nothing here decodes or bounds them.
     */
    private int m_key;
    private int m_state;

    public KeyEvent()
    {
    }

    public KeyEvent(String a_sessionId, String a_id, int a_key, int a_state)
    {
        super(a_sessionId, a_id);
        m_key = a_key;
        m_state = a_state;
    }

    public int getKey()
    {
        return m_key;
    }

    public int getState()
    {
        return m_state;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
