/*
 * Lists the field updates of one numbered row together with that row's state. Field updates are
 * appended in call order through addFieldUpdate to a list that starts empty.
 */
package com.branerix.gwtui.shared;

import java.util.ArrayList;

/**
 * The field updates of one tuple (row) of a session.
 */
public class TupleUpdate extends Update
{
    private int m_number;
    private TupleState m_tupleState;
    private ArrayList<FieldUpdate> m_fieldUpdates = new ArrayList<FieldUpdate>();

    public int getNumber()
    {
        return m_number;
    }

    public void setNumber(int a_number)
    {
        m_number = a_number;
    }

    public TupleState getTupleState()
    {
        return m_tupleState;
    }

    public void setTupleState(TupleState a_tupleState)
    {
        m_tupleState = a_tupleState;
    }

    /**
     * Returns the live list, so appends made through it show up in this update.
     */
    public ArrayList<FieldUpdate> getFieldUpdates()
    {
        return m_fieldUpdates;
    }

    public void addFieldUpdate(FieldUpdate a_update)
    {
        m_fieldUpdates.add(a_update);
    }

    public enum TupleState
    {
        UNCHANGED, NEW, CHANGED, DELETED
    }
}
