/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SubscriptionStatusType")
@XmlEnum
public enum SubscriptionStatusType
{
    @XmlEnumValue("OK")
    OK,
    @XmlEnumValue("Unsubscribe")
    UNSUBSCRIBE
}
