package com.branerix.gwtui.server.io;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a file that an application holds under a handle to the browser.
 */
public interface FileDownloader
{
    public void setContext(HttpServletRequest a_request, HttpServletResponse a_response);

    /**
     * @return false when the handle names no file to download
     */
    public boolean setFileHandle(int a_fileHandle);

    public void doDownload() throws IOException;
}
