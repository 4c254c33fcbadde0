/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.SubscriptionStatusType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** The response wrapper of SendNotification. */
@XmlRootElement(name = "SendNotificationResult")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"subscriptionStatus"})
public class SendNotificationResultType
{
    @XmlElement(name = "SubscriptionStatus", required = true)
    protected SubscriptionStatusType subscriptionStatus;

    public SubscriptionStatusType getSubscriptionStatus()
    {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(SubscriptionStatusType a_subscriptionStatus)
    {
        subscriptionStatus = a_subscriptionStatus;
    }
}
