/*
 * Streams an ERP-server file to the browser as an attachment. setFileHandle looks the handle up in
 * the application's handle store and keeps the resource only when it is a BackendDownloadFile.
 * doDownload then fetches the bytes over the application's ERP call channel and writes them with
 * type, name and length headers. setFileHandle must have returned true before doDownload is
 * called, because m_file is null until then.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.gwtui.server.Resource;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.server.io.RequestResponseHolder;

import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * Sends a file of the ERP server, that the ERP server offered under a handle, to the browser.
 */
public class BackendFileDownloader extends RequestResponseHolder implements FileDownloader
{
    private final ERPApplicationState m_applicationState;
    private final ServletContext m_context;
    private BackendDownloadFile m_file;

    public BackendFileDownloader(ERPApplicationState a_applicationState, ServletContext a_context)
    {
        m_applicationState = a_applicationState;
        m_context = a_context;
    }

    @Override
    public boolean setFileHandle(int a_fileHandle)
    {
        Resource resource = m_applicationState.getObjectFromHandle(a_fileHandle);
        // Unknown handles and handles of other resources, such as an upload, give false and leave
        // any earlier file in place.
        if (resource instanceof BackendDownloadFile)
        {
            m_file = (BackendDownloadFile) resource;
            return true;
        }
        return false;
    }

    @Override
    public void doDownload() throws IOException
    {
        byte[] content;
        try
        {
            // The whole file is read into memory before anything is written, so a failure here
            // leaves the response untouched.
            content = m_applicationState.getDllCall().getFile(m_file.getRemotePath());
        }
        catch (BaanDLLCallException e)
        {
            // Wrapped so the failure leaves as the IOException that doDownload declares.
            throw new IOException(e.getMessage(), e);
        }
        // When the servlet context knows no type for the file's extension, the generic binary type
        // is sent instead.
        String type = m_context.getMimeType(m_file.getName());
        getResponse().setContentType(type != null ? type : "application/octet-stream");
        // Double quotes are removed from the name so it can't end the quoted value early: a"b.txt
        // is sent as filename="ab.txt".
        getResponse().setHeader("Content-Disposition", "attachment; filename=\"" + m_file.getName().replace("\"", "") + "\"");
        getResponse().setContentLength(content.length);
        getResponse().getOutputStream().write(content);
    }
}
