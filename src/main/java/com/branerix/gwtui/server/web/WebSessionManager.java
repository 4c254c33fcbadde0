/*
 * Keeps the open screens and serializes every call through synchronized methods. A start, command,
 * event or answer is routed to its session by id and handled there; collectUpdates then drains the
 * pending update of every held session, not just the one called, into one list. An id that is not
 * held gets a list with only an error, and nothing is drained.
 */
package com.branerix.gwtui.server.web;

import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.SimpleCommand;
import com.branerix.gwtui.shared.events.SimpleEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The server-side screens of an application: routes each call to its session by the session id
 * and answers with the updates of the sessions that the call touched.
 */
public class WebSessionManager
{
    /**
     * Insertion order sets the order of the updates in each returned list.
     */
    private final Map<String, WebSession> m_sessions = new LinkedHashMap<String, WebSession>();

    public synchronized UpdateList startPrimarySession(WebSession a_session, boolean a_floating)
    {
        // Registering before start lets collectUpdates find the update that start writes, and drop
        // a session that closes itself there.
        m_sessions.put(a_session.getId(), a_session);
        a_session.start(a_floating);
        return collectUpdates();
    }

    public synchronized UpdateList sendCommand(SimpleCommand a_command)
    {
        WebSession session = m_sessions.get(a_command.getSessionId());
        if (session == null)
        {
            return unknownSession(a_command.getSessionId());
        }
        session.handleCommand(a_command);
        return collectUpdates();
    }

    public synchronized UpdateList sendEvent(SimpleEvent a_event)
    {
        WebSession session = m_sessions.get(a_event.getSessionId());
        if (session == null)
        {
            return unknownSession(a_event.getSessionId());
        }
        session.handleEvent(a_event);
        return collectUpdates();
    }

    public synchronized UpdateList sendAnswer(SimpleAnswer a_answer)
    {
        WebSession session = m_sessions.get(a_answer.getSessionId());
        if (session == null)
        {
            return unknownSession(a_answer.getSessionId());
        }
        session.handleAnswer(a_answer);
        return collectUpdates();
    }

    public synchronized void killSessions(Set<String> a_sessionIds)
    {
        for (String id : a_sessionIds)
        {
            // The session leaves the map before close, so collectUpdates never sees it and the
            // inactive update that close writes is not sent.
            WebSession session = m_sessions.remove(id);
            if (session != null)
            {
                session.close();
            }
        }
    }

    public synchronized void destroy()
    {
        // Copies the keys because killSessions removes entries from the map while it loops.
        killSessions(new HashSet<String>(m_sessions.keySet()));
    }

    private static UpdateList unknownSession(String a_sessionId)
    {
        UpdateList list = new UpdateList();
        list.addError("Unknown session: " + a_sessionId);
        return list;
    }

    /**
     * @return the waiting updates of all sessions; closed sessions are dropped
     */
    private UpdateList collectUpdates()
    {
        UpdateList list = new UpdateList();
        // Loops over a copy of the values so that closed sessions can be removed from the map
        // inside the loop.
        for (Iterator<WebSession> sessions = new ArrayList<WebSession>(m_sessions.values()).iterator(); sessions.hasNext();)
        {
            WebSession session = sessions.next();
            // Taking clears the pending update, so each update goes out once.
            SessionUpdate update = session.takeSessionUpdate();
            if (update != null)
            {
                list.addUpdate(update);
            }
            if (session.isClosed())
            {
                m_sessions.remove(session.getId());
            }
        }
        return list;
    }
}
