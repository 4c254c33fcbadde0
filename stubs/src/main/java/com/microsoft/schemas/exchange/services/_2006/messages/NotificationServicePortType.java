/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.SubscriptionStatusType;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/** The endpoint interface that Exchange calls with push notifications. */
@WebService(name = "NotificationServicePortType", targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages")
@XmlSeeAlso(ObjectFactory.class)
public interface NotificationServicePortType
{
    @WebMethod(operationName = "SendNotification", action = "http://schemas.microsoft.com/exchange/services/2006/messages/SendNotification")
    @WebResult(name = "SubscriptionStatus", targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages")
    @RequestWrapper(localName = "SendNotification", targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages",
            className = "com.microsoft.schemas.exchange.services._2006.messages.SendNotificationType")
    @ResponseWrapper(localName = "SendNotificationResult", targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages",
            className = "com.microsoft.schemas.exchange.services._2006.messages.SendNotificationResultType")
    SubscriptionStatusType sendNotification(
            @WebParam(name = "ResponseMessages", targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages")
            ArrayOfResponseMessagesType a_responseMessages);
}
