/*
 * Carries the browser client's answer to a session's question as an int result and a map of string
 * parameters, both fixed by the constructor; accept hands the answer to visit(OpenUrlAnswer).
 */
package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.Visitor;
import java.util.HashMap;

/**
 * An answer to a question of an ERP session, sent by the browser client.
 */
public class OpenUrlAnswer extends SimpleAnswer
{
    private int m_result;
    private HashMap<String, String> m_parameters;

    public OpenUrlAnswer()
    {
    }

    public OpenUrlAnswer(String a_sessionId, int a_result, HashMap<String, String> a_parameters)
    {
        super(a_sessionId);
        m_result = a_result;
        m_parameters = a_parameters;
    }

    public int getResult()
    {
        return m_result;
    }

    public HashMap<String, String> getParameters()
    {
        // Returns the map given to the constructor itself, or null when the no-argument
        // constructor was used.
        return m_parameters;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
