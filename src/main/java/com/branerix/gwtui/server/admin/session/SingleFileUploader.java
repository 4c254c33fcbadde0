package com.branerix.gwtui.server.admin.session;

import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.server.io.WebServerUploadFile;
import com.branerix.gwtui.shared.FileUploadInfo;
import com.branerix.gwtui.shared.SessionUpdate;

import java.io.File;

/**
 * One file that a screen asks the user to upload to the web server.
 */
public class SingleFileUploader
{
    private final WebServerUploadFile m_file;
    private final int m_handle;

    private SingleFileUploader(IsHandleStore a_handleStore, String a_id)
    {
        m_file = new WebServerUploadFile(a_id);
        m_handle = a_handleStore.createHandle(m_file);
    }

    /**
     * @param a_id the name of the upload
     */
    public static SingleFileUploader getInstance(IsHandleStore a_handleStore, String a_id)
    {
        return new SingleFileUploader(a_handleStore, a_id);
    }

    /**
     * Asks the client for the file.
     */
    public void handleSessionUpdate(SessionUpdate a_update)
    {
        a_update.setUploadFile(new FileUploadInfo(m_handle, false));
    }

    /**
     * @return true when the upload of that handle is this one and its file arrived
     */
    public boolean uploadComplete(int a_handle)
    {
        return a_handle == m_handle && m_file.getFile().exists();
    }

    public File getFile()
    {
        return m_file.getFile();
    }
}
