/*
 * Sends one command on an object to a session: a Type of FUNCTION or TARGET, the object's id and a
 * list of selected ids. All three are fixed by the constructor and have no setters. The class
 * extends CallInfoBase directly, and accept routes it to visit(GBFCommand).
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.Visitor;
import java.util.ArrayList;

/**
 * A command on the objects of a graphical browser, sent by the browser client.
 */
public class GBFCommand extends CallInfoBase
{
    private Type m_commandType;
    private String m_objectId;
    private ArrayList<String> m_selection;

    public GBFCommand()
    {
    }

    public GBFCommand(String a_sessionId, Type a_commandType, String a_objectId, ArrayList<String> a_selection)
    {
        super(a_sessionId);
        m_commandType = a_commandType;
        m_objectId = a_objectId;
        // The list is stored as given, not copied, and is null after the no-argument constructor.
        m_selection = a_selection;
    }

    public Type getCommandType()
    {
        return m_commandType;
    }

    public String getObjectId()
    {
        return m_objectId;
    }

    public ArrayList<String> getSelection()
    {
        return m_selection;
    }

    public enum Type
    {
        FUNCTION, TARGET
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
