/*
 * Handles multipart POST uploads for one application of the caller's existing session. It finds
 * that application's state by the applicationId parameter and gets its FileUploader. The uploader
 * receives the request and response first, then a file handle, then runs the upload. The handle
 * comes from the ODM state when odm=true and from the file parameter otherwise. Results and errors
 * go through writeResponse, either as a small JSON-style success/message object or, on the odm
 * path, as bare HTML-encoded text.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.io.FileUploader;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Logger;
import org.owasp.esapi.reference.DefaultEncoder;

/**
 * Servlet receiving multipart file uploads for an application of the session.
 */
public class UploadService extends HttpServlet {

    private static final Logger LOG = ESAPI.getLogger(UploadService.class);

    @Override
    public void doPost(HttpServletRequest a_request, HttpServletResponse a_response)
                    throws IOException {
        // Non-multipart requests are rejected before any session lookup, because the uploader
        // parses the body as multipart form data.
        if (!ServletFileUpload.isMultipartContent(a_request)) {
            String message = "No multipart content";
            writeResponse(a_response, false, message);
            LOG.error(Logger.EVENT_FAILURE, message);
            return;
        }
        String applicationId = a_request.getParameter("applicationId");
        // Passing false means an upload never creates a session; a request without one has no
        // application state to upload into.
        HttpSession session = a_request.getSession(false);
        if (session == null || applicationId == null) {
            String message = "No session or applicationId";
            writeResponse(a_response, false, message);
            LOG.error(Logger.EVENT_FAILURE, message);
            return;
        }
        SessionState sessionState = SessionState.getSessionState(session);
        ApplicationState applicationState = sessionState.getApplicationState(applicationId);
        // The looked-up state is registered for the current thread before it is checked, so it may
        // be null here.
        ApplicationState.setThreadLocalApplicationState(applicationState);
        // A missing application state and a state without an uploader are both reported as "Wrong
        // application state".
        FileUploader fileUploader = applicationState == null ? null : applicationState.getFileUploader();
        if (fileUploader == null) {
            String message = "Wrong application state";
            writeResponse(a_response, false, message);
            LOG.error(Logger.EVENT_FAILURE, message);
            return;
        }

        // The request and response must be set before doUpload, which parses the held request.
        fileUploader.setContext(a_request, a_response);

        // -1 only shows up in the generic catch message, where parsing failed before anything was
        // assigned.
        int fileHandle = -1;
        // parseBoolean gives false for a missing parameter or anything but "true"
        // (case-insensitive), so the file-parameter path is the default.
        boolean odm = Boolean.parseBoolean(a_request.getParameter("odm"));
        if (odm) {
            ERPApplicationState erpState = (ERPApplicationState) applicationState;
            // On the odm path the handle comes from the ODM state, not from the request.
            fileHandle = erpState.getOdmState().getFileHandle();
            boolean getProgress = Boolean.parseBoolean(a_request.getParameter("get.progress"));
            // With get.progress=true the request only polls: it returns the current percentage as
            // bare text (for example "42"), and no upload happens.
            if (getProgress) {
                writeResponse(a_response, true, true, Integer.toString(erpState
                                .getOdmState().getUploadPercentage()));
                return;
            }
        }
        else {
            try {
                // A missing file parameter (null) also throws NumberFormatException, just as "abc"
                // does.
                fileHandle = Integer.parseInt(a_request.getParameter("file"));
            }
            catch (NumberFormatException e) {
                String message = "Illegal file handle passed";
                writeResponse(a_response, false, message);
                LOG.error(Logger.EVENT_FAILURE, message, e);
                return;
            }
            catch (Exception e) {
                String message = "Illegal file handle passed: " + fileHandle;
                writeResponse(a_response, false, message);
                LOG.error(Logger.EVENT_FAILURE, message, e);
                return;
            }
        }
        // False means the handle does not resolve to an uploadable resource, and the request ends
        // with an error carrying the handle.
        if (!fileUploader.setFileHandle(fileHandle)) {
            String message = "Invalid file handle passed: " + fileHandle;
            writeResponse(a_response, false, message);
            LOG.error(Logger.EVENT_FAILURE, message);
            return;
        }

        try {
            // do upload
            fileUploader.doUpload();
            // return to gwt the list of uploaded file
            String msg = fileUploader.getFileNames();
            // The odm flag makes ODM uploads return only the encoded file name; other uploads get
            // {"success":true,"message":...}.
            writeResponse(a_response, true, odm, msg);
            LOG.info(Logger.EVENT_SUCCESS, "Uploaded file " + fileUploader);
        }
        catch (Exception e) {
            // Any failure of doUpload or getFileNames, including "No files uploaded", is returned
            // with success false and the exception text.
            writeResponse(a_response, false, "Error during upload of file: " + e.getMessage());
            LOG.error(Logger.EVENT_FAILURE, "Error uploading file " + fileUploader, e);
        }
    }

    private void writeResponse(HttpServletResponse a_response, boolean a_success, String a_message)
                    throws IOException {
        writeResponse(a_response, a_success, false, a_message);
    }

    /**
     * The content type is text/html in UTF-8. In odm mode a_success is ignored and only the
     * HTML-encoded message is written. Otherwise the message is escaped for a JavaScript string
     * inside the success/message object.
     */
    private void writeResponse(HttpServletResponse a_response, boolean a_success, boolean a_odm,
                    String a_message) throws IOException {
        Encoder enc = DefaultEncoder.getInstance();
        a_response.setContentType("text/html; charset=utf-8");
        Writer out = a_response.getWriter();
        try {
            if (a_odm) {
                out.write(enc.encodeForHTML(a_message));
            }
            else {
                out.write("{ \"success\":" + (a_success ? "true" : "false") + ",");
                out.write(" \"message\":\"" + enc.encodeForJavaScript(a_message) + "\"}");
            }
        }
        finally {
            // The writer is closed in every case, so a response can be written only once; close
            // errors are ignored.
            IOUtils.closeQuietly(out);
        }
    }
}
