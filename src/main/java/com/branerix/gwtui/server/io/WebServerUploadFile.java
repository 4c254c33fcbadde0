package com.branerix.gwtui.server.io;

import com.branerix.gwtui.server.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file on the web server that a user uploads or downloads, kept in a temporary folder until its
 * handle is removed.
 */
public class WebServerUploadFile implements Resource
{
    private final String m_id;
    private File m_file;

    /**
     * @param a_id the name of the file
     */
    public WebServerUploadFile(String a_id)
    {
        m_id = a_id;
    }

    public String getId()
    {
        return m_id;
    }

    /**
     * @return the file, in a new temporary folder on first use
     */
    public synchronized File getFile()
    {
        if (m_file == null)
        {
            try
            {
                m_file = new File(Files.createTempDirectory("webui").toFile(), m_id.isEmpty() ? "file" : new File(m_id).getName());
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return m_file;
    }

    public String getPath()
    {
        return getFile().getAbsolutePath();
    }

    @Override
    public synchronized void destroy()
    {
        if (m_file != null)
        {
            m_file.delete();
            m_file.getParentFile().delete();
            m_file = null;
        }
    }

    @Override
    public String toString()
    {
        return m_id;
    }
}
