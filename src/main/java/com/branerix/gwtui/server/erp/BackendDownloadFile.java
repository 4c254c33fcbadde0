package com.branerix.gwtui.server.erp;

import com.branerix.gwtui.server.Resource;

/**
 * A file on the ERP server that the ERP server sends to the user.
 */
public class BackendDownloadFile implements Resource
{
    private final String m_remotePath;

    public BackendDownloadFile(String a_remotePath)
    {
        m_remotePath = a_remotePath;
    }

    public String getRemotePath()
    {
        return m_remotePath;
    }

    /**
     * @return the name of the file without its folder
     */
    public String getName()
    {
        return m_remotePath.substring(m_remotePath.lastIndexOf('/') + 1);
    }

    @Override
    public void destroy()
    {
    }
}
