package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.ln.ExceptionMapper;

import javax.resource.ResourceException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * A connection to the ERP server.
 */
public class BackendConnection
{
    private static final Logger LOG = ESAPI.getLogger(BackendConnection.class);
    /** Reason of a BaanConnectionException for wrong credentials. */
    private static final int REASON_LOGIN = 2;

    private final int m_connectionDelay;
    private BaanDLLCall m_dllCall;

    /**
     * @param a_connectionDelay milliseconds to wait before connecting
     */
    public BackendConnection(int a_connectionDelay)
    {
        m_connectionDelay = a_connectionDelay;
    }

    /**
     * Logs in to the ERP server and out again.
     * @return true when the ERP server accepts user and password
     * @throws LoginException when the ERP server can't be reached or refuses for another reason
     */
    public boolean backendAuthenticate(ConnectionSpecImpl a_spec) throws LoginException
    {
        try
        {
            connect(a_spec);
            return true;
        }
        catch (ResourceException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof BaanConnectionException)
            {
                int reason = ((BaanConnectionException) cause).getReason();
                if (reason == REASON_LOGIN)
                {
                    LOG.info(Logger.SECURITY_FAILURE, "Backend authentication failed for user " + a_spec.getUser());
                    return false;
                }
                throw new LoginException(e, ExceptionMapper.getLabelCode(reason));
            }
            throw new LoginException(e, "mess.connect.failed", e.getMessage());
        }
        finally
        {
            close();
        }
    }

    /**
     * @return the call channel of the new ERP session
     * @throws ResourceException whose cause is a BaanConnectionException when the login fails
     */
    public BaanDLLCall connect(ConnectionSpecImpl a_spec) throws ResourceException
    {
        if (m_connectionDelay > 0)
        {
            try
            {
                Thread.sleep(m_connectionDelay);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        BaanDLLCall dllCall = new BaanDLLCall(a_spec);
        dllCall.connect();
        m_dllCall = dllCall;
        return dllCall;
    }

    /**
     * Ends the ERP session.
     */
    public void close()
    {
        if (m_dllCall != null)
        {
            m_dllCall.close();
            m_dllCall = null;
        }
    }
}
