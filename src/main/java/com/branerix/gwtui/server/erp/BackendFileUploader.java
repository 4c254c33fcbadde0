/*
 * Handles one multipart upload request on behalf of an upload file that was registered under a
 * numeric handle. setFileHandle swaps the placeholder in m_file for the registered
 * BackendUploadFile, so it must be called before doUpload for the data to reach that file.
 * doUpload parses the request through a factory bound to m_file, writes progress percentages onto
 * that file, and stores every valid resulting item on it as an upload answer. getFileNames then
 * reads those answers back and returns them as a ';'-separated list of bare file names.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.gwtui.server.Resource;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.server.io.RequestResponseHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Implementation of FileUploader.
 *
 */
public class BackendFileUploader extends RequestResponseHolder implements FileUploader
{
    /**
     * Resolves handles to resources and is handed to the item factory on every upload.
     */
    private final ERPApplicationState m_applicationState;
    /**
     * Placeholder used until setFileHandle succeeds; progress, cancel checks and answers all go to
     * whichever file is current when doUpload runs.
     */
    private BackendUploadFile         m_file = new BackendUploadFile("", false); // Dummy upload file
        


    public BackendFileUploader(ERPApplicationState applState)
    {
      m_applicationState = applState;
    }


    /**
     * {@inheritDoc}
     * Upload request with this handle will fill the
     * real upload file associated with that handle
     * @see com.branerix.gwtui.server.io.FileUploader#setFileHandle(int)
     */
    @Override
	public boolean setFileHandle(int a_fileHandle)
    {
        boolean success = false;

        Resource resource = m_applicationState.getObjectFromHandle(a_fileHandle);

        // Only a BackendUploadFile is accepted; any other resource, or none, keeps the current
        // file and returns false.
        if (resource instanceof BackendUploadFile)
        {
            m_file = (BackendUploadFile)resource;
            success = true;
        }
        return success;
    }

    /**
     * {@inheritDoc}
     * @see com.branerix.gwtui.server.io.FileUploader#doUpload()
     */
    @Override
	public void doUpload() throws IOException, FileUploadException
    {
        String agent = getHeader("User-Agent");

        boolean clientWindows = false;
        // A missing header counts as non-Windows; the flag is only forwarded to the factory.
        if (agent != null && agent.contains("Windows"))
        {
            clientWindows = true;
        }

        BackendFileItemFactory factory = new BackendFileItemFactory(m_applicationState, m_file, clientWindows);
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setHeaderEncoding("UTF-8");

        // Reset before parsing so a reused file does not show the percentage of a previous upload.
        m_file.setUploadPercentage(0);
        upload.setProgressListener(new ProgressListener() 
        {
            @Override
			public void update(long a_bytesRead, long a_contentLength, int a_item)
            {
                int percentage = 0;
                // Skips the division when the length is unknown or zero; multiplying before
                // dividing in long keeps precision, e.g. 512 of 2048 bytes gives 51200 / 2048 =
                // 25.
                if (a_bytesRead > 0 && a_contentLength > 0)
                {
                    percentage = (int) (100 * a_bytesRead / a_contentLength);
                }
                m_file.setUploadPercentage(percentage);
                
                // Checked on every progress callback, so a cancel takes effect at the next chunk
                // read and aborts parsing of the rest of the request.
                if (m_file.isDialogEnded())
                {
                    throw new RuntimeException("Upload canceled"); // Will cause the upload object to fail.
                }
            }
        });
        
        // The result holds every item of the request, including plain form fields.
        List<?> files = upload.parseRequest(getRequest());
        if (files.size() <= 0)
        {
            throw new IOException("No files uploaded");
        }
        else
        {
            for (Object file: files)
            {
                // Items the factory did not produce and items it marked invalid are skipped
                // without error.
                if (file instanceof BackendFileItem)
                {
                    BackendFileItem fileItem = (BackendFileItem) file;
                    if (fileItem.isValidFileItem())
                    {
                        m_file.addUploadAnswer(fileItem);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see com.branerix.gwtui.server.io.FileUploader#getFileNames()
     */
    @Override
	public String getFileNames()
    {
        StringBuffer names = new StringBuffer();
        ArrayList<BackendFileItem> list = m_file.getUploadAnswer();
        for (int i = 0; i < list.size(); i++)
        {
            BackendFileItem item = list.get(i);
            String serverFile = item.getServerFile();
            serverFile = serverFile.substring(serverFile.lastIndexOf('/') + 1);
            serverFile = serverFile.substring(serverFile.lastIndexOf('\\') + 1);
            names.append(serverFile);
            // The separator goes only between names, so two answers give "a.txt;b.csv" and none
            // gives "".
            if (i < list.size() - 1)
            {
                names.append(";");
            }
        }
        return names.toString();
    }

	@Override
	public String toString()
	{
		// No fields are appended, so the output is only the short class name with an empty field
		// list.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
	}

}
