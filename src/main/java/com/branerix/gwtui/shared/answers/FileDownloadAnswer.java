package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.Visitor;

/**
 * An answer to a question of an ERP session, sent by the browser client.
 */
public class FileDownloadAnswer extends SimpleAnswer
{
    private int[] m_handles;

    public FileDownloadAnswer()
    {
    }

    public FileDownloadAnswer(String a_sessionId, int[] a_handles)
    {
        super(a_sessionId);
        m_handles = a_handles;
    }

    public int[] getHandles()
    {
        return m_handles;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
