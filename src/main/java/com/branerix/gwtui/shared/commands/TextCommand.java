/*
 * Holds a command id, a text and a text code for one session, and extends CallInfoBase directly
 * rather than SimpleCommand. Because of that, its command id is a plain String and not a
 * CommandId.
 */
package com.branerix.gwtui.shared.commands;

import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.Visitor;

/**
 * A text command for an ERP session, sent by the browser client.
 */
public class TextCommand extends CallInfoBase
{
    /**
     * This is a String here, while the SimpleCommand subclasses carry a CommandId.
     */
    private String m_commandId;
    private String m_text;
    private String m_textCode;

    public TextCommand()
    {
    }

    public TextCommand(String a_sessionId, String a_commandId, String a_text, String a_textCode)
    {
        super(a_sessionId);
        m_commandId = a_commandId;
        m_text = a_text;
        m_textCode = a_textCode;
    }

    public String getCommandId()
    {
        return m_commandId;
    }

    public String getText()
    {
        return m_text;
    }

    public String getTextCode()
    {
        return m_textCode;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
