/*
 * Makes every item that commons-fileupload creates write its content straight to the file of one
 * WebServerUploadFile, whose temporary folder serves as the repository.
 */
package com.branerix.gwtui.server.io;

import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Stores an uploaded file as the file of a {@link WebServerUploadFile}.
 */
public class WebServerFileItemFactory implements FileItemFactory
{
    private final WebServerUploadFile m_file;
    private final boolean m_clientWindows;

    /**
     * @param a_clientWindows whether the browser runs on Windows (its file names carry paths with
     *                        backslashes)
     */
    public WebServerFileItemFactory(WebServerUploadFile a_file, boolean a_clientWindows)
    {
        m_file = a_file;
        m_clientWindows = a_clientWindows;
    }

    @Override
    public FileItem createItem(String a_fieldName, String a_contentType, boolean a_isFormField, String a_fileName)
    {
        String fileName = a_fileName;
        // Keeps only the part after the last backslash: C:\Users\a\doc.txt becomes doc.txt, and a
        // name without one stays whole because lastIndexOf gives -1.
        if (m_clientWindows && fileName != null)
        {
            fileName = fileName.substring(fileName.lastIndexOf('\\') + 1);
        }
        final File target = m_file.getFile();
        // A size threshold of 0 makes the item keep its content on disk rather than in memory.
        return new DiskFileItem(a_fieldName, a_contentType, a_isFormField, fileName, 0, target.getParentFile())
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected File getTempFile()
            {
                return target;
            }
        };
    }
}
