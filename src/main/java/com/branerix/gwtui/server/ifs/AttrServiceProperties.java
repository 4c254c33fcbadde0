/*
 * Reads attribute service settings from a properties file into fields that the getters return.
 * load must be called before the getters, which return null until then. Any key missing from the
 * file reads as an empty string. No keystore password is kept.
 */
package com.branerix.gwtui.server.ifs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class AttrServiceProperties implements HasAttrServiceConfig {
    private static final String PROP_ENDPOINT         = "ifs.attributeservice.url";
    private static final String PROP_WSDL             = "ifs.attributeservice.wsdl.url";
    private static final String PROP_CLIENT_KEYSTORE  = "ifs.attributeservice.client.certificate.base64";
    private static final String PROP_SERVER_CERTIFICATE = "ifs.attributeservice.service.certificate.chain.base64";

    private String m_endpoint;
    private String m_wsdl;
    private String m_clientKeystore;
    private String m_serverCertificate;

    @Override
    public String getEndpoint() {
        return m_endpoint;
    }

    @Override
    public String getWsdl() {
        return m_wsdl;
    }

    @Override
    public String getClientKeystore() {
        return m_clientKeystore;
    }

    @Override
    public String getClientKeystorePassword() {
        // Always throws, since no password is read from the file.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getServerCertificate() {
        return m_serverCertificate;
    }

    /**
     * Each call reloads every field; if opening or parsing fails, IOException propagates and the
     * fields keep their earlier values.
     */
    public void load(File propertiesFile) throws IOException {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(propertiesFile);
            properties.load(inputStream);
            // A missing value reads as "", as the stored settings do.
            m_endpoint = properties.getProperty(PROP_ENDPOINT, "");
            m_wsdl = properties.getProperty(PROP_WSDL, "");
            m_clientKeystore = properties.getProperty(PROP_CLIENT_KEYSTORE, "");
            m_serverCertificate = properties.getProperty(
                    PROP_SERVER_CERTIFICATE, "");
        } finally {
            // Closes the stream on both success and failure; closeQuietly also copes with the null
            // stream left when opening failed, and ignores close errors.
            IOUtils.closeQuietly(inputStream);
        }
    }
}
