/*
 * Calls a JBoss management endpoint over HTTP with the login from the deployment settings. Each
 * call passes through open, which installs the credentials and builds the URL from host, port and
 * path, and then through read, which accepts only status 200, returns the body, turns every other
 * outcome into a DeployerException and always disconnects. Each new instance first writes a
 * default host when none is set. deploy writes a multipart upload by hand and reports its outcome
 * in the ResponseMessage instead of throwing.
 */
package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.GenericDeploymentSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.deployer.DeployerException;
import com.branerix.gwtui.server.deployer.ResponseMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Talks to the HTTP management interface of the JBoss server that the workbench deployer settings name
 * (address, management port, login and manager password).
 */
public class JBossAdmin
{
    private static final Logger LOG = ESAPI.getLogger(JBossAdmin.class);
    /**
     * Separates the parts of the multipart body; by the multipart rules it must not occur inside
     * the JSON or the archive bytes.
     */
    private static final String BOUNDARY = "----workbenchdeployer";

    private final ConfigManager m_config;

    public static JBossAdmin getInstance(ConfigManager a_config)
    {
        return new JBossAdmin(a_config);
    }

    private JBossAdmin(ConfigManager a_config)
    {
        m_config = a_config;
        // Runs on every getInstance call, since each call builds a new instance.
        setDefault();
    }

    /**
     * Fills in the address of the management interface of the JBoss that runs this web application,
     * on this machine, when the configuration has none.
     */
    private void setDefault()
    {
        // The check runs without the lock and the write under it; finally releases the lock with
        // true even when setProperty throws.
        if (m_config.getProperties().getGenericDeploymentSettings().getHostAddress().isEmpty())
        {
            WebuiProperties properties = m_config.getAndLockProperties();
            try
            {
                properties.getGenericDeploymentSettings().setProperty("workbenchdeployer/host", "http://localhost");
            }
            finally
            {
                m_config.releasePropertiesLock(properties, true);
            }
        }
    }

    /**
     * Reads the state of the server.
     * @return the server state, such as "running"
     * @throws DeployerException when the server can't be reached or refuses the login
     */
    public String testConnection() throws DeployerException
    {
        // Any answer other than 200, such as 401 after a refused login, comes back from read as a
        // DeployerException.
        HttpURLConnection connection = open("/management?operation=attribute&name=server-state");
        return read(connection);
    }

    /**
     * Uploads the archive and adds it to the server as the deployment <target>.war, enabled.
     * @param a_rMessage receives the outcome
     * @param a_war the web archive
     * @param a_target the name of the application
     */
    public void deploy(ResponseMessage a_rMessage, File a_war, String a_target)
    {
        // Names the deployment <target>.war and points its content at upload stream index 0, which
        // is the file part written below.
        String operation = "{\"operation\":\"add\",\"address\":[{\"deployment\":\"" + a_target
            + ".war\"}],\"content\":[{\"input-stream-index\":0}],\"enabled\":true}";
        try
        {
            HttpURLConnection connection = open("/management-upload");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();
            try
            {
                // Writes the JSON part, then the headers of the file part; each part opens with
                // --boundary, and its headers end with a blank line (CRLF CRLF).
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"operation\"\r\n"
                    + "Content-Type: application/json\r\n\r\n" + operation + "\r\n--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + a_target + ".war\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                FileUtils.copyFile(a_war, out);
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            finally
            {
                out.close();
            }
            // read gets the status only after the body is complete, and disconnects in every case.
            String result = read(connection);
            LOG.info(Logger.EVENT_SUCCESS, "Deployed " + a_target + ": " + result);
            a_rMessage.setResponseMessage("Successfully deployed the application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_OK);
        }
        catch (IOException | DeployerException e)
        {
            // Failures to open, to write, or a non-200 answer all land here; the message carries
            // the exception text.
            LOG.error(Logger.EVENT_FAILURE, "Failed to deploy " + a_target, e);
            a_rMessage.setResponseMessage("Failed while Deploying the Application: " + e.getMessage());
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private HttpURLConnection open(String a_path) throws DeployerException
    {
        final GenericDeploymentSettings settings = m_config.getProperties().getGenericDeploymentSettings();
        // Authenticator.setDefault is JVM-wide, so any connection in the process that asks for
        // credentials gets this login; open sets it again each time.
        Authenticator.setDefault(new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(settings.getLoginName(), settings.getManagerPassword().toCharArray());
            }
        });
        try
        {
            URL url = new URL(settings.getHostAddress() + ":" + settings.getPort() + a_path);
            return (HttpURLConnection) url.openConnection();
        }
        catch (IOException e)
        {
            throw new DeployerException("Failed to open URL connection", e);
        }
    }

    private static String read(HttpURLConnection a_connection) throws DeployerException
    {
        try
        {
            int status = a_connection.getResponseCode();
            // For codes 400 and above the body is on the error stream, which may be null; a
            // missing stream gives an empty body.
            InputStream in = status < 400 ? a_connection.getInputStream() : a_connection.getErrorStream();
            String body = in == null ? "" : IOUtils.toString(in, "UTF-8");
            // Only 200 counts as success, so a 201 or 204 also throws.
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new DeployerException("JBoss answered " + status + " " + body);
            }
            return body;
        }
        catch (IOException e)
        {
            // I/O failures, including a server that can't be reached, are wrapped with their cause
            // kept.
            throw new DeployerException(e.getMessage(), e);
        }
        finally
        {
            a_connection.disconnect();
        }
    }
}
