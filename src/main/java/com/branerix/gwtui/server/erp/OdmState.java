package com.branerix.gwtui.server.erp;

import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.server.Resource;

/**
 * The upload of the document management web part: it goes to the file that the ERP server asked
 * for last.
 */
public class OdmState
{
    private final IsHandleStore m_handleStore;
    private volatile int m_fileHandle = -1;

    public OdmState(IsHandleStore a_handleStore)
    {
        m_handleStore = a_handleStore;
    }

    public int getFileHandle()
    {
        return m_fileHandle;
    }

    void setFileHandle(int a_fileHandle)
    {
        m_fileHandle = a_fileHandle;
    }

    /**
     * @return how much of the upload arrived, in percent
     */
    public int getUploadPercentage()
    {
        Resource file = m_handleStore.getObjectFromHandle(m_fileHandle);
        return file instanceof BackendUploadFile ? ((BackendUploadFile) file).getUploadPercentage() : 0;
    }
}
