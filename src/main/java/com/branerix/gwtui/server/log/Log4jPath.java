package com.branerix.gwtui.server.log;

import java.io.File;

/**
 * The folder of the server log file.
 */
public class Log4jPath
{
    private final File m_directory;

    private Log4jPath(File a_directory)
    {
        m_directory = a_directory;
    }

    public static Log4jPath createDirectory(String a_path)
    {
        return new Log4jPath(new File(a_path == null ? "" : a_path.trim()));
    }

    /**
     * @return true for an existing folder that the server can write to
     */
    public boolean isValid()
    {
        return m_directory.isDirectory() && m_directory.canWrite();
    }

    public String getPath()
    {
        return m_directory.getPath();
    }
}
