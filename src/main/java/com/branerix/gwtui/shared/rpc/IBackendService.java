/*
 * A GWT RPC interface served at the relative path backend. Every method takes the application id
 * first and may throw ServerRPCException. Screens are opened with getFormFieldData and then driven
 * by sendCall, and both return an UpdateList. The navigation tree comes back as FolderNode values
 * from getRootNodes and getChildNodes.
 */
package com.branerix.gwtui.shared.rpc;

import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.LogEntry;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.util.List;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The calls of the browser client to its application.
 */
@RemoteServiceRelativePath("backend")
public interface IBackendService extends RemoteService
{
    /**
     * AppClient calls these methods through GwtRpcClient, putting its applicationId in front of
     * the remaining arguments.
     */
    ConnectResult connect(String a_applicationId, ClientInfo a_clientInfo) throws ServerRPCException;

    FolderNode getRootNodes(String a_applicationId, boolean a_forceReload, int a_maxDepth) throws ServerRPCException;

    FolderNode getChildNodes(String a_applicationId, FolderNode a_parent) throws ServerRPCException;

    UpdateList getFormFieldData(String a_applicationId, GetFormFieldDataCallInfo a_callInfo) throws ServerRPCException;

    UpdateList getStartupSessions(String a_applicationId, String a_windowId) throws ServerRPCException;

    void enableLogging(String a_applicationId) throws ServerRPCException;

    /**
     * This accepts any CallInfoBase, so one method carries all commands and events. AppClient.send
     * sets the window id before calling it.
     */
    UpdateList sendCall(String a_applicationId, CallInfoBase a_callInfo) throws ServerRPCException;

    LogEntry[] getLogEntries(String a_applicationId, int a_from, int a_count) throws ServerRPCException;

    int getLogSize(String a_applicationId) throws ServerRPCException;

    void clearLog(String a_applicationId) throws ServerRPCException;

    List<Message> getMessages(String a_applicationId) throws ServerRPCException;
}
