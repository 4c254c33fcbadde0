/*
 * Saves a multipart request body into a WebServerUploadFile resource of the application state.
 * setFileHandle swaps in the resource resolved from a handle. doUpload then parses the request
 * held by RequestResponseHolder, using a WebServerFileItemFactory built for that file and for the
 * client's platform. getFileNames reports that file's name. Until a valid handle is set, m_file is
 * a placeholder with an empty name.
 */
package com.branerix.gwtui.server.io;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.Resource;

import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class WebServerFileUploader extends RequestResponseHolder implements FileUploader {

    /**
     * Resolves integer handles to resources in setFileHandle.
     */
    private final ApplicationState m_applicationState;

    // keep track of the file upload
    private WebServerUploadFile m_file = new WebServerUploadFile("");

    public WebServerFileUploader(ApplicationState a_applicationState) {
        m_applicationState = a_applicationState;
    }

    @Override
    public boolean setFileHandle(int a_fileHandle) {
        // A handle that resolves to null or to a resource of another type returns false and keeps
        // the previous m_file.
        boolean success = false;
        Resource resource = m_applicationState.getObjectFromHandle(a_fileHandle);
        if (resource instanceof WebServerUploadFile) {
            m_file = (WebServerUploadFile) resource;
            success = true;
        }
        return success;
    }

    @Override
    public void doUpload() throws IOException, FileUploadException {
        // Is the client Windows?
        String agent = this.getHeader("User-Agent");
        boolean clientWindows = false;
        // A User-Agent containing "Windows" marks the client as Windows; a missing header counts
        // as non-Windows.
        if (agent != null && agent.contains("Windows")) {
            clientWindows = true;
        }

        // Create the factory which includes all params for the upload
        WebServerFileItemFactory factory = new WebServerFileItemFactory(m_file, clientWindows);
        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Set the header encoding to utf-8
        upload.setHeaderEncoding("UTF-8");
        // save the file on the server
        List<?> files = upload.parseRequest(getRequest());
        // An empty item list means the body had no parts; it is thrown as IOException so the
        // caller reports a failed upload.
        if (files.size() <= 0) {
            throw new IOException("No files uploaded");
        }
    }

    @Override
    public String getFileNames() {
        // Returns the single tracked file's name, not a list.
        return m_file.getFile().getName();
    }

    @Override
    public String toString() {
        // Produces short-prefix output such as WebServerFileUploader[file=...], used in upload log
        // lines.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("file", m_file)
                        .toString();
    }
}
