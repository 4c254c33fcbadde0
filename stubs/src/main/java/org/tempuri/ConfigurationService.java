/*
 * Stand-in for the SOAP client classes of the identity federation service's configuration
 * service, which are not available here: the service, read from the WSDL the server publishes.
 */
package org.tempuri;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ConfigurationService", targetNamespace = "http://tempuri.org/")
public class ConfigurationService extends Service {

    public ConfigurationService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "WSHttpBinding_IConfigurationService")
    public IConfigurationService getWSHttpBindingIConfigurationService(WebServiceFeature... features) {
        return getPort(new QName("http://tempuri.org/", "WSHttpBinding_IConfigurationService"),
                IConfigurationService.class, features);
    }
}
