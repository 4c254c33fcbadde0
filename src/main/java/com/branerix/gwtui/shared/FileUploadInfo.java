package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * Tells the browser client to upload a file under a handle.
 */
public class FileUploadInfo implements Serializable
{
    private int m_handle;
    private boolean m_multiple;

    public FileUploadInfo()
    {
    }

    public FileUploadInfo(int a_handle, boolean a_multiple)
    {
        m_handle = a_handle;
        m_multiple = a_multiple;
    }

    public int getHandle()
    {
        return m_handle;
    }

    public boolean isMultiple()
    {
        return m_multiple;
    }
}
