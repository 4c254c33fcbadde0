package com.branerix.gwtui.server.web;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The rows of a grid; adding or removing one marks its session as changed.
 */
public class NotifyingGridList<T extends Tuple> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;

    private final transient FourGLWebSession m_session;

    public NotifyingGridList(Collection<T> a_tuples, FourGLWebSession a_session)
    {
        super(a_tuples);
        m_session = a_session;
    }

    @Override
    public boolean add(T a_tuple)
    {
        m_session.setDirty(true);
        return super.add(a_tuple);
    }

    @Override
    public T remove(int a_index)
    {
        m_session.setDirty(true);
        return super.remove(a_index);
    }
}
