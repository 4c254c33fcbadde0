/*
 * Reads and edits Tomcat's server.xml through XPath expressions aimed at the connectors of the
 * "Catalina" service. The getters return a fallback (null, "" or -1) and log when an attribute is
 * missing or cannot be parsed, instead of throwing. Both setters first make sure a secure
 * connector exists, by uncommenting one or appending a new one, then give it default ciphers, TLS
 * protocols and a keep-alive timeout, and finally write their own value and save. Every save uses
 * the handler set in the constructor, which indents the output by two spaces.
 */
package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;
import com.branerix.gwtui.server.config.XmlDocSaveHandler;
import com.branerix.gwtui.server.util.HostUtil;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents a wrapper to the Engine server.xml-configuration file.
 */
public class TomcatWebServer extends WebServer
{

    private static final String ATTR_PORT = "port";
    private static final String ATTR_KEYSTORE = "keystoreFile";
    private static final String ATTR_PASSWORD = "keystorePass";
    private static final String ATTR_CIPHERS = "ciphers";

    private static final String XPATH_CATALINA_SERVICE = "Server/Service[@name=\"Catalina\"]";
    /**
     * The HTTPS connector is the one marked secure="true".
     */
    private static final String XPATH_HTTPS_CONNECTOR
            = XPATH_CATALINA_SERVICE + "/Connector[@secure=\"true\"]";

    private static final String XPATH_HTTPS_PORT
            = XPATH_HTTPS_CONNECTOR + '/' + '@' + ATTR_PORT;

    private static final String XPATH_HTTPS_KEYSTORE
            = XPATH_HTTPS_CONNECTOR + '/' + '@' + ATTR_KEYSTORE;

    private static final String XPATH_HTTPS_PASSWORD
            = XPATH_HTTPS_CONNECTOR + '/' + '@' + ATTR_PASSWORD;

    private static final String XPATH_HTTPS_CIPHERS
            = XPATH_HTTPS_CONNECTOR + '/' + '@' + ATTR_CIPHERS;

    /**
     * A connector with no scheme attribute counts as plain HTTP; the connector created below sets
     * scheme="https", so it is never picked here.
     */
    private static final String XPATH_HTTP_PORT
            = XPATH_CATALINA_SERVICE + "/Connector[count(@scheme)=0]/@port[1]";
    
    /**
     * Written only when the HTTPS connector has no ciphers attribute or an empty one.
     */
    private static final String DEFAULT_CIPHERS
                = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,"
                    + "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,"
                    + "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,"
                    + "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,"
                    + "TLS_RSA_WITH_AES_128_CBC_SHA256,"
                    + "TLS_RSA_WITH_AES_128_CBC_SHA,"
                    + "TLS_RSA_WITH_AES_256_CBC_SHA256,"
                    + "TLS_RSA_WITH_AES_256_CBC_SHA";

    private static final Logger LOG = ESAPI.getLogger(TomcatWebServer.class);

    private XmlDoc m_serverXml;

    TomcatWebServer() throws ConfigurationException
    {
        // Resolves conf/server.xml under the catalina.home system property; when that property is
        // unset, the path is taken relative to the working directory.
        this(new File(System.getProperty("catalina.home"), "conf/server.xml"));
    }

    TomcatWebServer(File configFile) throws ConfigurationException
    {
        // A missing file raises IllegalStateException rather than ConfigurationException, so
        // callers catching only the latter will not see it.
        if (configFile.exists())
        {
            m_serverXml = XmlDoc.parseFrom(configFile);
            // Installed once here and applied to every later save of this document.
            m_serverXml.setSaveHandler(new XmlDocSaveHandler()
            {
                @Override
                public void setOutputProperties(Transformer transformerFactory)
                {
                    transformerFactory.setOutputProperty(OutputKeys.INDENT, "yes");
                    transformerFactory.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                }
            });
        }
        else
        {
            throw new IllegalStateException("Tomcat home path does not exist!");
        }
    }

    @Override
    public boolean isSupported()
    {
        return true;
    }

    @Override
    public boolean isHttpsSupported()
    {
        return true;
    }

    @Override
    public HttpsKeyStore getKeyStore()
    {
        HttpsKeyStore keystore = null;
        try
        {
            String file = m_serverXml.getAttribute(XPATH_HTTPS_KEYSTORE);
            // "changeit" is passed as the fallback when the connector has no keystorePass
            // attribute.
            String password = m_serverXml.getAttribute(XPATH_HTTPS_PASSWORD, "changeit");
            keystore = getTomcatKeyStore(file, password);
        }
        catch (ConfigurationException e)
        {
            // Returns null when the HTTPS connector or its keystoreFile attribute cannot be read.
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath()
                    + ": HTTPS connector not found or key store or password attributes not defined");
        }
        return keystore;
    }

    @Override
    public String getKeyStoreFilePath()
    {
        String keyStorePath = "";
        try
        {
            keyStorePath = m_serverXml.getAttribute(XPATH_HTTPS_KEYSTORE);
        }
        catch (ConfigurationException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath()
                    + ": Tomcat HTTPS connector not found or key store or password attributes not defined");
        }
        // Yields "" when the attribute could not be read.
        return keyStorePath;
    }

    @Override
    public int getHttpsPort()
    {
        int httpsPort = -1;
        try
        {
            // Stays -1 when the HTTPS connector or its port is missing or not a number.
            httpsPort = Integer.parseInt(m_serverXml.getAttribute(XPATH_HTTPS_PORT));
        }
        catch (ConfigurationException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath()
                    + ": HTTPS connector not found or port attribute not defined");
        }
        catch (NumberFormatException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath()
                    + ": port attribute has illegal value");
        }
        return httpsPort;
    }

    /**
     * Get HTTP port (the first unsecured connector). Returns -1 if unable to obtain the port.
     */
    @Override
    public int getHttpPort()
    {
        int httpPort = -1;

        try
        {
            // A failed lookup or parse leaves -1, which TomcatAdmin.setDefault checks for and will
            // not store.
            httpPort = Integer.parseInt(m_serverXml.getAttribute(XPATH_HTTP_PORT));
        }
        catch (ConfigurationException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath()
                    + ": HTTP connector not found or port attribute not defined");
        }
        catch (NumberFormatException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath()
                    + ": port attribute has illegal value");
        }
        return httpPort;
    }

    @Override
    public void setHttpsPort(int portNumber) throws ConfigurationException
    {
        // Order matters: the connector must exist before checkCiphers and update look it up. The
        // attributes that update sets are written to disk only by the save two lines down.
        createConnector();
        checkCiphers();
        update();
        m_serverXml.setAttribute(XPATH_HTTPS_PORT, String.valueOf(portNumber));
        m_serverXml.save();
        LOG.info(Logger.EVENT_SUCCESS, "file=" + m_serverXml.getFile().getAbsolutePath() + ", port=" + portNumber);
    }

    @Override
    public void setKeyStore(String path, String password) throws ConfigurationException
    {
        // Same order as setHttpsPort, so the connector exists before the key store path and
        // password are written.
        createConnector();
        checkCiphers();
        update();
        m_serverXml.setAttribute(XPATH_HTTPS_KEYSTORE, path);
        // Written whether or not the connector has a keystorePass yet, so Tomcat opens the key
        // store with its own password.
        m_serverXml.setAttribute(XPATH_HTTPS_PASSWORD, password);
        m_serverXml.save();
        LOG.info(Logger.EVENT_SUCCESS, "file=" + m_serverXml.getFile().getAbsolutePath() + ", keystore=" + path);
    }

    private void checkCiphers() throws ConfigurationException
    {
        boolean hasCiphers = false;
        try
        {
            // A missing attribute and an empty one are both treated as having no ciphers.
            hasCiphers = StringUtils.isNotEmpty(m_serverXml.getAttribute(XPATH_HTTPS_CIPHERS));
        }
        catch (ConfigurationException e)
        {
            hasCiphers = false;
        }

        if (!hasCiphers)
        {
            Element connectorElement = m_serverXml.getElementNode(XPATH_HTTPS_CONNECTOR);
            connectorElement.setAttribute(ATTR_CIPHERS, DEFAULT_CIPHERS);
            m_serverXml.save();
        }
    }

    private void createConnector() throws ConfigurationException
    {
        // Nothing is changed when a secure connector already exists.
        if (!m_serverXml.hasElement(XPATH_HTTPS_CONNECTOR))
        {
            // First tries to restore a commented-out connector containing secure="true" inside the
            // Catalina service.
            boolean present = m_serverXml.findAndUncomment(XPATH_CATALINA_SERVICE, "secure=\"true\"");

            Element connectorElement;
            if (present)
            {
                connectorElement = m_serverXml.getElementNode(XPATH_HTTPS_CONNECTOR);
            }
            else
            {
                // Only when no such commented connector is found is a fresh HTTPS connector
                // appended with TLS settings.
                connectorElement = m_serverXml.appendElement(XPATH_CATALINA_SERVICE, "Connector");
                connectorElement.setAttribute("secure", "true");
                connectorElement.setAttribute("SSLEnabled", "true");
                connectorElement.setAttribute("scheme", "https");
                connectorElement.setAttribute("clientAuth", "false");
                connectorElement.setAttribute("sslProtocol", "TLS");
                // A new connector starts with blank port, keystore and password, and the calling
                // setter fills in only its own value; a restored one keeps its values.
                connectorElement.setAttribute("port", "");
                connectorElement.setAttribute("keystoreFile", "");
                connectorElement.setAttribute("keystorePass", "");
            }

            // Set on both paths, so these values replace whatever a restored connector carried.
            connectorElement.setAttribute("maxThreads", "1500");
            connectorElement.setAttribute("protocol", "org.apache.coyote.http11.Http11Protocol");

            m_serverXml.save();
        }
    }

    private void update() throws ConfigurationException
    {
        // Does not save; both setters save after writing their own attribute.
        Element httpsConnector = m_serverXml.getElementNode(XPATH_HTTPS_CONNECTOR);
        httpsConnector.setAttribute("sslEnabledProtocols", "TLSv1.2,TLSv1.1");
        httpsConnector.setAttribute("keepAliveTimeout", "100000");
    }

    /**
     * Package-private access to the parsed DOM.
     */
    Document getDocument()
    {
        return m_serverXml.getDocument();
    }

    @Override
    public String getConfigFilePath()
    {
        return m_serverXml.getFile().getAbsolutePath();
    }

    @Override
    public WebserverType getType()
    {
        return WebserverType.TOMCAT;
    }

    private HttpsKeyStore getTomcatKeyStore(String file, String password)
    {
        // The key store is tied to the fully qualified name of the local host, and the file path
        // is used as written in server.xml.
        String localHostname = HostUtil.getLocalHostName();
        return new HttpsKeyStore(
                HostUtil.getFullyQualifiedHostName(localHostname), new File(file), password);
    }
}
