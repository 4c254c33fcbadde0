/*
 * Downloads files from the web server's temporary folders: setFileHandle looks the handle up among
 * the application's resources and keeps it only when it is a WebServerUploadFile, and doDownload
 * then streams that file as an attachment.
 */
package com.branerix.gwtui.server.io;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.Resource;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Sends a file on the web server that an application holds under a handle.
 */
public class WebServerFileDownloader extends RequestResponseHolder implements FileDownloader
{
    private final ApplicationState m_applicationState;
    private WebServerUploadFile m_file;

    public WebServerFileDownloader(ApplicationState a_applicationState)
    {
        m_applicationState = a_applicationState;
    }

    @Override
    public boolean setFileHandle(int a_fileHandle)
    {
        Resource resource = m_applicationState.getObjectFromHandle(a_fileHandle);
        // instanceof is false for null too, so an unknown handle and a handle to another kind of
        // resource both give false.
        if (resource instanceof WebServerUploadFile)
        {
            m_file = (WebServerUploadFile) resource;
            return true;
        }
        return false;
    }

    @Override
    public void doDownload() throws IOException
    {
        getResponse().setContentType("application/octet-stream");
        // Quotes are removed so the name cannot end the quoted filename early: an id of a"b.txt is
        // sent as filename="ab.txt".
        getResponse().setHeader("Content-Disposition", "attachment; filename=\"" + m_file.getId().replace("\"", "") + "\"");
        Files.copy(m_file.getFile().toPath(), getResponse().getOutputStream());
    }
}
