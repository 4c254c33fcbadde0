/*
 * Stand-in for the SOAP client classes of the identity federation service's attribute service,
 * which are not available here: the operation the web UI calls.
 */
package com.branerix.ifs.attributeservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "IAttributeService", targetNamespace = "http://tempuri.org/")
@XmlSeeAlso(ObjectFactory.class)
public interface IAttributeService {

    /** The user that matches the example's common name, e-mail address or second identity. */
    @WebMethod(operationName = "GetUserByExample", action = "http://tempuri.org/IAttributeService/GetUserByExample")
    @WebResult(name = "GetUserByExampleResult", targetNamespace = "http://tempuri.org/")
    User getUserByExample(@WebParam(name = "example", targetNamespace = "http://tempuri.org/") User example)
            throws IAttributeServiceGetUserByExampleSoapExceptionFaultFaultMessage;
}
