/*
 * Locates sp.xml in a configuration directory and reads the entityID attribute of its
 * EntityDescriptor element, giving an empty string when XmlDoc reports a ConfigurationException.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.File;

/**
 * Reads values from the SP metadata, sp.xml of the IFS configuration directory.
 */
public class IfsSpFile
{
    private final File m_file;

    public IfsSpFile(File a_configurationDir)
    {
        m_file = new File(a_configurationDir, "sp.xml");
    }

    public File getFile()
    {
        return m_file;
    }

    public String getEntityId()
    {
        String entityId = "";
        try
        {
            // The file is parsed again on every call, so changes to sp.xml are seen without making
            // a new instance.
            entityId = XmlDoc.parseFrom(m_file).getAttribute("/EntityDescriptor/@entityID");
        }
        catch (ConfigurationException e) {}

        return entityId;
    }
}
