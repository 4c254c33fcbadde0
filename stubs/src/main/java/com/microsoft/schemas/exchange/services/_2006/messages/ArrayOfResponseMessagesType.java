/*
 * Stand-in for the generated classes of the Exchange Web Services schema, which are not available
 * here: the members that the push notification endpoint uses, with their JAXB mapping.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfResponseMessagesType")
public class ArrayOfResponseMessagesType
{
    /**
     * Only SendNotificationResponseMessage is mapped here, while the generated Exchange Web
     * Services class maps every response message element of the schema in this list.
     */
    @XmlElementRefs({@XmlElementRef(name = "SendNotificationResponseMessage",
            namespace = "http://schemas.microsoft.com/exchange/services/2006/messages", type = JAXBElement.class)})
    protected List<JAXBElement<? extends ResponseMessageType>> createItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage;

    public List<JAXBElement<? extends ResponseMessageType>> getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage()
    {
        if (createItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage == null)
        {
            createItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        }
        return createItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage;
    }
}
