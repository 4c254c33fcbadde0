/*
 * Parses a log4j XML configuration into a DOM, lets the root logger's level and the File parameter
 * of the appender named file be read and changed in that DOM, and writes the document out to a
 * file. Changes stay in memory until write is called.
 */
package com.branerix.gwtui.server.log;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The log4j XML configuration of the server: the level of the root logger and the file of the
 * appender named "file".
 */
public class Log4jXmlDoc
{
    private static final String FILE_APPENDER = "file";
    private final Document m_document;

    public Log4jXmlDoc(InputStream a_in) throws ConfigurationException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes parsing fail, which surfaces as ConfigurationException, so no
            // external entity or DTD is read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            m_document = factory.newDocumentBuilder().parse(a_in);
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Cannot read the log configuration", e);
        }
    }

    public Document getDocument()
    {
        return m_document;
    }

    private Element getRootLevelElement()
    {
        // getElementsByTagName searches all descendants, so this uses the first root element
        // anywhere and the first priority inside it; the configuration must contain both.
        Element root = (Element) m_document.getDocumentElement().getElementsByTagName("root").item(0);
        return (Element) root.getElementsByTagName("priority").item(0);
    }

    public String getRootLevel()
    {
        return getRootLevelElement().getAttribute("value");
    }

    public void setRootLevel(String a_level)
    {
        getRootLevelElement().setAttribute("value", a_level);
    }

    private Element getFileParam()
    {
        NodeList appenders = m_document.getDocumentElement().getElementsByTagName("appender");
        // Takes the first param named File inside the first appender named file that has one;
        // names match case-sensitively.
        for (int i = 0; i < appenders.getLength(); i++)
        {
            Element appender = (Element) appenders.item(i);
            if (FILE_APPENDER.equals(appender.getAttribute("name")))
            {
                NodeList params = appender.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++)
                {
                    if ("File".equals(((Element) params.item(j)).getAttribute("name")))
                    {
                        return (Element) params.item(j);
                    }
                }
            }
        }
        // Reached when no such appender or parameter exists, so getLogFile and setLogFile fail the
        // same way.
        throw new IllegalStateException("The log configuration has no file appender");
    }

    /**
     * @return the path of the log file as configured, system properties not resolved
     */
    public String getLogFile()
    {
        return getFileParam().getAttribute("value");
    }

    public void setLogFile(String a_path)
    {
        getFileParam().setAttribute("value", a_path);
    }

    public void write(File a_file) throws ConfigurationException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Blank text nodes are removed first so the indenting transformer lays out the
            // document afresh rather than adding to the whitespace that was read in.
            XmlDoc.removeBlankText(m_document);
            // A StreamResult on a file writes over an existing file.
            transformer.transform(new DOMSource(m_document), new StreamResult(a_file));
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Cannot write " + a_file, e);
        }
    }
}
