package com.branerix.gwtui.shared;

import com.branerix.component.shared.VisualState;

/**
 * An update of the visual state of an element.
 */
public class StateUpdate extends Update
{
    private VisualState m_state;

    public VisualState getState()
    {
        return m_state;
    }

    public void setState(VisualState a_state)
    {
        m_state = a_state;
    }
}
