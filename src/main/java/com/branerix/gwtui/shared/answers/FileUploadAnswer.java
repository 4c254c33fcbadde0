package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.Visitor;

/**
 * An answer to a question of an ERP session, sent by the browser client.
 */
public class FileUploadAnswer extends SimpleAnswer
{
    private int m_handle;

    public FileUploadAnswer()
    {
    }

    public FileUploadAnswer(String a_sessionId, int a_handle)
    {
        super(a_sessionId);
        m_handle = a_handle;
    }

    public int getHandle()
    {
        return m_handle;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
