/*
 * GWT RPC service contract bound to the module-relative path "ping": a ping with no result and a
 * boolean flag setter.
 */
package com.branerix.gwtui.shared.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("ping")
public interface IPingService extends RemoteService
{
	void ping();
	void setIncreasedTimeout(boolean inc);
}
