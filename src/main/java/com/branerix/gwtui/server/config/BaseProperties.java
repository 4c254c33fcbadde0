package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;
import org.w3c.dom.Document;

/**
 * Settings kept in an XML file, addressed by XPath keys such as <code>general/trace</code>.
 */
public class BaseProperties
{
    private final File m_file;
    private final XMLConfiguration m_config;

    /**
     * Loads the file, or starts an empty document with the given root element when the file
     * doesn't exist yet; it is written by {@link #save()}.
     */
    public BaseProperties(File a_file, String a_rootElement) throws ConfigurationException
    {
        m_file = a_file;
        m_config = new XMLConfiguration()
        {
            @Override
            protected Document createDocument() throws org.apache.commons.configuration.ConfigurationException
            {
                Document document = super.createDocument();
                XmlDoc.removeBlankText(document);
                return document;
            }
        };
        m_config.setRootElementName(a_rootElement);
        m_config.setDelimiterParsingDisabled(true);
        m_config.setExpressionEngine(new XPathExpressionEngine());
        if (a_file.exists())
        {
            try
            {
                m_config.load(a_file);
            }
            catch (org.apache.commons.configuration.ConfigurationException e)
            {
                throw new ConfigurationException("Cannot read " + a_file, e);
            }
        }
    }

    public HierarchicalConfiguration getConfig()
    {
        return m_config;
    }

    public File getFile()
    {
        return m_file;
    }

    /**
     * Writes the settings to the file, creating its folder when needed.
     */
    public void save() throws ConfigurationException
    {
        File parent = m_file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new ConfigurationException("Cannot create " + parent);
        }
        try
        {
            m_config.save(m_file);
        }
        catch (org.apache.commons.configuration.ConfigurationException e)
        {
            throw new ConfigurationException("Cannot write " + m_file, e);
        }
    }
}
