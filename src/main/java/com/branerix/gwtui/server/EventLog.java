/*
 * Keeps log4j events as LogEntry records in arrival order and hands out ranges of them. Every
 * method locks the same object, so appends and reads from different threads don't interleave.
 */
package com.branerix.gwtui.server;

import com.branerix.gwtui.shared.LogEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * The log of one application, shown by its log viewer.
 */
public class EventLog
{
    private final List<LogEntry> m_entries = new ArrayList<LogEntry>();

    public EventLog() throws IOException
    {
    }

    public synchronized void append(LoggingEvent a_event)
    {
        ThrowableInformation throwable = a_event.getThrowableInformation();
        String stacktrace = null;
        if (throwable != null)
        {
            // Each line of the throwable's string form becomes one line of the stack trace; an
            // event without a throwable keeps null.
            stacktrace = String.join("\n", throwable.getThrowableStrRep());
        }
        m_entries.add(new LogEntry(a_event.getLevel().toString(), a_event.getTimeStamp(), a_event.getLoggerName(),
                a_event.getRenderedMessage(), stacktrace));
    }

    /**
     * @param a_count how many entries, -1 for all from a_from on
     */
    public synchronized LogEntry[] getEntries(int a_from, int a_count)
    {
        // The start is clamped to 0..size and the end to size, so out-of-range requests just
        // return fewer entries. With 10 entries, from 8 and count 5 give entries 8 and 9, and from
        // 15 gives none.
        int from = Math.min(Math.max(a_from, 0), m_entries.size());
        int to = a_count < 0 ? m_entries.size() : Math.min(m_entries.size(), from + a_count);
        return m_entries.subList(from, to).toArray(new LogEntry[to - from]);
    }

    public synchronized int size()
    {
        return m_entries.size();
    }

    public synchronized void clear()
    {
        m_entries.clear();
    }

    public synchronized void destroy()
    {
        m_entries.clear();
    }
}
