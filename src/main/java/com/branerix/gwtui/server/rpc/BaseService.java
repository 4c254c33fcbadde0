/*
 * Turns any failure from a GWT RPC call into a ServerRPCException for the client, and gives
 * subclasses access to the HTTP session's SessionState and to a per-application ApplicationState.
 * handleRpcException picks a handler by exception type, and each handler ends in
 * createServerRPCException, except the one for MessageException. createServerRPCException uses the
 * configured MessageDetailLevel to decide whether to attach the stack trace and whether the client
 * message should point to a random error ID. It logs that ID in the server log entry, so the two
 * can be matched.
 */
package com.branerix.gwtui.server.rpc;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.MessageDetailLevel;
import com.branerix.gwtui.server.ln.ExceptionMapper;
import com.branerix.gwtui.server.util.HttpUtil;
import com.branerix.gwtui.shared.MessageException;
import com.branerix.gwtui.shared.ServerRPCException;

import java.util.EnumMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public abstract class BaseService extends RemoteServiceServlet
{
    private static final String INTERNAL_ERROR = "An internal error occurred.";
    /**
     * The first %s is the cause text, which already ends in a space, and the second %s is the
     * error ID.
     */
    private static final String MESSAGE_LOG_FILE_REFERENCE = "%sDetails are written in the log file, see the entry with \"Error ID %s\"";

    private static final Logger LOG = ESAPI.getLogger(BaseService.class);

    /**
     * Prefix for the error log line written just before an HttpSessionException is thrown.
     */
    private static final String THROW = "Throwing HttpSessionException: ";
    private static final String SESSION_NOT_FOUND = "HTTP session not found";
    private static final String SESSION_OBJ_MISSING = "Session object missing";

    /**
     * Information about events to be logged dependent on the reason of the ServerRPCException.
     */
    private static class ExceptionEvent
    {
        /**
         * The event type and message to be logged.
         */
        private static class EventData
        {
            private Logger.EventType m_eventType;
            private String m_eventMessage;

            private EventData(Logger.EventType a_eventType, String a_eventMessage)
            {
                m_eventType = a_eventType;
                m_eventMessage = a_eventMessage;
            }
        }

        /**
         * The event type and message per reason.
         */
        private static final Map<ServerRPCException.Reason, EventData> s_reasonMap =
                new EnumMap<ServerRPCException.Reason, EventData>(ServerRPCException.Reason.class);

        static
        {
            // Informational event for a backend session timeout.
            s_reasonMap.put(ServerRPCException.Reason.SESSION_TIMEOUT,
                    new EventData(Logger.EVENT_SUCCESS, "handleRpcException: backend session timeout detected"));
            // LOST_CONNECTION, HTTP_ERROR and OTHER share the same failure event type and log
            // text; SESSION_TIMEOUT is the only reason logged as a success event.
            s_reasonMap.put(ServerRPCException.Reason.LOST_CONNECTION,
                    new EventData(Logger.EVENT_FAILURE, "handleRpcException: throwing RPC exception"));
            s_reasonMap.put(ServerRPCException.Reason.HTTP_ERROR,
                    new EventData(Logger.EVENT_FAILURE, "handleRpcException: throwing RPC exception"));
            s_reasonMap.put(ServerRPCException.Reason.OTHER,
                    new EventData(Logger.EVENT_FAILURE, "handleRpcException: throwing RPC exception"));
        }

        // Set of chars for the random error ID.
        private static final char[] s_randomizerCharSet = new char[26 + 10]; // Lower case a-z and all digits 0-9.

        /**
         * Fills the 36 slots in order: i 0..25 take 'a'..'z', and when c reaches 'z' it jumps to
         * '0', so i 26..35 take '0'..'9'; the final ++c past '9' is never stored.
         */
        static
        {
            // Letters a-z first, followed by the digits 0-9.
            for (char c = 'a', i = 0; i < s_randomizerCharSet.length; ++i)
            {
                s_randomizerCharSet[i] = c;
                if (c == 'z')
                {
                    c = '0';
                }
                else
                {
                    ++c;
                }
            }
        }

        private final String m_message;
        private final String m_id;
        private final MessageDetailLevel m_messageDetailLevel;
        private final ServerRPCException.Reason m_reason;


        /**
         * The ID is created only when the client message will refer to the log file; otherwise it
         * stays empty and the log message has no "Error ID" prefix.
         */
        private ExceptionEvent(ServerRPCException.Reason a_reason, MessageDetailLevel a_messageDetailLevel)
        {
            m_reason = a_reason;
            m_messageDetailLevel = a_messageDetailLevel;

            if (mustAddLogFileReference())
            {
                // Fourteen characters drawn from the 36 lower-case letters and digits.
                m_id = ESAPI.randomizer().getRandomString(14, s_randomizerCharSet);
            }
            else
            {
                m_id = "";
            }

            // The reason must be one of the four keys put in s_reasonMap, or get returns null and
            // this dereference fails.
            String message = s_reasonMap.get(a_reason).m_eventMessage;
            // Prefix id to the message.
            m_message = StringUtils.isEmpty(m_id) ? message : "Error ID " + m_id + " - " + message;
        }


        String getMessage()
        {
            return m_message;
        }


        String getId()
        {
            return m_id;
        }


        static Logger.EventType getEventType(ServerRPCException.Reason a_reason)
        {
            return s_reasonMap.get(a_reason).m_eventType;
        }


        /**
         * Never true for LOST_CONNECTION. Otherwise true for any reason at LIMITED, and for OTHER
         * at CONCISE. Examples: SESSION_TIMEOUT at CONCISE gives false, and any reason at VERBOSE
         * gives false.
         */
        boolean mustAddLogFileReference()
        {
            return (m_reason != ServerRPCException.Reason.LOST_CONNECTION) &&
                   ((m_reason == ServerRPCException.Reason.OTHER && m_messageDetailLevel == MessageDetailLevel.CONCISE) ||
                    m_messageDetailLevel == MessageDetailLevel.LIMITED);
        }

    } // ExceptionEvent.


    /**
     * getSession(false) never creates a session, so an expired or missing session becomes an
     * HttpSessionException instead of a new empty session.
     */
    private HttpSession getHttpSession()
    {
        HttpServletRequest request = getThreadLocalRequest();
        HttpSession session = request.getSession(false);
        if (session == null)
        {
            LOG.error(Logger.EVENT_FAILURE, THROW + SESSION_NOT_FOUND);
            throw new HttpSessionException(SESSION_NOT_FOUND);
        }
        return session;
    }


    /**
     * A session without a SessionState object is invalidated before the exception is thrown, so
     * the client's next request finds no session at all.
     */
    protected SessionState getSessionState()
    {
        HttpSession session = getHttpSession();

        if (SessionState.hasSessionState(session))
        {
            return SessionState.getSessionState(session);
        }

        // Log out.
        session.invalidate();

        LOG.error(Logger.EVENT_FAILURE, THROW + SESSION_OBJ_MISSING);
        throw new HttpSessionException(SESSION_OBJ_MISSING);
    }


    protected ApplicationState getApplicationState(String a_applicationId)
    {
        // If the current session was invalidated, this statement throws an HttpSessionException.
        SessionState sessionState = getSessionState();

        ApplicationState applicationState = sessionState.getApplicationState(a_applicationId);

        // The looked-up state is also stored thread-locally for code further down the same request
        // thread.
        ApplicationState.setThreadLocalApplicationState(applicationState);
        return applicationState;
    }


    @Override
    public String processCall(String a_payload) throws SerializationException
    {
        // Cache headers are set on the response before the superclass deserializes and dispatches
        // the RPC payload.
        HttpUtil.setCacheHeaders(getThreadLocalResponse());
        return super.processCall(a_payload);
    }


    /**
     * Never returns normally: every path ends by throwing the ServerRPCException it built.
     */
    protected void handleRpcException(ApplicationState a_application, Throwable a_exception) throws ServerRPCException
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "handleRpcException", a_exception);

        MessageDetailLevel messageDetailLevel = getConfigManager().getMessageDetailLevel();

        ServerRPCException rpcException;
        // ResourceException and BaanDLLCallException get connection-aware handling;
        // MessageException is passed through as a plain user message; anything else becomes an
        // OTHER error.
        if (a_exception instanceof ResourceException)
        {
            rpcException = handleResourceException((ResourceException)a_exception, messageDetailLevel);
        }
        else if (a_exception instanceof BaanDLLCallException)
        {
            rpcException = handleBaanDLLCallException((BaanDLLCallException)a_exception, messageDetailLevel);
        }
        else if (a_exception instanceof MessageException)
        {
            rpcException = handleMessageException((MessageException)a_exception);
        }
        else
        {
            String message = a_exception.getMessage();
            // Falls back to the generic internal error text when the exception has no message.
            rpcException = createServerRPCException(messageDetailLevel, a_exception, StringUtils.isNotEmpty(message) ? message : INTERNAL_ERROR);
        }

        throw rpcException;
    }


    /**
     * At any level except LIMITED, collects the non-null messages of the exception and its causes,
     * outermost first, joined by newlines into the info field. Example: a wrapper "A" with cause
     * "B" gives "A\nB".
     */
    private void includeInfo(Exception a_exception, ServerRPCException a_rpcException, MessageDetailLevel a_messageDetailLevel)
    {
        if (a_messageDetailLevel != MessageDetailLevel.LIMITED)
        {
            StringBuffer info = new StringBuffer();

            Throwable ex = a_exception;
            while (ex != null)
            {
                if (ex.getMessage() != null)
                {
                    if (info.length() > 0)
                    {
                        info.append('\n');
                    }
                    info.append(ex.getMessage());
                }

                // Stops when a throwable reports itself as its own cause, which would otherwise
                // loop forever.
                ex = ex != ex.getCause() ? ex.getCause() : null;
            }

            a_rpcException.setInfo(info.toString());
        }
    }


    ConfigManager getConfigManager()
    {
        return ContextListener.getConfigManager(getServletContext());
    }


    private ServerRPCException handleBaanDLLCallException(BaanDLLCallException a_exception, MessageDetailLevel a_messageDetailLevel)
    {
        ServerRPCException rpcException;
        Throwable cause = a_exception.getCause();
        // A DLL call failure caused by a ResourceException is handled as that resource failure, so
        // connection reasons apply to it.
        if (cause != null && cause instanceof ResourceException)
        {
            rpcException = handleResourceException((ResourceException)cause, a_messageDetailLevel);
        }
        else
        {
	        // Message is "SimpleClassName: message", or the fixed DLL text when the message is
	        // empty or the literal string "null".
	        rpcException = createServerRPCException(a_messageDetailLevel, a_exception,
	        		a_exception.getClass().getSimpleName() + ": " + (!StringUtils.isEmpty(a_exception.getMessage()) && !"null".contentEquals(a_exception.getMessage()) ? a_exception.getMessage() : "Error during execution of backend DLL")
	        		);
            includeInfo(a_exception, rpcException, a_messageDetailLevel);
        }
        return rpcException;
    }


    private ServerRPCException handleResourceException(ResourceException a_exception, MessageDetailLevel a_messageDetailLevel)
    {
        ServerRPCException rpcException = null;
        Throwable cause = a_exception.getCause();

        if (cause != null && cause instanceof BaanConnectionException)
        {
            BaanConnectionException conException = (BaanConnectionException)cause;
            int reason = conException.getReason();
            // Codes 5 and 6 become LOST_CONNECTION and code 8 becomes SESSION_TIMEOUT; every
            // code's client text comes from ExceptionMapper.
            switch (reason)
            {
                case 5:
                case 6:
                    rpcException = createServerRPCException(a_messageDetailLevel, a_exception,
                                                            ExceptionMapper.getMessage(reason),
                                                            ServerRPCException.Reason.LOST_CONNECTION);
                    break;
                case 8:
                    // No stack trace and no session and log file info if not verbose.
                    // Work as if message detail level is concise.
                    rpcException = createServerRPCException(MessageDetailLevel.CONCISE, null,
                                                            ExceptionMapper.getMessage(reason),
                                                            ServerRPCException.Reason.SESSION_TIMEOUT);
                    break;
                default:
                    rpcException = createServerRPCException(a_messageDetailLevel, a_exception,
                                                            ExceptionMapper.getMessage(reason));
                    break;
            }
        }
        else
        {
            // Resource failures without a connection cause use the commons-lang summary of the
            // exception as their message.
            rpcException = createServerRPCException(a_messageDetailLevel, a_exception,
                                                    ExceptionUtils.getMessage(a_exception));
        }

        // Runs for every branch above, including the session timeout case, so the cause chain is
        // still attached unless the level is LIMITED.
        includeInfo(a_exception, rpcException, a_messageDetailLevel);
        return rpcException;
    }


    /**
     * Used for messages meant for the user: the text goes through unchanged, with no stack trace,
     * no logging and no reason set.
     */
    private ServerRPCException handleMessageException(MessageException a_exception)
    {
        ServerRPCException rpcException = new ServerRPCException();
        rpcException.setMessage(a_exception.getMessage());
        rpcException.setServerRPCStackTrace(null);
        return rpcException;
    }


    private ServerRPCException createServerRPCException(MessageDetailLevel a_messageDetailLevel, Throwable a_exception, String a_message)
    {
        return createServerRPCException(a_messageDetailLevel, a_exception, a_message, ServerRPCException.Reason.OTHER);
    }


    private ServerRPCException createServerRPCException(MessageDetailLevel a_messageDetailLevel,
                                                        Throwable a_exception,
                                                        String a_message,
                                                        ServerRPCException.Reason a_reason)
    {
        // The event is built first because its single random ID has to appear both in the client
        // message and in the log entry.
        ExceptionEvent exceptionEvent = new ExceptionEvent(a_reason, a_messageDetailLevel);

        ServerRPCException rpcException = new ServerRPCException();

        // Only VERBOSE sends the full server stack trace to the client.
        if (a_messageDetailLevel == MessageDetailLevel.VERBOSE)
        {
            rpcException.setServerRPCStackTrace(ExceptionUtils.getStackTrace(a_exception));
        }

        rpcException.setReason(a_reason);
        rpcException.setMessage(formatMessage(a_message, a_messageDetailLevel, exceptionEvent));

        String exceptionEventMessage = exceptionEvent.getMessage();

        // Success events are logged as info, all others as error.
        Logger.EventType eventType = ExceptionEvent.getEventType(a_reason);
        // The throwable goes into the log only when there is one, so a session timeout logs just
        // the event message.
        if (a_exception != null)
        {
            if (eventType == Logger.EVENT_SUCCESS || eventType == Logger.SECURITY_SUCCESS)
            {
                LOG.info(eventType, exceptionEventMessage, a_exception);
            }
            else
            {
                LOG.error(eventType, exceptionEventMessage, a_exception);
            }
        }
        else
        {
            if (eventType == Logger.EVENT_SUCCESS || eventType == Logger.SECURITY_SUCCESS)
            {
                LOG.info(eventType, exceptionEventMessage);
            }
            else
            {
                LOG.error(eventType, exceptionEventMessage);
            }
        }

        return rpcException;
    }


    private String formatMessage(String a_message, MessageDetailLevel a_messageDetailLevel, ExceptionEvent a_exceptionEvent)
    {
        // Example: at CONCISE with reason OTHER, message "Disk full" and ID x, the result is the
        // message followed by the log file sentence naming "Error ID x". At LIMITED the real
        // message is replaced by the generic internal error text.
        if (a_exceptionEvent.mustAddLogFileReference())
        {
            String cause =
                    a_messageDetailLevel == MessageDetailLevel.LIMITED ? (INTERNAL_ERROR + " ") : (a_message + " ");
            return String.format(MESSAGE_LOG_FILE_REFERENCE, cause, a_exceptionEvent.getId());
        }
        else
        {
            return a_message;
        }
    }

}
