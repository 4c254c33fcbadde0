/*
 * Receives Exchange push-notification calls as a SOAP web-service endpoint, splits the batch of
 * response messages by subscription ID, and hands each group to the INotificationService that
 * NotificationRegistry holds for that ID. The endpoint implements the same interface it delegates
 * to, so each handler gets the same message shape, limited to one subscription. The handlers'
 * statuses are merged into the single status returned to Exchange.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import com.branerix.pim.synchronizer.msexchange.INotificationService;
import com.branerix.pim.synchronizer.msexchange.NotificationRegistry;
import com.microsoft.schemas.exchange.services._2006.types.NotificationType;
import com.microsoft.schemas.exchange.services._2006.types.SubscriptionStatusType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;

import org.apache.log4j.Logger;

@WebService(endpointInterface = "com.microsoft.schemas.exchange.services._2006.messages.NotificationServicePortType",
        targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages",
        serviceName = "ExchangeNotificationService",
        portName = "ExchangeNotificationServicePort",
        wsdlLocation = "WEB-INF/wsdl/ExchangeNotificationService.wsdl")
public class NotificationPortImpl implements INotificationService {

    private final static Logger LOGGER = Logger.getLogger(NotificationPortImpl.class);

    @Override
    public SubscriptionStatusType sendNotification(ArrayOfResponseMessagesType responseMessages) {
        // A HashMap gives no set order between subscriptions when dispatching, but each group
        // keeps its messages in their arrival order.
        Map<String, ArrayOfResponseMessagesType> messagesMap = new HashMap<String, ArrayOfResponseMessagesType>();

        // Group the incoming notifications by subscription ID
        List<JAXBElement<? extends ResponseMessageType>> responseMessage = responseMessages.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage();
        for (JAXBElement<? extends ResponseMessageType> element : responseMessage) {
            ResponseMessageType responseMessageType = element.getValue();
            // Every element must be a SendNotificationResponseMessageType; any other message type
            // ends the call with a ClassCastException before any dispatch.
            SendNotificationResponseMessageType notificationMessage = (SendNotificationResponseMessageType) responseMessageType;
            NotificationType notification = notificationMessage.getNotification();
            String subscriptionId = notification.getSubscriptionId();
            LOGGER.debug("Exchange notification received for subscription ID " + subscriptionId);
            ArrayOfResponseMessagesType arrayOfResponseMessagesType = messagesMap.get(subscriptionId);
            if (arrayOfResponseMessagesType == null) {
                arrayOfResponseMessagesType = new ArrayOfResponseMessagesType();
                messagesMap.put(subscriptionId, arrayOfResponseMessagesType);
            }
            // The original JAXBElement wrapper is added as is, so handlers see the same elements
            // that arrived.
            arrayOfResponseMessagesType.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(element);
        }

        // Dispatch each group to its registered service; a single unsubscribe makes the overall result unsubscribe
        SubscriptionStatusType collectiveStatusType = SubscriptionStatusType.OK;
        for (Map.Entry<String, ArrayOfResponseMessagesType> messagesEntry : messagesMap.entrySet()) {
            String subscriptionId = messagesEntry.getKey();
            INotificationService service = NotificationRegistry.getService(subscriptionId);
            // An unregistered ID aborts the whole call, and groups already dispatched by then stay
            // delivered; with HashMap order, which groups those are is not fixed.
            if (service == null) {
                IllegalStateException e = new IllegalStateException("No notification service found for subcription id " + subscriptionId);
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
            SubscriptionStatusType subscriptionStatusType = service.sendNotification(messagesEntry.getValue());
            // Once UNSUBSCRIBE is seen it is never reset: statuses OK, UNSUBSCRIBE, OK give
            // UNSUBSCRIBE, and an empty batch gives OK.
            if (subscriptionStatusType == SubscriptionStatusType.UNSUBSCRIBE) {
                collectiveStatusType = SubscriptionStatusType.UNSUBSCRIBE;
            }
        }

        LOGGER.debug("Exchange notification handled, returning " + collectiveStatusType);

        return collectiveStatusType;
    }

}
