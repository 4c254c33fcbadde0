/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://schemas.microsoft.com/exchange/services/2006/messages",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.microsoft.schemas.exchange.services._2006.messages;
