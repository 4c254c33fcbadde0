package com.branerix.gwtui.server.web;

import com.branerix.gwtui.shared.TupleUpdate;

/**
 * A row of the grid of a session.
 */
public interface Tuple
{
    /**
     * @param a_tupleNumber the number of the row, counted from 1
     * @return the row's values for the client
     */
    TupleUpdate getTupleUpdate(int a_tupleNumber);
}
