/*
 * Stand-in for the SOAP client classes of the identity federation service's attribute service,
 * which are not available here: the service, whose port the caller points at an endpoint.
 */
package com.branerix.ifs_ce.attributeservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

@WebServiceClient(name = "AttributeServiceNew", targetNamespace = "http://tempuri.org/")
public class AttributeServiceNew extends Service {

    public AttributeServiceNew(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "WSHttpBinding_IAttributeServiceNew")
    public IAttributeServiceNew getWSHttpBindingIAttributeServiceNew() {
        return getPort(new QName("http://tempuri.org/", "WSHttpBinding_IAttributeServiceNew"), IAttributeServiceNew.class);
    }
}
