package com.branerix.pim.synchronizer.msexchange;

import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.types.SubscriptionStatusType;

/**
 * Handles the push notifications of an Exchange subscription.
 */
public interface INotificationService
{
    /**
     * @return UNSUBSCRIBE to end the subscription, else OK
     */
    SubscriptionStatusType sendNotification(ArrayOfResponseMessagesType a_responseMessages);
}
