package com.branerix.gwtui.server.lnwebservice;

import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.erp.ERPApplicationState;

/**
 * The ERP application of a web service client, which has no user profile.
 */
public class LNWebServiceState extends ERPApplicationState
{
    public LNWebServiceState(SessionState a_sessionState)
    {
        super(getNextApplicationId(), a_sessionState, null);
    }
}
