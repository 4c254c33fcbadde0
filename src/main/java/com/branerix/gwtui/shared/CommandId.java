/*
 * Identifies a session command by a type and a name. The one-argument constructor fixes the type
 * to STANDARD, and equals, hashCode and toString all accept null in either field.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * The id of a command of a session: its name and whether it is a standard or a form command.
 */
public class CommandId implements Serializable
{
    public enum Type
    {
        STANDARD, FORM
    }

    private Type m_type;
    private String m_name;

    public CommandId()
    {
    }

    /**
     * A standard command.
     */
    public CommandId(String a_name)
    {
        this(Type.STANDARD, a_name);
    }

    public CommandId(Type a_type, String a_name)
    {
        m_type = a_type;
        m_name = a_name;
    }

    public String getName()
    {
        return m_name;
    }

    public Type getType()
    {
        return m_type;
    }

    @Override
    public boolean equals(Object a_other)
    {
        if (!(a_other instanceof CommandId))
        {
            return false;
        }
        CommandId other = (CommandId) a_other;
        // Equal only when the types are the same constant and the names match. A null name matches
        // only another null name.
        return m_type == other.m_type && (m_name == null ? other.m_name == null : m_name.equals(other.m_name));
    }

    @Override
    public int hashCode()
    {
        // For name "Save" and type STANDARD this gives "Save".hashCode() * 31 plus the enum's
        // identity hash, so the value can differ between JVM runs.
        return (m_name == null ? 0 : m_name.hashCode()) * 31 + (m_type == null ? 0 : m_type.hashCode());
    }

    @Override
    public String toString()
    {
        // An id built with the no-argument constructor prints as "null:null".
        return m_type + ":" + m_name;
    }
}
