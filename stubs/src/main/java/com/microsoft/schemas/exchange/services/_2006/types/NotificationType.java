/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationType", propOrder = {"subscriptionId"})
public class NotificationType
{
    @XmlElement(name = "SubscriptionId", required = true)
    protected String subscriptionId;

    public String getSubscriptionId()
    {
        return subscriptionId;
    }
}
