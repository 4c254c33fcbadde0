/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.utils;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class InstallerXML
{
    private Document m_document;

    /**
     * Reads the XML file; the document is the one createXMLString writes.
     */
    public Document readDocument(String a_file) throws Exception
    {
        m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(a_file));
        return m_document;
    }

    /**
     * @param a_indent the indentation of nested elements
     */
    public String createXMLString(int a_indent, int a_lineWidth) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(a_indent));
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(m_document), new StreamResult(xml));
        return xml.toString();
    }

    public void writeXMLtoFile(String a_file, String a_xml) throws Exception
    {
        Files.write(new File(a_file).toPath(), a_xml.getBytes(StandardCharsets.UTF_8));
    }
}
