/*
 * Stand-in for the SOAP client classes of the identity federation service's attribute service,
 * which are not available here: the service, whose port the caller points at an endpoint.
 */
package com.branerix.ifs.attributeservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

@WebServiceClient(name = "AttributeService", targetNamespace = "http://tempuri.org/")
public class AttributeService extends Service {

    public AttributeService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "BasicHttpBinding_IAttributeService")
    public IAttributeService getBasicHttpBindingIAttributeService() {
        return getPort(new QName("http://tempuri.org/", "BasicHttpBinding_IAttributeService"), IAttributeService.class);
    }
}
