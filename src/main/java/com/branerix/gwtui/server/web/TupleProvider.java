package com.branerix.gwtui.server.web;

import java.util.List;

/**
 * Holds the rows of a session's grid.
 */
public interface TupleProvider
{
    List<? extends Tuple> getGridTuples();
}
