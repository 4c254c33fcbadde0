/*
 * Collects an application's messages in arrival order, all under one lock.
 */
package com.branerix.gwtui.server;

import com.branerix.gwtui.shared.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of an application that its message viewer shows.
 */
public class MessageWindowState
{
    private final List<Message> m_messages = new ArrayList<Message>();

    public synchronized void addMessage(Message a_message)
    {
        m_messages.add(a_message);
    }

    public synchronized void addMessages(List<Message> a_messages)
    {
        m_messages.addAll(a_messages);
    }

    public synchronized List<Message> getMessages()
    {
        // Returns a copy, so callers can iterate while others keep adding, and their changes never
        // reach this list.
        return new ArrayList<Message>(m_messages);
    }
}
