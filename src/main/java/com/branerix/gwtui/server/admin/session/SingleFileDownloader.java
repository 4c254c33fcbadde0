package com.branerix.gwtui.server.admin.session;

import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.server.io.WebServerUploadFile;
import com.branerix.gwtui.shared.SessionUpdate;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * One file that a screen writes on the web server for the user to download.
 */
public class SingleFileDownloader
{
    private final WebServerUploadFile m_file;
    private final int m_handle;
    private Writer m_writer;

    private SingleFileDownloader(IsHandleStore a_handleStore, String a_fileName)
    {
        m_file = new WebServerUploadFile(a_fileName);
        m_handle = a_handleStore.createHandle(m_file);
    }

    public static SingleFileDownloader getInstance(IsHandleStore a_handleStore, String a_fileName)
    {
        return new SingleFileDownloader(a_handleStore, a_fileName);
    }

    /**
     * @return the writer of the file's content, UTF-8
     */
    public Writer getWriter() throws IOException
    {
        if (m_writer == null)
        {
            m_writer = new OutputStreamWriter(new FileOutputStream(m_file.getFile()), StandardCharsets.UTF_8);
        }
        return m_writer;
    }

    /**
     * Closes the file and offers it to the client.
     */
    public void completeDownload(SessionUpdate a_update) throws IOException
    {
        if (m_writer != null)
        {
            m_writer.close();
        }
        a_update.addDownloadFile(m_handle);
    }
}
