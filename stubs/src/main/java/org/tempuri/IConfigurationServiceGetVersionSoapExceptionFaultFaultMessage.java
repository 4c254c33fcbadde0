/*
 * Stand-in for the SOAP client classes of the identity federation service's configuration
 * service, which are not available here: the fault of GetVersion.
 */
package org.tempuri;

public class IConfigurationServiceGetVersionSoapExceptionFaultFaultMessage extends Exception {

    private static final long serialVersionUID = 1L;

    public IConfigurationServiceGetVersionSoapExceptionFaultFaultMessage(String message) {
        super(message);
    }
}
