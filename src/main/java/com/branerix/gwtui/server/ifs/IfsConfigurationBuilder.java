/*
 * Generates the federation configuration files in one directory from an IfsContext. build first
 * writes the identity provider metadata to idp.xml and reads its entityID back, then handles the
 * other XML and properties files the same way: copy a template from the classpath if the file is
 * absent, patch chosen attributes, elements or properties, and save. The two factories differ only
 * in the template subdirectory, so CE and on-prem installs start from different templates but are
 * patched identically. The idp.xml write must come before any step that needs the IdP entityID.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;

public final class IfsConfigurationBuilder
{
    private static final String FILE_IDP = "idp.xml";

    private static final String FILE_IDP_EXTENDED = "idp-extended.xml";

    private static final String FILE_SP = "sp.xml";

    private static final String FILE_SP_EXTENDED = "sp-extended.xml";

    private static final String FILE_FEDLET_COT = "fedlet.cot";

    private static final String FILE_FEDERATION_CONFIG = "FederationConfig.properties";

    private static final String FILE_KEYPASS = ".keypass";

    private static final String FILE_STOREPASS = ".storepass";

    /**
     * Target directory. It is created on demand by build, and every file is resolved inside it.
     */
    private final File m_configurationDir;

    private final PrintWriter m_report;

    /**
     * Resource prefix prepended to a file name when looking up a template. Because it does not
     * start with "/", Class.getResource resolves it relative to this class's package.
     */
    private final String m_subdir;

    public static IfsConfigurationBuilder getInstanceForCE(
        File a_configurationDir, PrintWriter a_report)
    {
        IfsConfigurationBuilder instance =
            new IfsConfigurationBuilder(a_configurationDir, a_report, "./ce/");

        return instance;
    }

    public static IfsConfigurationBuilder getInstanceForOnPrem(
        File a_configurationDir, PrintWriter a_report)
    {
        IfsConfigurationBuilder instance =
            new IfsConfigurationBuilder(a_configurationDir, a_report, "./onprem/");

        return instance;
    }

    private IfsConfigurationBuilder(
        File a_configurationDir, PrintWriter a_report, String a_subdir)
    {
        m_configurationDir = a_configurationDir;
        m_report = a_report;
        m_subdir = a_subdir;
    }

    /**
     * Steps run in a fixed order and stop at the first ConfigurationException, so files handled
     * earlier keep their new content. The success line is printed only if every step completes.
     */
    public void build(IfsContext context) throws ConfigurationException
    {
        // An existing directory is used as is; only a failed mkdirs of a missing one is fatal.
        if(!m_configurationDir.exists() && !m_configurationDir.mkdirs())
            throw new ConfigurationException(
                "Failure to create directory " +
                    m_configurationDir.getAbsolutePath());

        // Overwrites idp.xml on every build, because the IdP entityID read next must come from the
        // content just supplied.
        writeStringToFile(FILE_IDP,context.getIdpContent());

        String entityId = getEntityIdFromIdp();

        updateIdpExtended(entityId);

        updateSp(context.getRelyingPartyID(),
                 context.getApplicationUrl(),
                 context.getSpCertificate());

        updateSpExtended(context.getRelyingPartyID(),
                         context.getApplicationUrl(),
                         context.getKeystoreAlias());

        // The circle of trust lists both parties: the IdP entityID from idp.xml and the relying
        // party ID used as the SP entityID.
        updateFedletCot(entityId,context.getRelyingPartyID());

        String debugLevel;
        // Maps the numeric level to a property value: 1 gives "warning", 2 gives "message", and
        // every other value, including the IfsContext default of 0, gives "error".
        switch (context.getDebugLevel())
        {
            case 1:
            {
                debugLevel = "warning";
                break;
            }
            case 2:
            {
                debugLevel = "message";
                break;
            }
            default:
            {
                debugLevel = "error";
                break;
            }
        }

        updateFederationConfig(context.getKeystorePath(),
                               context.getKeystoreAlias(),
                               debugLevel);

        // Both password files get the same keystore password and are fully overwritten on each
        // build.
        writeStringToFile(FILE_KEYPASS,context.getKeystorePassword());
        writeStringToFile(FILE_STOREPASS,context.getKeystorePassword());

        m_report.println(
            "\nIFS configuration created/updated successfully");
    }

    /**
     * Refreshes only sp.xml, without touching the directory or other files, then returns a view
     * over the directory. It assumes the directory already exists for the template copy and save.
     */
    public IfsSpFile getSpMetaData(IfsContext context)
        throws ConfigurationException
    {
        updateSp(context.getRelyingPartyID(),
                 context.getApplicationUrl(),
                 context.getSpCertificate());

        return new IfsSpFile(m_configurationDir);
    }

    /**
     * Reads the entityID attribute from the root EntityDescriptor of the idp.xml already on disk.
     */
    private String getEntityIdFromIdp() throws ConfigurationException
    {
        XmlDoc idp =
            XmlDoc.parseFrom(
                new File(m_configurationDir,FILE_IDP));

        return idp.getAttribute("/EntityDescriptor/@entityID");
    }

    private void updateIdpExtended(String a_entityId)
        throws ConfigurationException
    {
        File idpExtendedFile =
            new File(m_configurationDir,FILE_IDP_EXTENDED);

        // An existing file is not replaced, so any content outside the patched attribute survives
        // rebuilds.
        createIfMissing(idpExtendedFile,FILE_IDP_EXTENDED);

        XmlDoc idpExtendedXml =
            XmlDoc.parseFrom(idpExtendedFile);

        idpExtendedXml.setAttribute(
            "/EntityConfig/@entityID",
            a_entityId);

        idpExtendedXml.save();
    }

    /**
     * Points every SP endpoint at a_baseUrl. For example, a base of B gives
     * B/servlet/fedletSloRedirect for the redirect logout, B/fedletSloPOST for the POST logout and
     * B/servlet/consumeSAMLToken for both assertion consumer bindings. Each XPath selects its
     * element by its SAML binding.
     */
    private void updateSp(String a_relyingPartyID,
                          String a_baseUrl,
                          String a_certificate)
        throws ConfigurationException
    {
        File spFile =
            new File(m_configurationDir,FILE_SP);

        createIfMissing(spFile,FILE_SP);

        XmlDoc spXml = XmlDoc.parseFrom(spFile);

        spXml.setAttribute(
            "/EntityDescriptor/@entityID",
            a_relyingPartyID);

        spXml.setAttribute(
            "/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect']" +
                "/@Location",
            a_baseUrl + "/servlet/fedletSloRedirect");

        spXml.setAttribute(
            "/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect']" +
                "/@ResponseLocation",
            a_baseUrl + "/servlet/fedletSloRedirect");

        spXml.setAttribute(
            "/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']" +
                "/@Location",
            a_baseUrl + "/fedletSloPOST");

        spXml.setAttribute(
            "/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']" +
                "/@ResponseLocation",
            a_baseUrl + "/fedletSloPOST");

        spXml.setAttribute(
            "/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:SOAP']" +
                "/@Location",
            a_baseUrl + "/servlet/fedletSloSoap");

        spXml.setAttribute(
            "/EntityDescriptor/SPSSODescriptor/AssertionConsumerService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']/@Location",
            a_baseUrl + "/servlet/consumeSAMLToken");

        spXml.setAttribute(
            "/EntityDescriptor/SPSSODescriptor/AssertionConsumerService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact']/@Location",
            a_baseUrl + "/servlet/consumeSAMLToken");

        // An empty certificate leaves the template's key descriptors unchanged. IfsContext never
        // returns null here because its setter ignores null and empty values.
        if(!a_certificate.isEmpty())
        {
            updateKeyDescriptor(spXml,"signing",a_certificate,false);
            updateKeyDescriptor(spXml,"encryption",a_certificate,true);
        }

        spXml.save();
    }

    private void updateKeyDescriptor(
        XmlDoc doc, String usage, String certificate,boolean doEncryptionMethod)
        throws ConfigurationException
    {
        String path =
            "/EntityDescriptor/SPSSODescriptor/KeyDescriptor[@use='" + usage + "']";

        Element keyDescriptor = doc.getElementNode(path);

        // An unchecked exception, so it is not wrapped as a ConfigurationException and propagates
        // straight out of build or getSpMetaData.
        if(keyDescriptor == null)
            throw new IllegalStateException("Not found: " + path);


        Element certificateNode =
            doc.getElementNode(path + "/KeyInfo/X509Data/X509Certificate");

        certificateNode.setTextContent(certificate);

    }

    /**
     * Both the signing and encryption alias values get the same keystore alias. The logout URL
     * matches the POST logout endpoint written into sp.xml.
     */
    private void updateSpExtended(String a_relyingPartyID,
                                  String a_baseUrl,
                                  String a_keystoreAlias)
        throws ConfigurationException
    {
        File spExtendedFile =
            new File(m_configurationDir,FILE_SP_EXTENDED);

        createIfMissing(spExtendedFile,FILE_SP_EXTENDED);

        XmlDoc spExtendedXml =
            XmlDoc.parseFrom(spExtendedFile);

        spExtendedXml.setAttribute(
            "/EntityConfig/@entityID",
            a_relyingPartyID);

        spExtendedXml.setElement(
            "/EntityConfig/SPSSOConfig/Attribute[@name='signingCertAlias']" +
                "/Value",
            a_keystoreAlias);

        spExtendedXml.setElement(
            "/EntityConfig/SPSSOConfig/Attribute[@name='encryptionCertAlias']" +
                "/Value",
            a_keystoreAlias);

        spExtendedXml.setElement(
            "/EntityConfig/SPSSOConfig/Attribute[@name='appLogoutUrl']" +
                "/Value",
            a_baseUrl + "/fedletSloPOST");

        spExtendedXml.save();
    }

    private void updateFedletCot(String a_entityID,
                                 String a_relyingPartyID)
        throws ConfigurationException
    {
        File fedletCotFile =
            new File(m_configurationDir,FILE_FEDLET_COT);

        createIfMissing(fedletCotFile,FILE_FEDLET_COT);

        PropertiesFile fedletCotProperties =
            PropertiesFile.loadFrom(fedletCotFile);

        // The value joins the two IDs with a comma and a space. For example, IdP "urn:a" and SP
        // "urn:b" give "urn:a, urn:b".
        fedletCotProperties.setProperty(
            "sun-fm-trusted-providers",
            a_entityID + ", " + a_relyingPartyID);

        fedletCotProperties.save();
    }

    /**
     * Sets the debug level, keystore path and certificate alias. Other properties from the
     * template or an earlier run are kept.
     */
    private void updateFederationConfig(String a_keystorePath,
                                        String a_keystoreAlias,
                                        String a_debugLevel)
        throws ConfigurationException
    {
        File federationConfigPropertiesFile =
            new File(m_configurationDir,FILE_FEDERATION_CONFIG);

        createIfMissing(
            federationConfigPropertiesFile,FILE_FEDERATION_CONFIG);

        PropertiesFile federationConfigProperties =
            PropertiesFile.loadFrom(federationConfigPropertiesFile);

        federationConfigProperties.setProperty(
            "com.iplanet.services.debug.level",
            a_debugLevel);

        federationConfigProperties.setProperty(
            "com.sun.identity.saml.xmlsig.keystore",
            a_keystorePath);

        federationConfigProperties.setProperty(
            "com.sun.identity.saml.xmlsig.certalias",
            a_keystoreAlias);

        federationConfigProperties.save();
    }

    /**
     * FileUtils replaces any existing content of the file. IOException is rethrown as
     * ConfigurationException so callers deal with one exception type.
     */
    private void writeStringToFile(String a_filename,String a_data)
        throws ConfigurationException
    {
        try
        {
            FileUtils.writeStringToFile(
                new File(m_configurationDir,a_filename),a_data);
        }
        catch (IOException e)
        {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Seeds a missing file by copying the bundled template named m_subdir plus a_filename. A file
     * that already exists is never overwritten.
     */
    private void createIfMissing(File a_expectedFile,String a_filename)
        throws ConfigurationException
    {
        if(!a_expectedFile.exists())
        {
            try
            {
                URL resourceUrl =
                    getClass().getResource(m_subdir + a_filename);

                FileUtils.copyURLToFile(resourceUrl,a_expectedFile);
            }
            catch (IOException e)
            {
                throw new ConfigurationException(e);
            }
        }
    }

    /**
     * Wraps a java.util.Properties loaded from a file so values can be changed and written back to
     * the same file.
     */
    private static class PropertiesFile
    {
        private final File m_file;

        private final Properties m_properties;

        public static PropertiesFile loadFrom(File a_propsFile)
            throws ConfigurationException
        {
            return new PropertiesFile(a_propsFile);
        }

        /**
         * Rewrites the whole file through Properties.store. Comments from the template are not
         * carried over, key order may change, and a timestamp comment line is added. The stream is
         * closed on both success and failure.
         */
        public void save() throws ConfigurationException
        {
            FileOutputStream stream = null;
            try
            {
                stream = new FileOutputStream(m_file);

                m_properties.store(stream,null);
            }
            catch (IOException e)
            {
                throw new ConfigurationException(e);
            }
            finally
            {
                IOUtils.closeQuietly(stream);
            }
        }

        public void setProperty(String a_propertyKey,
                                String a_value)
        {
            m_properties.setProperty(a_propertyKey,a_value);
        }

        /**
         * Loads eagerly, so a missing or unreadable file fails at loadFrom rather than at save.
         */
        private PropertiesFile(File a_file) throws ConfigurationException
        {
            m_file = a_file;
            m_properties = new Properties();

            FileInputStream stream = null;
            try
            {
                stream = new FileInputStream(m_file);

                m_properties.load(stream);
            }
            catch (IOException e)
            {
                throw new ConfigurationException(e);
            }
            finally
            {
                IOUtils.closeQuietly(stream);
            }
        }
    }
}
