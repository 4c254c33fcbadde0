/*
 * Stand-in for the SOAP client classes of the identity federation service's attribute service,
 * which are not available here: the fault of GetUserByExample.
 */
package com.branerix.ifs_ce.attributeservice;

public class IAttributeServiceNewGetUserByExampleSoapExceptionFaultFaultMessage extends Exception {

    private static final long serialVersionUID = 1L;

    public IAttributeServiceNewGetUserByExampleSoapExceptionFaultFaultMessage(String message) {
        super(message);
    }
}
