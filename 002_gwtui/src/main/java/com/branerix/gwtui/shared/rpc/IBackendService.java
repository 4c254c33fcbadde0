package com.branerix.gwtui.shared.rpc;

import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.ServerRPCException;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The calls of the browser client to its application.
 */
@RemoteServiceRelativePath("backend")
public interface IBackendService extends RemoteService
{
    ConnectResult connect(String a_applicationId, ClientInfo a_clientInfo) throws ServerRPCException;
}
