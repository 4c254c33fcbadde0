package com.branerix.gwtui.server.io;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * FileUploader allowing to upload files via the http form
 * 
 */
public interface FileUploader {

    /**
     * Call once per request before doUpload. Implementations read the request given here.
     */
    public void setContext(HttpServletRequest a_request, HttpServletResponse a_response);

    /**
     * Set the file handle used for uploading
     * 
     * @param a_fileHandle
     *            a file handle of the application state
     * @return true if the handle is valid, else false
     */
    public boolean setFileHandle(int a_fileHandle);

    /**
     * Stores the uploaded data in the file chosen by setFileHandle.
     */
    public void doUpload() throws IOException,
                    FileUploadException;

    /**
     * The result is returned to the client as the upload result.
     */
    public String getFileNames();
}
