package com.branerix.gwtui.server.log;

import com.branerix.gwtui.server.ApplicationState;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Hands each logging event to the log of the application that the logging thread works for.
 */
public class ApplicationLogAppender extends AppenderSkeleton
{
    @Override
    protected void append(LoggingEvent a_event)
    {
        ApplicationState application = ApplicationState.getThreadLocalApplicationState();
        if (application != null)
        {
            application.appendLog(a_event);
        }
    }

    @Override
    public boolean requiresLayout()
    {
        return false;
    }

    @Override
    public void close()
    {
    }
}
