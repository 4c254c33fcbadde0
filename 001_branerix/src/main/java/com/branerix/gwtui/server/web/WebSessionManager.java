package com.branerix.gwtui.server.web;

import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.SimpleCommand;
import com.branerix.gwtui.shared.events.SimpleEvent;

import java.util.Set;

/**
 * The server-side screens of an application, by session id.
 */
public class WebSessionManager
{
    public UpdateList startPrimarySession(WebSession a_session, boolean a_floating)
    {
        return null;
    }

    public UpdateList sendCommand(SimpleCommand a_command)
    {
        return null;
    }

    public UpdateList sendEvent(SimpleEvent a_event)
    {
        return null;
    }

    public UpdateList sendAnswer(SimpleAnswer a_answer)
    {
        return null;
    }

    public void killSessions(Set<String> a_sessionIds)
    {
    }

    public void destroy()
    {
    }
}
