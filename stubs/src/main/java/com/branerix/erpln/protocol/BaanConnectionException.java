/*
 * Stand-in for the ERP connector library (com.branerix.erpln), which is not available here: the
 * failure of a connection to the ERP server, with its reason.
 */
package com.branerix.erpln.protocol;

public class BaanConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** 1 host, 2 login, 3 ipcboot, 4 bshell, 5 broken, 6/7 protocol, 8 session timeout. */
    private final int m_reason;

    public BaanConnectionException(int a_reason, String a_message)
    {
        super(a_message);
        m_reason = a_reason;
    }

    public int getReason()
    {
        return m_reason;
    }
}
