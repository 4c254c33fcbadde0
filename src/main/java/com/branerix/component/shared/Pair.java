/*
 * Holds two values of independent types, read back through getFirst and getSecond.
 */
package com.branerix.component.shared;

import java.io.Serializable;

/**
 * Two values.
 */
public class Pair<A, B> implements Serializable
{
    /**
     * Set only by the constructor; the class has no setters.
     */
    private A m_first;
    private B m_second;

    /**
     * Leaves both values null.
     */
    public Pair()
    {
    }

    public Pair(A a_first, B a_second)
    {
        m_first = a_first;
        m_second = a_second;
    }

    public A getFirst()
    {
        return m_first;
    }

    public B getSecond()
    {
        return m_second;
    }
}
