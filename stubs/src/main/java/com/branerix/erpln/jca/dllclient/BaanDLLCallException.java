/*
 * Stand-in for the ERP connector library (com.branerix.erpln), which is not available here: a DLL
 * call on the ERP server failed.
 */
package com.branerix.erpln.jca.dllclient;

public class BaanDLLCallException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BaanDLLCallException(String a_message)
    {
        super(a_message);
    }

    public BaanDLLCallException(String a_message, Throwable a_cause)
    {
        super(a_message, a_cause);
    }
}
