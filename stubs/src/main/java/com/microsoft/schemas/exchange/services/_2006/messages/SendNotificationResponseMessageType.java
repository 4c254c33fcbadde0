/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.NotificationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendNotificationResponseMessageType", propOrder = {"notification"})
public class SendNotificationResponseMessageType extends ResponseMessageType
{
    @XmlElement(name = "Notification", required = true)
    protected NotificationType notification;

    public NotificationType getNotification()
    {
        return notification;
    }
}
