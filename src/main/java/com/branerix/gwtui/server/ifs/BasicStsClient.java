/*
 * Checks a user's name and password by posting a WS-Trust issue request to a token service, and
 * treats any reply containing the SAML 2.0 assertion namespace as success. buildMessage fills a
 * string template with the service address, relying-party id, credentials and a random message id.
 * sendMessage posts that message and reads the reply back as text. isAuthenticated joins the two
 * and keeps any I/O failure for getLastException.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.HasUser;
import com.branerix.gwtui.server.User;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;

/**
 * Client for basic STS authentication (AD FS 2.0). Sends WS-Trust issue
 * requests and will validate whether the response has the "urn:oasis:names:tc:
 * SAML:2.0:assertion" string in it.
 */
public class BasicStsClient implements HasUser {
    private static final Logger    LOG = ESAPI.getLogger(BasicStsClient.class);

    private static final String    TEMPLATE  = "com/branerix/gwtui/server/ifs/sts_soapxml.stg";
    /**
     * Template expressions in the group file are delimited by this character on both sides, for
     * example %username%.
     */
    private static final char      DELIMITER = '%';

    private final STGroup          m_template = new STGroupFile(
            TEMPLATE, DELIMITER, DELIMITER);

    private final String           m_rpid;
    private final String           m_service;
    /**
     * Failure from the latest isAuthenticated call, or null when that call got a reply.
     */
    private Exception              lastException;

    public BasicStsClient(File ifsConfigDir, String rpid) {
        // The service URL is the configured base URL with "13/usernamemixed" appended directly,
        // with no separator added.
        this(new IfsIdpFile(ifsConfigDir).getBaseUrl() + "13/usernamemixed",
                rpid);
    }

    BasicStsClient(String service, String rpid) {
        // Renders String attributes through StringRenderer so the template can apply format
        // options to them.
        m_template.registerRenderer(String.class, new StringRenderer());
        m_rpid = rpid;
        m_service = service;
    }

    @Override
    public boolean isAuthenticated(User user) {
        String message = buildMessage(user.getName(), user.getPassword());
        boolean authenticated = false;
        lastException = null;
        try {
            String response = sendMessage(message);
            // Any reply read without an I/O error but lacking the assertion string counts as a
            // failed login; an HTTP error status makes getInputStream throw, which lands in the
            // catch below.
            authenticated = response.contains(
                    "urn:oasis:names:tc:SAML:2.0:assertion");
        } catch (IOException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failure to authenticate " + user,
                    e);
            lastException = e;
        }
        return authenticated;
    }

    @Override
    public Exception getLastException() {
        return lastException;
    }

    private String sendMessage(String message) throws IOException {
        String result = "";
        URL url = new URL(m_service);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type",
                "application/soap+xml; charset=utf-8");
        connection.setDoOutput(true);
        connection.connect();
        OutputStream out = connection.getOutputStream();
        try {
            IOUtils.copy(new StringReader(message),
                    connection.getOutputStream(), "UTF-8");
        } finally {
            IOUtils.closeQuietly(out);
        }
        result = IOUtils.toString(connection.getInputStream(), "UTF-8");
        return result;
    }

    String buildMessage(String username, String password) {
        ST message = m_template.getInstanceOf("rst_issue");
        message.add("address", m_service);
        message.add("endpoint", m_rpid);
        message.add("username", username);
        message.add("password", password);
        // A fresh random id for every request, prefixed with "uuid-".
        message.add("uuid", "uuid-" + UUID.randomUUID().toString());
        return message.render();
    }

    @Override
    public String toString() {
        return "AD FS 2.0 STS (" + m_rpid + ")";
    }
}
