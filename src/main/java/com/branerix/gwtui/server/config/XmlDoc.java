package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML file read into a DOM (namespace-unaware), read and changed through XPath expressions.
 */
public class XmlDoc
{
    private final File m_file;
    private final Document m_document;
    private XmlDocSaveHandler m_saveHandler;

    private XmlDoc(File a_file, Document a_document)
    {
        m_file = a_file;
        m_document = a_document;
    }

    private static DocumentBuilder newBuilder() throws ConfigurationException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder();
        }
        catch (Exception e)
        {
            throw new ConfigurationException("No XML parser", e);
        }
    }

    public static XmlDoc parseFrom(File a_file) throws ConfigurationException
    {
        try
        {
            return new XmlDoc(a_file, newBuilder().parse(a_file));
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Cannot parse " + a_file, e);
        }
    }

    /**
     * An empty document that {@link #save()} writes to the file.
     */
    public static XmlDoc createNew(File a_file) throws ConfigurationException
    {
        return new XmlDoc(a_file, newBuilder().newDocument());
    }

    public Element createRootElement(String a_name)
    {
        Element root = m_document.createElement(a_name);
        m_document.appendChild(root);
        return root;
    }

    public Document getDocument()
    {
        return m_document;
    }

    public Element getDocumentElement()
    {
        return m_document.getDocumentElement();
    }

    public File getFile()
    {
        return m_file;
    }

    public void setSaveHandler(XmlDocSaveHandler a_saveHandler)
    {
        m_saveHandler = a_saveHandler;
    }

    private Node getNode(String a_xpath) throws ConfigurationException
    {
        try
        {
            return (Node) XPathFactory.newInstance().newXPath().evaluate(a_xpath, m_document, XPathConstants.NODE);
        }
        catch (XPathExpressionException e)
        {
            throw new ConfigurationException("Invalid path " + a_xpath, e);
        }
    }

    private Node getExistingNode(String a_xpath) throws ConfigurationException
    {
        Node node = getNode(a_xpath);
        if (node == null)
        {
            throw new ConfigurationException("Not found: " + a_xpath);
        }
        return node;
    }

    /**
     * @return the text of the attribute the path selects
     * @throws ConfigurationException when the path selects nothing
     */
    public String getAttribute(String a_xpath) throws ConfigurationException
    {
        return getExistingNode(a_xpath).getNodeValue();
    }

    /**
     * @return the text of the attribute the path selects, or the default when it selects nothing
     */
    public String getAttribute(String a_xpath, String a_default) throws ConfigurationException
    {
        Node node = getNode(a_xpath);
        return node == null ? a_default : node.getNodeValue();
    }

    /**
     * Sets the attribute the path selects; an attribute that is missing is added to the element
     * the rest of the path selects.
     */
    public void setAttribute(String a_xpath, String a_value) throws ConfigurationException
    {
        Node node = getNode(a_xpath);
        if (node == null)
        {
            int at = a_xpath.lastIndexOf("/@");
            if (at < 0)
            {
                throw new ConfigurationException("Not an attribute path: " + a_xpath);
            }
            ((Element) getExistingNode(a_xpath.substring(0, at))).setAttribute(a_xpath.substring(at + 2), a_value);
        }
        else
        {
            node.setNodeValue(a_value);
        }
    }

    public boolean hasElement(String a_xpath) throws ConfigurationException
    {
        return getNode(a_xpath) instanceof Element;
    }

    /**
     * @return the text of the element the path selects
     */
    public String getElement(String a_xpath) throws ConfigurationException
    {
        return getExistingNode(a_xpath).getTextContent();
    }

    /**
     * @return the element the path selects, null when there is none
     */
    public Element getElementNode(String a_xpath) throws ConfigurationException
    {
        Node node = getNode(a_xpath);
        return node instanceof Element ? (Element) node : null;
    }

    public void setElement(String a_xpath, String a_value) throws ConfigurationException
    {
        getExistingNode(a_xpath).setTextContent(a_value);
    }

    public Element appendElement(Element a_parent, String a_name)
    {
        Element element = m_document.createElement(a_name);
        a_parent.appendChild(element);
        return element;
    }

    public Element appendElement(String a_parentXpath, String a_name) throws ConfigurationException
    {
        return appendElement((Element) getExistingNode(a_parentXpath), a_name);
    }

    /**
     * Looks among the comments inside the element the path selects for one that holds the text,
     * and puts the XML of that comment in its place.
     * @return true when such a comment was found
     */
    public boolean findAndUncomment(String a_parentXpath, String a_text) throws ConfigurationException
    {
        Node parent = getExistingNode(a_parentXpath);
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child instanceof Comment && ((Comment) child).getData().contains(a_text))
            {
                String xml = "<uncommented>" + ((Comment) child).getData() + "</uncommented>";
                Document fragment;
                try
                {
                    fragment = newBuilder().parse(new InputSource(new StringReader(xml)));
                }
                catch (Exception e)
                {
                    continue;
                }
                NodeList nodes = fragment.getDocumentElement().getChildNodes();
                for (int j = 0; j < nodes.getLength(); j++)
                {
                    parent.insertBefore(m_document.importNode(nodes.item(j), true), child);
                }
                parent.removeChild(child);
                return true;
            }
        }
        return false;
    }

    public void save() throws ConfigurationException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (m_saveHandler != null)
            {
                m_saveHandler.setOutputProperties(transformer);
            }
            removeBlankText(m_document);
            transformer.transform(new DOMSource(m_document), new StreamResult(m_file));
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Cannot write " + m_file, e);
        }
    }

    /**
     * Removes the blank text between elements, which an indenting transformer would indent once
     * more with every save, so that a file saved twice with the same values comes out the same.
     */
    public static void removeBlankText(Node a_node)
    {
        boolean hasElements = false;
        for (Node child = a_node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            hasElements |= child.getNodeType() == Node.ELEMENT_NODE;
        }
        for (Node child = a_node.getFirstChild(), next; child != null; child = next)
        {
            next = child.getNextSibling();
            if (hasElements && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
            {
                a_node.removeChild(child);
            }
            else
            {
                removeBlankText(child);
            }
        }
    }
}
