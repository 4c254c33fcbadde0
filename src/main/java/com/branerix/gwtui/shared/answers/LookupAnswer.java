package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.LookupUser;
import com.branerix.gwtui.shared.Visitor;
import java.util.ArrayList;

/**
 * An answer to a question of an ERP session, sent by the browser client.
 */
public class LookupAnswer extends SimpleAnswer
{
    private ArrayList<LookupUser> m_users;

    public LookupAnswer()
    {
    }

    public LookupAnswer(String a_sessionId, ArrayList<LookupUser> a_users)
    {
        super(a_sessionId);
        m_users = a_users;
    }

    public ArrayList<LookupUser> getUsers()
    {
        return m_users;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
