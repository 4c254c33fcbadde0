package com.branerix.gwtui.server.erp;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;

/**
 * Makes the items of an upload that go on to the ERP server.
 */
public class BackendFileItemFactory implements FileItemFactory
{
    private final ERPApplicationState m_application;
    private final BackendUploadFile m_file;
    private final boolean m_clientWindows;

    /**
     * @param a_clientWindows whether the browser runs on Windows (its file names carry paths with
     *                        backslashes)
     */
    public BackendFileItemFactory(ERPApplicationState a_application, BackendUploadFile a_file, boolean a_clientWindows)
    {
        m_application = a_application;
        m_file = a_file;
        m_clientWindows = a_clientWindows;
    }

    @Override
    public FileItem createItem(String a_fieldName, String a_contentType, boolean a_isFormField, String a_fileName)
    {
        String fileName = a_fileName;
        if (fileName != null)
        {
            fileName = fileName.substring(fileName.lastIndexOf(m_clientWindows ? '\\' : '/') + 1);
        }
        return new BackendFileItem(m_application.getDllCall(), m_file.getServerFile(fileName), a_fieldName, a_contentType,
                a_isFormField, fileName, null);
    }
}
