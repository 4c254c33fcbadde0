/*
 * Stand-in for the SOAP client classes of the identity federation service's configuration
 * service, which are not available here: the operations the web UI calls.
 */
package org.tempuri;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "IConfigurationService", targetNamespace = "http://tempuri.org/")
public interface IConfigurationService {

    @WebMethod(operationName = "GetVersion", action = "http://tempuri.org/IConfigurationService/GetVersion")
    @WebResult(name = "GetVersionResult", targetNamespace = "http://tempuri.org/")
    String getVersion() throws IConfigurationServiceGetVersionSoapExceptionFaultFaultMessage;

    /** Registers a relying party and answers its identifier. */
    @WebMethod(operationName = "RegisterRelyingParty", action = "http://tempuri.org/IConfigurationService/RegisterRelyingParty")
    @WebResult(name = "RegisterRelyingPartyResult", targetNamespace = "http://tempuri.org/")
    String registerRelyingParty(@WebParam(name = "name", targetNamespace = "http://tempuri.org/") String name,
            @WebParam(name = "description", targetNamespace = "http://tempuri.org/") String description,
            @WebParam(name = "applicationUrl", targetNamespace = "http://tempuri.org/") String applicationUrl);

    /** The SAML metadata of the identity provider. */
    @WebMethod(operationName = "GetIdpMetadata", action = "http://tempuri.org/IConfigurationService/GetIdpMetadata")
    @WebResult(name = "GetIdpMetadataResult", targetNamespace = "http://tempuri.org/")
    String getIdpMetadata();
}
