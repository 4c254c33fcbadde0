package com.branerix.gwtui.server.rpc;

import com.branerix.gwtui.shared.rpc.IPingService;

/**
* RPC service implementation to inform client side that session is expired.
* 
*/
public class PingService extends BaseService implements IPingService
{

	@Override
	public void ping()
	{
		// The returned state is discarded; only the session lookup itself is needed here.
		getSessionState();		
	}

	@Override
	public void setIncreasedTimeout(boolean a_enableIncreased)
	{
		getSessionState().setIncreasedTimeout(a_enableIncreased);
	}
}
