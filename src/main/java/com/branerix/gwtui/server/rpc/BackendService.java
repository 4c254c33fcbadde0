/*
 * Serves the GWT backend RPC calls by finding the caller's ApplicationState from the application
 * id and delegating to it. connect and the private call helper share one pattern: look up and bind
 * the state, run the work, route any failure to handleRpcException, and always clear the
 * thread-local state afterwards. The static doDisconnect tears down a window and, when no windows
 * remain, the whole application state from its HTTP session.
 */
package com.branerix.gwtui.server.rpc;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.LogEntry;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.navigation.FolderNode;
import com.branerix.gwtui.shared.rpc.IBackendService;

import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Implementation of the <code>IBackendService</code> interface.
 */
public class BackendService extends BaseService implements IBackendService
{
    /** {@inheritDoc} */
    @Override
    public ConnectResult connect(String a_applicationId, ClientInfo a_clientInfo) throws ServerRPCException
    {
        ApplicationState applicationState = getApplicationState(a_applicationId);

        try
        {
            // Blocks until the application reports it is connected, so initUIConnection never runs
            // against a half-started application.
            applicationState.waitForConnected();
            
            ConnectResult result = applicationState.initUIConnection(a_clientInfo);
        
            return result;
        }
        catch (Exception e)
        {
            handleRpcException(applicationState, e);
        }
        finally
        {
            // Runs on success and failure alike, so a reused servlet thread does not carry this
            // application's state into the next request.
            ApplicationState.setThreadLocalApplicationState(null);
        }
        
        // Only reached when handleRpcException returns instead of throwing; the compiler needs a
        // return after the catch.
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    public FolderNode getRootNodes(String a_applicationId, boolean a_forceReload, int a_maxDepth) throws ServerRPCException
    {
        // Each service method below is one ApplicationState call wrapped by call, so lookup, error
        // handling and thread-local cleanup stay in one place.
        return call(a_applicationId, a_state -> a_state.getRootNodes(a_forceReload, a_maxDepth));
    }

    /** {@inheritDoc} */
    @Override
    public FolderNode getChildNodes(String a_applicationId, FolderNode a_parent) throws ServerRPCException
    {
        return call(a_applicationId, a_state -> a_state.getChildNodes(a_parent));
    }

    /** {@inheritDoc} */
    @Override
    public UpdateList getFormFieldData(String a_applicationId, GetFormFieldDataCallInfo a_callInfo) throws ServerRPCException
    {
        return call(a_applicationId, a_state -> a_state.getFormFieldData(a_callInfo));
    }

    /** {@inheritDoc} */
    @Override
    public UpdateList getStartupSessions(String a_applicationId, String a_windowId) throws ServerRPCException
    {
        return call(a_applicationId, a_state -> a_state.getStartupSessions(a_windowId));
    }

    /** {@inheritDoc} */
    @Override
    public void enableLogging(String a_applicationId) throws ServerRPCException
    {
        // ApplicationCall must yield a value, so void operations return null and the result is
        // discarded.
        call(a_applicationId, a_state -> {
            a_state.enableLogging();
            return null;
        });
    }

    /** {@inheritDoc} */
    @Override
    public UpdateList sendCall(String a_applicationId, CallInfoBase a_callInfo) throws ServerRPCException
    {
        return call(a_applicationId, a_state -> a_state.sendCall(a_callInfo));
    }

    /** {@inheritDoc} */
    @Override
    public LogEntry[] getLogEntries(String a_applicationId, int a_from, int a_count) throws ServerRPCException
    {
        return call(a_applicationId, a_state -> a_state.getLogEntries(a_from, a_count));
    }

    /** {@inheritDoc} */
    @Override
    public int getLogSize(String a_applicationId) throws ServerRPCException
    {
        return call(a_applicationId, a_state -> a_state.getLogSize());
    }

    /** {@inheritDoc} */
    @Override
    public void clearLog(String a_applicationId) throws ServerRPCException
    {
        call(a_applicationId, a_state -> {
            a_state.clearLog();
            return null;
        });
    }

    /** {@inheritDoc} */
    @Override
    public List<Message> getMessages(String a_applicationId) throws ServerRPCException
    {
        return call(a_applicationId, a_state -> a_state.getMessageState().getMessages());
    }

    /** A call of an application's state that may fail. */
    private interface ApplicationCall<T>
    {
        /**
         * Declared to throw Exception so any failure from the state reaches the catch in call.
         */
        T run(ApplicationState a_applicationState) throws Exception;
    }

    /**
     * Runs a call on the application, in the pattern of {@link #connect}: the state is bound to this thread by
     * getApplicationState and cleared afterwards, and a failure goes to handleRpcException, which always throws.
     */
    private <T> T call(String a_applicationId, ApplicationCall<T> a_call) throws ServerRPCException
    {
        ApplicationState applicationState = getApplicationState(a_applicationId);
        try
        {
            return a_call.run(applicationState);
        }
        catch (Exception e)
        {
            handleRpcException(applicationState, e);
        }
        finally
        {
            ApplicationState.setThreadLocalApplicationState(null);
        }
        // As in connect, reached only if handleRpcException does not throw.
        return null;
    }

    /**
     * Destroys the UI window application state object.
     * @param a_applicationId the application id.
     * @param a_windowId      the window id.
     * @param a_session       the user session.
     */
    public static void doDisconnect(String a_applicationId, String a_windowId, HttpSession a_session)
    {
        // Unlike the RPC methods this is static and takes the session directly, so it goes through
        // SessionState instead of getApplicationState.
        SessionState sessionState = SessionState.getSessionState(a_session);
        ApplicationState applicationState = sessionState.getApplicationState(a_applicationId);
        // Unknown or unauthenticated applications are silently ignored.
        if (applicationState != null && applicationState.isAuthenticated())
        {
            // Binds the state to this thread, as getApplicationState does for RPC calls, before
            // the destroy calls run.
            ApplicationState.setThreadLocalApplicationState(applicationState);

            applicationState.destroyWindowState(a_windowId);
            // Example: with two windows, closing one leaves a count of 1 and the application
            // stays; closing the last gives 0, so the state is destroyed and dropped from the
            // session.
            if (applicationState.getWindowCount() == 0)
            {
                applicationState.destroy();
                sessionState.removeApplicationState(a_applicationId);
            }
        }
    }    
}
