/*
 * Builds Tomcat manager command URLs for deploy, start and stop, and fetches the list of deployed
 * applications over an authenticated HTTP connection to the manager's list command. The
 * constructor first fills an empty configured port from server.xml and then fixes a base address
 * from host, port and a servlet-API-dependent suffix; every command URL is that address plus the
 * command name. The deploy, start and stop methods only build a string and fill the
 * ResponseMessage; they send nothing to Tomcat. Both list and testConnection go through
 * digestAuthenticate, which installs a JVM-wide default Authenticator, and then through
 * getApplicationsList, which parses the reply and disconnects.
 */
package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.GenericDeploymentSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.deployer.DeployerException;
import com.branerix.gwtui.server.deployer.ResponseMessage;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.mutable.MutableInt;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.EncodingException;

/**
 * This class provides methods to deploy, start, stop and retrieve
 * a list of deployed applications.
 */
public class TomcatAdmin
{

    private static final Logger LOG = ESAPI.getLogger(TomcatAdmin.class);

    /**
     * Query prefixes appended after the command; a built deploy URL has the form address +
     * "deploy?config=file:" + encoded context file + "&path=" + encoded "/target" +
     * "&update=true".
     */
    private static final String PARAMETER_TAG_CONFIG = "config=file:";
    private static final String PARAMETER_TAG_PATH = "path=";
    private static final String PARAMETER_TAG_UPDATE = "update=";

    private final ConfigManager m_config;
    /**
     * Computed once in the constructor and null when the servlet API is neither 3.x nor 2.5;
     * tomcatManagerUrl then throws on every command.
     */
    private final String m_address;

    /**
     * Each call builds a new instance, so the port default and the address are worked out again
     * from the current configuration.
     */
    public static TomcatAdmin getInstance(ConfigManager a_config)
    {
        return new TomcatAdmin(a_config);
    }

    private TomcatAdmin(ConfigManager a_config)
    {
        m_config = a_config;
        // Must run before getAddress, because the address embeds the port that setDefault may have
        // just filled in.
        setDefault();
        m_address = getAddress();
    }

    /**
     * Creates a URL to deploy an application.
     *
     * @param a_request the Application request
     * @return Tomcat URL for deployment of the application
     * @throws com.branerix.gwtui.server.deployer.DeployerException
     */
    public String deploy(HttpServletRequest a_request, String a_target, String a_contextFile, ResponseMessage a_rMessage) throws DeployerException
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append(tomcatManagerUrl("deploy"));
            sb.append('?').append(PARAMETER_TAG_CONFIG);

            sb.append(ESAPI.encoder().encodeForURL(a_contextFile));
            sb.append('&').append(PARAMETER_TAG_PATH);

            // The target gets a leading slash before encoding, so "app" becomes "/app", which URL
            // encoding writes as "%2Fapp".
            sb.append(ESAPI.encoder().encodeForURL("/" + a_target));

            sb.append('&').append(PARAMETER_TAG_UPDATE).append(Boolean.TRUE);

            // Success is recorded once the URL string exists; the caller performs the actual
            // request.
            a_rMessage.setResponseMessage("Successfully deployed the application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_OK);

            return sb.toString();
        }
        catch (EncodingException e)
        {
            a_rMessage.setResponseMessage("Failed while Deploying the Application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            // The EncodingException is not chained, so only this message reaches the caller.
            throw new DeployerException("Error creating deployment URL.");
        }
    }

    /**
     * Creates a URL to start the application.
     *
     * @param a_request the Application request
     * @return Tomcat URL for starting the application
     * @throws com.branerix.gwtui.server.deployer.DeployerException
     */
    public String start(HttpServletRequest a_request, String a_target, ResponseMessage a_rMessage) throws DeployerException
    {
        // Same path form as deploy: "app" gives "/app" before encoding, e.g.
        // ".../start?path=%2Fapp".
        String pathParameter = "/" + a_target;
        StringBuilder sb;
        sb = new StringBuilder();

        try
        {
            sb.append(tomcatManagerUrl("start"));
            sb.append('?').append(PARAMETER_TAG_PATH);
            sb.append(ESAPI.encoder().encodeForURL(pathParameter));
        }
        catch (EncodingException ex)
        {
            a_rMessage.setResponseMessage("Failed while Starting the Application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            throw new DeployerException("Error creating deployment URL.");
        }

        // Reached only when encoding succeeded; as with deploy, no request has been sent.
        a_rMessage.setResponseMessage("Successfully started the application.");
        a_rMessage.setResponseCode(HttpServletResponse.SC_OK);

        return sb.toString();
    }

    /**
     * Creates a URL to stop the application.
     *
     * @param a_request the Application request
     * @return Tomcat URL for stopping the application
     * @throws com.branerix.gwtui.server.deployer.DeployerException
     */
    public String stop(HttpServletRequest a_request, String a_target, ResponseMessage a_rMessage) throws DeployerException
    {
        // Mirrors start: ".../stop?path=" followed by the encoded "/target".
        String pathParameter = "/" + a_target;

        StringBuilder sb;
        sb = new StringBuilder();
        try
        {
            sb.append(tomcatManagerUrl("stop"));
            sb.append('?').append(PARAMETER_TAG_PATH);
            sb.append(ESAPI.encoder().encodeForURL(pathParameter));
        }
        catch (EncodingException e)
        {
            a_rMessage.setResponseMessage("Failed while stopping the Application.");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            throw new DeployerException("Error creating deployment URL.");
        }

        a_rMessage.setResponseMessage("Successfully stopped the application.");
        a_rMessage.setResponseCode(HttpServletResponse.SC_OK);

        return sb.toString();
    }

    /**
     * Retrieves the list of deployed applications.
     *
     * @param a_request the Application request
     * @param a_response used for writing the application list
     * @throws com.branerix.gwtui.server.deployer.DeployerException 
     */
    public void list(HttpServletRequest a_request, HttpServletResponse a_response, ResponseMessage a_rMessage) throws DeployerException
    {
        HttpURLConnection listConnection = null;
        try
        {
            // digestAuthenticate has already sent the GET; getApplicationsList reads the reply and
            // disconnects the connection in all cases.
            listConnection = digestAuthenticate(tomcatManagerUrl("list"));
            writeListToResponse(getApplicationsList(listConnection), a_response);
        }
        catch (IOException e)
        {
            // Only I/O failures from writing the response land here; a DeployerException from
            // authentication or parsing passes straight out and leaves a_rMessage untouched.
            a_rMessage.setResponseMessage("Failed while obtaining Applications list");
            a_rMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            throw new DeployerException("Failed to parse Web Applications list");
        }
        a_rMessage.setResponseMessage("Application List obtained.");
        // SC_FOUND (302) matches the status writeListToResponse already set on the servlet
        // response.
        a_rMessage.setResponseCode(HttpServletResponse.SC_FOUND);
    }

    /**
     * Checks reachability by opening a plain TCP socket to the configured host and port, then
     * closing it at once.
     */
    private void ping() throws DeployerException
    {
        String baseUrl = m_config.getProperties().getGenericDeploymentSettings().getHostAddress();
        String port = m_config.getProperties().getGenericDeploymentSettings().getPort();
        Closeable socket = null;

        try
        {
            socket = new Socket(baseUrl.substring(baseUrl.lastIndexOf('/') + 1), Integer.parseInt(port));

            LOG.info(Logger.EVENT_SUCCESS, "URL successfully validated: " + baseUrl + ":" + port);
        }
        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Failed to ping the URL", e);
            throw new DeployerException("Failed to ping the URL", e);
        }
        finally
        {
            IOUtils.closeQuietly(socket);
        }
    }

    /**
     * Set default values for various Tomcat configurations
     */
    private void setDefault()
    {
        // Reads without a lock first and only takes the lock when the port is empty; settings are
        // then re-read from the locked properties so the change is made on that copy.
        GenericDeploymentSettings genSettings = m_config.getProperties().getGenericDeploymentSettings();
        String port = genSettings.getPort();
        if (port.isEmpty())
        {
            WebuiProperties properties = m_config.getAndLockProperties();
            genSettings = properties.getGenericDeploymentSettings();

            try
            {
                // getHttpPort returns -1 when server.xml has no usable HTTP port, and the "-1"
                // check keeps that value out of the settings.
                port = Integer.toString(TomcatWebServer.getInstance().getHttpPort());
                if (!(port.isEmpty()) && !(port.equals("-1")))
                {
                    genSettings.setPort(port);
                }
            }
            catch (ConfigurationException e)
            {
                // Leaves the port empty; the finally block still releases the lock.
                return;
            }
            finally
            {
                // Runs on every path out of the try, including the early return above.
                m_config.releasePropertiesLock(properties, true);
            }
        }
    }

    private String getAddress()
    {
        String suffix = null;
        // "3.x" maps to "/manager/text/" and "2.5" to "/manager/"; any other value leaves suffix
        // null.
        if (m_config.getSupportedServletApi().startsWith("3."))
        {
            suffix = "/manager/text/";
        }
        else if (m_config.getSupportedServletApi().startsWith("2.5"))
        {
            suffix = "/manager/";
        }


        if (suffix == null)
        {
            return null;
        }

        GenericDeploymentSettings genSettings = m_config.getProperties().getGenericDeploymentSettings();

        return genSettings.getHostAddress() + ":" + genSettings.getPort() + suffix;
    }

    public List<String> testConnection() throws DeployerException
    {
        // The socket check runs first, so an unreachable host fails with a connection error before
        // any HTTP or authentication step.
        ping();
        return getApplicationsList(digestAuthenticate(tomcatManagerUrl("list")));
    }

    private List<String> getApplicationsList(HttpURLConnection a_listConnection) throws DeployerException
    {
        List<String> applications = new ArrayList<>();

        try
        {
            // Each reply line is read as UTF-8.
            LineIterator entry = IOUtils.lineIterator(a_listConnection.getInputStream(), "UTF-8");
            while (entry.hasNext())
            {
                String inputLine = entry.nextLine();
                int colonIndex = inputLine.indexOf(':');

                // Only lines beginning with "/" whose first colon is at index 2 or later count.
                // "/myapp:running:0:myapp" yields "myapp"; an "OK - ..." header is skipped, and so
                // is "/:running:0:ROOT", whose colon sits at index 1.
                if ((inputLine.startsWith("/")) && (colonIndex > 1))
                {
                    // Application name is the part between the leading slash and the first colon
                    inputLine = inputLine.substring(1, colonIndex);
                    applications.add(inputLine);
                }
            }
        }
        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Error obtaining application list", e);
            throw new DeployerException("Error obtaining application list", e);
        }
        finally
        {
            // The connection is released even when reading fails, so callers must not reuse it
            // afterwards.
            if (a_listConnection != null)
                a_listConnection.disconnect();
        }

        return applications;
    }

    public HttpURLConnection digestAuthenticate(String a_targetURL) throws DeployerException
    {
        LOG.info(Logger.EVENT_UNSPECIFIED, "Authenticating URL: " + a_targetURL);

        // Counts how often the authenticator supplied credentials during this call.
        final MutableInt counter = new MutableInt(); //<= introduced to count authentication attempts
        final String key = getKey();
        // A null password stops before any connection is opened or the authenticator is replaced.
        if (key == null)
        {
            LOG.error(Logger.EVENT_FAILURE, "No password present in properties of LN UI.");
            throw new DeployerException("No password present in properties of LN UI.");
        }

        // Answers only the first challenge; later ones get null, so rejected credentials are not
        // sent again and the request fails with an I/O error.
        Authenticator authenticator = new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                PasswordAuthentication pa = null;
                if (counter.toInteger() == 0)
                {
                    GenericDeploymentSettings genSettings = m_config.getProperties().getGenericDeploymentSettings();
                    pa = new PasswordAuthentication(genSettings.getLoginName(), key.toCharArray());
                    counter.increment();
                }
                return pa;
            }
        };
        // Replaces the default authenticator for every HTTP connection in the JVM, not just this
        // one.
        Authenticator.setDefault(authenticator);

        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(a_targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("type", "submit");
            connection.setDoOutput(true);
            connection.connect();

            LOG.info(Logger.EVENT_UNSPECIFIED, "Starting validation of the Username and password needed to access the tomcat server");
            // Reading the content forces the request and any authentication challenge; an error
            // status surfaces here as an IOException.
            connection.getContent();

            // A zero count after success means the authenticator was never asked, e.g. credentials
            // the JDK cached from an earlier connection were reused.
            if (counter.toInteger() == 0)
            {
                LOG.error(Logger.EVENT_UNSPECIFIED, "Warning: saved username and password were NOT used, due to caching");
            }
            else
            {
                LOG.info(Logger.EVENT_SUCCESS, "Successfully validated the Username and password used to access the tomcat server");
            }

            // The caller owns the open connection and must disconnect it, as getApplicationsList
            // does.
            return connection;

        }
        catch (IOException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Failed to open URL connection", e);
            throw new DeployerException("Failed to open URL connection", e);
        }
    }

    private String getKey()
    {
        GenericDeploymentSettings genSettings = m_config.getProperties().getGenericDeploymentSettings();

        return genSettings.getManagerPassword();
    }

    private String tomcatManagerUrl(String a_command)
    {
        if (m_address == null)
        {
            // Reached whenever getAddress found no suffix for the reported servlet API.
            throw new IllegalStateException("Unsupported Tomcat Version: "
                    + m_config.getServerInfo()
                    + ", servlet API="
                    + m_config.getSupportedServletApi());
        }
        return m_address + a_command;

    }

    private void writeListToResponse(List<String> a_list, HttpServletResponse a_response) throws IOException
    {
        // Set before the body is written, which commits the response.
        a_response.setStatus(HttpServletResponse.SC_FOUND);
        Writer out = a_response.getWriter();
        try
        {
            // A null line ending makes IOUtils use the platform line separator, one application
            // name per line.
            IOUtils.writeLines(a_list, null, out);
        }
        finally
        {
            // Closing the writer ends the response body.
            IOUtils.closeQuietly(out);
        }
    }
}
