package com.branerix.gwtui.server.erp;

import com.branerix.gwtui.server.Resource;

import java.util.ArrayList;

/**
 * A file that the ERP server asked the user for: where it goes on the ERP server, and the files
 * that arrived. Used by the upload request and by the RPC call that answers the question.
 */
public class BackendUploadFile implements Resource
{
    private final String m_remotePath;
    private final boolean m_multiple;
    private final ArrayList<BackendFileItem> m_uploadAnswer = new ArrayList<BackendFileItem>();
    private volatile int m_uploadPercentage;
    private volatile boolean m_dialogEnded;

    /**
     * @param a_remotePath the file on the ERP server; with a_multiple, the folder of the files
     */
    public BackendUploadFile(String a_remotePath, boolean a_multiple)
    {
        m_remotePath = a_remotePath;
        m_multiple = a_multiple;
    }

    /**
     * @return where a file of that name goes on the ERP server
     */
    public String getServerFile(String a_fileName)
    {
        return m_multiple ? m_remotePath + "/" + a_fileName : m_remotePath;
    }

    public int getUploadPercentage()
    {
        return m_uploadPercentage;
    }

    public void setUploadPercentage(int a_percentage)
    {
        m_uploadPercentage = a_percentage;
    }

    public boolean isDialogEnded()
    {
        return m_dialogEnded;
    }

    /**
     * The user answered the question; an upload still running is canceled.
     */
    public void setDialogEnded()
    {
        m_dialogEnded = true;
    }

    public synchronized void addUploadAnswer(BackendFileItem a_item)
    {
        m_uploadAnswer.add(a_item);
    }

    /**
     * @return the files that arrived, in order
     */
    public synchronized ArrayList<BackendFileItem> getUploadAnswer()
    {
        return new ArrayList<BackendFileItem>(m_uploadAnswer);
    }

    @Override
    public void destroy()
    {
        setDialogEnded();
    }
}
