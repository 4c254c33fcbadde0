package com.branerix.gwtui.server.rpc;

/**
 * An RPC call came without the HTTP session that it needs.
 */
public class HttpSessionException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public HttpSessionException(String a_message)
    {
        super(a_message);
    }
}
