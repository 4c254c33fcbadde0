package com.branerix.gwtui.server.ifs;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.soap.AddressingFeature;

import org.tempuri.ConfigurationService;
import org.tempuri.IConfigurationService;
import org.tempuri.IConfigurationServiceGetVersionSoapExceptionFaultFaultMessage;

public abstract class ConfigurationServiceProvider {
    private String m_serviceUrl;

    /**
     * Versioninfo is checked. If version is not OK a WebserviceException is
     * thrown.
     * 
     * @param a_serviceUrl
     *            - the service url, "?wsdl" is appended to locate the WSDL
     * @throws WebserviceException
     */
    public ConfigurationServiceProvider(String a_serviceUrl)
            throws WebserviceException {

        m_serviceUrl = a_serviceUrl;

        checkVersion();
    }

    /**
     * Checks Version of service.
     * 
     * @throws WebserviceException
     *             - if could not determine or version is not in correct range.
     */
    private void checkVersion() throws WebserviceException {
        try {
            String version = getService().getVersion();
            String[] versionParts = version.split("\\.");
            if (versionParts.length > 1) {
                String majorVersion = versionParts[0];
                String minorVersion = versionParts[1];
                if (Integer.parseInt(majorVersion) != getMajorVersion()
                        || Integer.parseInt(minorVersion) < getMinimalMinorVersion()) {
                    throw new WebserviceException(
                            "Could not handle version. Version returned by webservice "
                                    + version + ". Minimal version is "
                                    + getMajorVersion() + "."
                                    + getMinimalMinorVersion() + ".");
                }
            } else {
                throw new WebserviceException(
                        "Could not handle version. Version returned by webservice "
                                + version);
            }
        } catch (IConfigurationServiceGetVersionSoapExceptionFaultFaultMessage e) {
            throw new WebserviceException(
                    "Could not determine webservice version.", e);
        } catch (WebserviceException e) {
            throw e;
        } catch (Throwable t) {
            throw new WebserviceException(m_serviceUrl, t);
        }
    }

    protected IConfigurationService getService() throws WebserviceException {
        return getService(m_serviceUrl);
    }

    protected IConfigurationService getService(String urlString)
            throws WebserviceException {
        final QName serviceQName = new QName("http://tempuri.org/",
                "ConfigurationService");
        try {
            URL url = new URL(urlString + "?wsdl");
            ConfigurationService configWebService = new ConfigurationService(
                    url, serviceQName);
            IConfigurationService service = configWebService
                    .getWSHttpBindingIConfigurationService(new WebServiceFeature[] {
                            new AddressingFeature(true, true) });
            return service;
        } catch (MalformedURLException e) {
            throw new WebserviceException(
                    "Could not find WSDL file on IFS Server.", e);
        }
    }

    /**
     * Returns the major version the service must report.
     *
     * @return the major version
     */
    public abstract int getMajorVersion();

    /**
     * Returns the minimal minor version (if you generate proxy code
     * for version 1.5 and use old code that should still work on version 1.3,
     * then minimal version here should be 3).
     *
     * @return the minimal minor version
     */
    public abstract int getMinimalMinorVersion();
}
