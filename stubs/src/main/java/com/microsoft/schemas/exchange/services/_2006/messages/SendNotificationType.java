/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** The request wrapper of SendNotification. */
@XmlRootElement(name = "SendNotification")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"responseMessages"})
public class SendNotificationType
{
    @XmlElement(name = "ResponseMessages", required = true)
    protected ArrayOfResponseMessagesType responseMessages;

    public ArrayOfResponseMessagesType getResponseMessages()
    {
        return responseMessages;
    }

    public void setResponseMessages(ArrayOfResponseMessagesType a_responseMessages)
    {
        responseMessages = a_responseMessages;
    }
}
