package com.branerix.gwtui.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.ln.ExceptionMapper;
import com.branerix.gwtui.shared.MessageException;
import com.branerix.gwtui.shared.ServerRPCException;

import javax.resource.ResourceException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Helper class for resolving user's session.
 */
public abstract class BaseService extends RemoteServiceServlet
{
    /** Logger. */
    private static final Logger LOG = ESAPI.getLogger(BaseService.class);

    /**
     * Get the http session; assumes one exists as this servlet is always
     * triggered by user action.
     * 
     * TODO do not assume a session, for now user logout will be a rare
     *      condition, the RPC call by the client might still work on the server
     *      side.
     * @return the http session.
     */
    protected HttpSession getHttpSession()
    {
        HttpServletRequest request = getThreadLocalRequest();
        // getSession() without an argument creates a session if none exists. An expired session
        // therefore yields a fresh, empty SessionState rather than null.
        HttpSession session = request.getSession();
        return session;
    }
    
    /**
     * Get the session state.
     * @return the session state.
     */
    protected SessionState getSessionState()
    {
        HttpSession session = getHttpSession();
        SessionState sessionState = SessionState.getSessionState(session);
        return sessionState;
    }
    
    /**
     * Get the application state for the given application.
     * @param a_applicationId the application id.
     * @return the application state.
     */
    protected ApplicationState getApplicationState(String a_applicationId)
    {
        SessionState sessionState = getSessionState();
        ApplicationState applicationState = sessionState.getApplicationState(a_applicationId);
        // Side effect: binds the state, null for an unknown id, to the current thread. Callers
        // clear it afterwards, as connect does in its finally block.
        ApplicationState.setThreadLocalApplicationState(applicationState);
        
        return applicationState;
    }
    
    /**
     * Compression is always turned on.
     * @return true
     */
    protected boolean shouldCompressResponse(HttpServletRequest a_request, HttpServletResponse a_response)
    {
        // Overrides the size-based default of RemoteServiceServlet, so every RPC response is
        // gzip-compressed.
        return true;
    }
    
    /**
     * Handle escape of generic exception.
     * @param a_application the application state.
     * @param a_exception   the original exception. 
     */
    protected void handleRpcException(ApplicationState a_application, Exception a_exception) throws ServerRPCException
    {
        // This method never returns normally; every path ends in throwing a ServerRPCException.
        ServerRPCException rpcException = null;
        LOG.debug(Logger.EVENT_FAILURE, "Exception while handling RPC request");

        // Analyze exception and create correct ServerRPCException.
        if (a_exception instanceof ResourceException)
        {
            rpcException = handleResourceException(a_application, (ResourceException)a_exception);
        }
        else if (a_exception instanceof BaanDLLCallException)
        {
            rpcException = handleBaanDLLCallException(a_application, (BaanDLLCallException)a_exception);
        }
        else if (a_exception instanceof MessageException)
        {
            rpcException = new ServerRPCException();
            rpcException.setMessage(((MessageException)a_exception).getMessage());
            // A MessageException message is meant for the user, so no stack trace is attached; the
            // info block below skips these too.
            rpcException.setStacktrace(null);
        }
        else
        {
            rpcException = new ServerRPCException();
            // a_application must not be null here or in the two handlers, since labels are looked
            // up through it.
            rpcException.setMessage(a_application.getLabel("mess.internal.error"));
        }
        
        // Session timeouts are expected, so they are logged at info level without the exception.
        if (rpcException.isSessionTimeout())
        {
            LOG.info(Logger.EVENT_SUCCESS, "Session timeout detected");
        }
        else
        {
            LOG.error(Logger.EVENT_FAILURE, "Throwing RPC exception", a_exception);
        }
        
        // Set stacktrace & info.
        StringBuffer info = new StringBuffer();
        Throwable ex = a_exception;
        info.append(ex.getMessage());
        // Collects one message per line down the cause chain, stopping on a self-referencing
        // cause. For example, an IOException caused by an EOFException gives "io message\neof
        // message".
        while (ex.getCause() != null)
        {
            if (ex.getCause() == ex)
            {
                break;
            }
            ex = ex.getCause();
            info.append('\n').append(ex.getMessage());
        }
        String stackTrace = ExceptionUtils.getStackTrace(a_exception);
        if (!(a_exception instanceof MessageException))
        {
            rpcException.setInfo(info.toString());
            rpcException.setStacktrace(stackTrace);
        }
    
        throw rpcException;
    }

    /*
     * Handle DLL exception.
     */
    private ServerRPCException handleBaanDLLCallException(ApplicationState a_application, BaanDLLCallException a_exception)
    {
        Throwable cause = a_exception.getCause();
        // A DLL call failing on a resource problem is mapped like a ResourceException, so a
        // session timeout underneath is still recognised.
        if (cause != null && cause instanceof ResourceException)
        {
            return handleResourceException(a_application, (ResourceException)cause);
        }
        
        ServerRPCException rpcException = new ServerRPCException();
        rpcException.setMessage(a_application.getLabel("mess.dll.failure"));
        
        return rpcException;
    }

    /*
     * Handle ResourceException.
     */
    private ServerRPCException handleResourceException(ApplicationState a_application, ResourceException a_exception)
    {
        ServerRPCException rpcException = new ServerRPCException();

        // If the cause is not a BaanConnectionException, the result carries no message; only the
        // info and stack trace set by the caller.
        Throwable cause = a_exception.getCause();
        if (cause != null && cause instanceof BaanConnectionException)
        {
            BaanConnectionException conException = (BaanConnectionException)cause;
            int reason = conException.getReason();
            // reason 8 signals a session timeout
            if (reason == 8)
            {
                rpcException.setMessage("Connection broken due to session timeout");
                rpcException.setSessionTimeout(true);
            }
            else
            {
                // Any other reason is turned into a label code and shown as that localised text.
                rpcException.setMessage(a_application.getLabel(ExceptionMapper.getLabelCode(reason)));
            }
        }

        return rpcException;
    }
}
