/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{
    private static final QName SEND_NOTIFICATION_RESPONSE_MESSAGE =
            new QName("http://schemas.microsoft.com/exchange/services/2006/messages", "SendNotificationResponseMessage");

    public SendNotificationType createSendNotificationType()
    {
        return new SendNotificationType();
    }

    public SendNotificationResultType createSendNotificationResultType()
    {
        return new SendNotificationResultType();
    }

    @XmlElementDecl(namespace = "http://schemas.microsoft.com/exchange/services/2006/messages", name = "SendNotificationResponseMessage")
    public JAXBElement<SendNotificationResponseMessageType> createSendNotificationResponseMessage(SendNotificationResponseMessageType a_value)
    {
        return new JAXBElement<SendNotificationResponseMessageType>(SEND_NOTIFICATION_RESPONSE_MESSAGE, SendNotificationResponseMessageType.class, null, a_value);
    }
}
