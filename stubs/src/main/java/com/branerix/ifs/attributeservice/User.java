/*
 * Stand-in for the SOAP client classes of the identity federation service's attribute service,
 * which are not available here: a user, as example and as answer.
 */
package com.branerix.ifs.attributeservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User", namespace = "http://schemas.datacontract.org/2004/07/IFS.AttributeService", propOrder = {"commonName", "emailAddress", "identity2"})
public class User {

    @XmlElementRef(name = "CommonName", namespace = "http://schemas.datacontract.org/2004/07/IFS.AttributeService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> commonName;
    @XmlElementRef(name = "EmailAddress", namespace = "http://schemas.datacontract.org/2004/07/IFS.AttributeService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> emailAddress;
    @XmlElementRef(name = "Identity2", namespace = "http://schemas.datacontract.org/2004/07/IFS.AttributeService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> identity2;

    public JAXBElement<String> getCommonName() {
        return commonName;
    }

    public void setCommonName(JAXBElement<String> value) {
        commonName = value;
    }

    public JAXBElement<String> getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(JAXBElement<String> value) {
        emailAddress = value;
    }

    public JAXBElement<String> getIdentity2() {
        return identity2;
    }

    public void setIdentity2(JAXBElement<String> value) {
        identity2 = value;
    }
}
