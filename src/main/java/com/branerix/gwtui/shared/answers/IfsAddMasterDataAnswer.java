package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.IfsMasterDataError;
import com.branerix.gwtui.shared.Visitor;
import java.util.ArrayList;

/**
 * An answer to a question of an ERP session, sent by the browser client.
 */
public class IfsAddMasterDataAnswer extends SimpleAnswer
{
    private ArrayList<IfsMasterDataError> m_errors;

    public IfsAddMasterDataAnswer()
    {
    }

    public IfsAddMasterDataAnswer(String a_sessionId, ArrayList<IfsMasterDataError> a_errors)
    {
        super(a_sessionId);
        m_errors = a_errors;
    }

    public ArrayList<IfsMasterDataError> getErrors()
    {
        return m_errors;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
