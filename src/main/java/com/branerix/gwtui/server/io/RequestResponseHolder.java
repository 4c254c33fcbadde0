/*
 * Keeps the request and response that setContext stores, for a subclass such as a file downloader
 * to use; the getters return null and getHeader fails until setContext has been called.
 */
package com.branerix.gwtui.server.io;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the request and response of a file transfer.
 */
public class RequestResponseHolder
{
    private HttpServletRequest m_request;
    private HttpServletResponse m_response;

    public void setContext(HttpServletRequest a_request, HttpServletResponse a_response)
    {
        m_request = a_request;
        m_response = a_response;
    }

    public HttpServletRequest getRequest()
    {
        return m_request;
    }

    public HttpServletResponse getResponse()
    {
        return m_response;
    }

    public String getHeader(String a_name)
    {
        return m_request.getHeader(a_name);
    }
}
