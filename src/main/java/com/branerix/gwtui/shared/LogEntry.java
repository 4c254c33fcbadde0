/*
 * Holds one log event as values fixed by the constructor: level and logger name as text, a
 * timestamp, the message and the stack trace text. The no-argument constructor leaves the strings
 * null and the timestamp zero.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * One event of an application's log.
 */
public class LogEntry implements Serializable
{
    private String m_level;
    /**
     * A long taken as given; its unit and epoch depend on the creator, and nothing here converts
     * it.
     */
    private long m_timestamp;
    private String m_loggerName;
    private String m_message;
    private String m_stacktrace;

    public LogEntry()
    {
    }

    public LogEntry(String a_level, long a_timestamp, String a_loggerName, String a_message, String a_stacktrace)
    {
        m_level = a_level;
        m_timestamp = a_timestamp;
        m_loggerName = a_loggerName;
        m_message = a_message;
        m_stacktrace = a_stacktrace;
    }

    public String getLevel()
    {
        return m_level;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public String getLoggerName()
    {
        return m_loggerName;
    }

    public String getMessage()
    {
        return m_message;
    }

    public String getStacktrace()
    {
        return m_stacktrace;
    }
}
