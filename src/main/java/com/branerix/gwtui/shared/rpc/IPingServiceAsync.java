/*
 * Async client mirror of the ping service; each method reports completion through its trailing
 * callback.
 */
package com.branerix.gwtui.shared.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface IPingServiceAsync
{
    void ping(AsyncCallback<Void> callback);
    void setIncreasedTimeout(boolean flag, AsyncCallback<Void> callback);
}
