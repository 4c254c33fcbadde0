/*
 * Stand-in for the SOAP client classes of the identity federation service's attribute service,
 * which are not available here: the elements of a user.
 */
package com.branerix.ifs_ce.attributeservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final String NS = "http://schemas.datacontract.org/2004/07/IFS.AttributeServiceNew";

    @XmlElementDecl(namespace = NS, name = "CommonName", scope = User.class)
    public JAXBElement<String> createUserCommonName(String value) {
        return new JAXBElement<String>(new QName(NS, "CommonName"), String.class, User.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "EmailAddress", scope = User.class)
    public JAXBElement<String> createUserEmailAddress(String value) {
        return new JAXBElement<String>(new QName(NS, "EmailAddress"), String.class, User.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Identity2", scope = User.class)
    public JAXBElement<String> createUserIdentity2(String value) {
        return new JAXBElement<String>(new QName(NS, "Identity2"), String.class, User.class, value);
    }
}
