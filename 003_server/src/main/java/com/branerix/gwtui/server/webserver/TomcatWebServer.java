package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;
import com.branerix.gwtui.server.config.XmlDocSaveHandler;
import com.branerix.gwtui.server.util.HostUtil;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TomcatWebServer extends WebServer {

    //file attributes
    private static final String ATTR_PORT = "port";
    private static final String ATTR_KEYSTORE = "keystoreFile";
    private static final String ATTR_PASSWORD = "keystorePass";

    private static final String XPATH_CATALINA_SERVICE = "Server/Service[@name=\"Catalina\"]";
    private static final String XPATH_HTTPS_CONNECTOR =
            XPATH_CATALINA_SERVICE + "/Connector[@secure=\"true\"]";
    private static final String XPATH_HTTPS_PORT = XPATH_HTTPS_CONNECTOR + "/@" + ATTR_PORT;
    private static final String XPATH_HTTPS_KEYSTORE = XPATH_HTTPS_CONNECTOR + "/@" + ATTR_KEYSTORE;
    private static final String XPATH_HTTPS_PASSWORD = XPATH_HTTPS_CONNECTOR + "/@" + ATTR_PASSWORD;

    private static final String XPATH_HTTP_PORT="Server/Service[@name=\"Catalina\"]/Connector[count(@scheme)=0]/@port[1]";

    private static final Logger LOG = ESAPI.getLogger(TomcatWebServer.class);

    private XmlDoc m_serverXml;

    TomcatWebServer() throws ConfigurationException  {
        this(new File(System.getProperty("catalina.home"), "conf/server.xml"));
    }

    TomcatWebServer(File configFile) throws ConfigurationException {

        if (configFile.exists()) {
            m_serverXml = XmlDoc.parseFrom(configFile);
            m_serverXml.setSaveHandler(new XmlDocSaveHandler() {
                @Override
                public void setOutputProperties(Transformer transformerFactory) {
                    transformerFactory.setOutputProperty(OutputKeys.INDENT, "yes");
                    transformerFactory.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                }
            });
        } else {
            throw new IllegalStateException("Tomcat home path does not exist!");
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isHttpsSupported() {
        return true;
    }

    @Override
    public HttpsKeyStore getKeyStore() {
        HttpsKeyStore keystore = null;
        try {
            String file =
                    m_serverXml.getAttribute(TomcatWebServer.XPATH_HTTPS_KEYSTORE);
            String password =
                    m_serverXml.getAttribute(TomcatWebServer.XPATH_HTTPS_PASSWORD);

            keystore = getTomcatKeyStore(file, password);

        } catch (ConfigurationException e) {
            LOG.error(Logger.EVENT_FAILURE,  
                    "file=" + m_serverXml.getFile().getAbsolutePath()
                    + ": " + "HTTPS connector not found or key store or password attributes not defined");
        }
        return keystore;
    }


    @Override
    public String getKeyStoreFilePath() {
        String keyStorePath = "";
        try
        {
        	keyStorePath = m_serverXml.getAttribute(TomcatWebServer.XPATH_HTTPS_KEYSTORE);
        }
        catch (ConfigurationException e)
        {
        	LOG.error(Logger.EVENT_FAILURE,  
                    "file=" + m_serverXml.getFile().getAbsolutePath()
                    + ": " + "Tomcat HTTPS connector not found or key store or password attributes not defined");
        }
        return keyStorePath;
    }

    @Override
    public int getHttpsPort() {
        int httpsPort = -1;
        try {
            httpsPort = Integer.parseInt(
                    m_serverXml.getAttribute(TomcatWebServer.XPATH_HTTPS_PORT));
        } catch (ConfigurationException e) {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath() + ": " + "HTTPS connector not found or port attribute not defined");
        } catch (NumberFormatException e) {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath() + ": " + "port attribute has illegal value");
        }
        return httpsPort;
    }

    @Override
    public int getHttpPort() {
        int httpPort = -1;
        try {
            httpPort = Integer.parseInt(
                    m_serverXml.getAttribute(TomcatWebServer.XPATH_HTTP_PORT));
        } catch (ConfigurationException e) {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath() + ": " + "HTTP connector not found or port attribute not defined");
        } catch (NumberFormatException e) {
            LOG.error(Logger.EVENT_FAILURE, "file=" + m_serverXml.getFile().getAbsolutePath() + ": " + "port attribute has illegal value");
        }
        return httpPort;
    }


    @Override
    public void setHttpsPort(int portNumber) throws ConfigurationException {
        createConnector();

        m_serverXml.setAttribute(TomcatWebServer.XPATH_HTTPS_PORT, String.valueOf(portNumber));
        m_serverXml.save();

        LOG.info(Logger.EVENT_SUCCESS, "file=" + m_serverXml.getFile().getAbsolutePath() + ", port=" + portNumber);
    }

    @Override
    public void setKeyStore(String path, String password) throws ConfigurationException {
        createConnector();

        m_serverXml.setAttribute(TomcatWebServer.XPATH_HTTPS_KEYSTORE, path);
        m_serverXml.setAttribute(TomcatWebServer.XPATH_HTTPS_PASSWORD, password);
        m_serverXml.save();

        LOG.info(Logger.EVENT_SUCCESS, "file=" + m_serverXml.getFile().getAbsolutePath() + ", keystore=" + path);
    }

    private void createConnector() throws ConfigurationException {
        if (!m_serverXml.hasElement(TomcatWebServer.XPATH_HTTPS_CONNECTOR)) {
            boolean present = m_serverXml.findAndUncomment(TomcatWebServer.XPATH_CATALINA_SERVICE, "secure=\"true\"");

            Element connectorElement;
            if (present) {
                connectorElement = m_serverXml.getElementNode(TomcatWebServer.XPATH_HTTPS_CONNECTOR);
            } else {
                connectorElement =  m_serverXml.appendElement(TomcatWebServer.XPATH_CATALINA_SERVICE, "Connector");
                connectorElement.setAttribute("secure", "true");
                connectorElement.setAttribute("SSLEnabled", "true");
                connectorElement.setAttribute("scheme", "https");
                connectorElement.setAttribute("clientAuth", "false");
                connectorElement.setAttribute("sslProtocol", "TLS");
            }
            connectorElement.setAttribute("sslEnabledProtocols", "TLSv1.2,TLSv1.1,TLSv1");
            connectorElement.setAttribute("maxThreads", "1500");
            connectorElement.setAttribute("protocol", "org.apache.coyote.http11.Http11Protocol");
            connectorElement.setAttribute(TomcatWebServer.ATTR_PORT, "");
            connectorElement.setAttribute(TomcatWebServer.ATTR_KEYSTORE, "");
            connectorElement.setAttribute(TomcatWebServer.ATTR_PASSWORD, "");
            m_serverXml.save();
        }
    }

    Document getDocument() {
        return m_serverXml.getDocument();
    }


    @Override
    public String getConfigFilePath() {
        return m_serverXml.getFile().getAbsolutePath();
    }

    @Override
    public WebserverType getType() {
        return WebserverType.TOMCAT;
    }

    private HttpsKeyStore getTomcatKeyStore(String file, String password) {
        String localHostname = HostUtil.getLocalHostName();
        return new HttpsKeyStore(HostUtil.getFullyQualifiedHostName(localHostname), new File(file), password);
    }
}
