/*
 * Stand-in for the ERP connector library (com.branerix.erpln), which is not available here: DOM
 * helpers.
 */
package com.branerix.erpln.util;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlUtil
{
    private XmlUtil()
    {
    }

    public static Element createChildElement(Element a_parent, String a_name)
    {
        Element child = a_parent.getOwnerDocument().createElement(a_name);
        a_parent.appendChild(child);
        return child;
    }

    public static Element createChildElementWithText(Element a_parent, String a_name, String a_text)
    {
        Element child = createChildElement(a_parent, a_name);
        child.setTextContent(a_text);
        return child;
    }

    /**
     * @return the first child element, null for none or for a null node
     */
    public static Element getFirstChildElement(Node a_node)
    {
        if (a_node == null)
        {
            return null;
        }
        return nextElement(a_node.getFirstChild());
    }

    public static Element getNextSiblingElement(Node a_node)
    {
        return a_node == null ? null : nextElement(a_node.getNextSibling());
    }

    /**
     * @param a_caseSensitive whether the name must match in case too
     */
    public static Element getFirstChildElementNamed(Node a_node, String a_name, boolean a_caseSensitive)
    {
        for (Element child = getFirstChildElement(a_node); child != null; child = getNextSiblingElement(child))
        {
            if (a_caseSensitive ? child.getTagName().equals(a_name) : child.getTagName().equalsIgnoreCase(a_name))
            {
                return child;
            }
        }
        return null;
    }

    private static Element nextElement(Node a_node)
    {
        Node node = a_node;
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
        {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * @return the XML document indented, or the bytes as text when they are no XML
     */
    public static String getPrettyXml(byte[] a_xml)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(true);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(factory.newDocumentBuilder().parse(new ByteArrayInputStream(a_xml))), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e)
        {
            return new String(a_xml);
        }
    }
}
