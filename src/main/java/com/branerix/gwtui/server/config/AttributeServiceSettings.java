package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ifs.HasAttrServiceConfig;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Provider wrapper for accessing the configuration of an attribute
 * service, defined in the webui.properties file of the project.
 * <p>
 * See {@link HasAttrServiceConfig} for further details.
 */
public class AttributeServiceSettings implements HasAttrServiceConfig {

   private static final String KEY_WSDL = "attrsvc/wsdl";
   private static final String KEY_ENDPOINT = "attrsvc/endpoint";
   private static final String KEY_CLIENT_KEYSTORE = "attrsvc/client.keystore";
   private static final String KEY_CLIENT_KEYSTORE_PW = "attrsvc/client.keystore.passwd";
   private static final String KEY_SERVER_CERTIFICATE = "attrsvc/server.certificate";

   /** hierarchical properties config */
   private final HierarchicalConfiguration m_config;

   /**
    * Construct the config access.
    * 
    * @param a_config
    *           the underlying webui properties access
    */
   public AttributeServiceSettings(HierarchicalConfiguration a_config) {
      m_config = a_config;
   }

   @Override
   public String getEndpoint() {
      // Getters return "" instead of null when a key is missing, so callers can test for emptiness
      // without a null check.
      return m_config.getString(KEY_ENDPOINT, "");
   }

   /**
    * Set the endpoint in this settings.
    * 
    * @param a_endpoint the endpoint
    */
   public void setEndpoint(String a_endpoint) {
      // Writes go to the configuration object shared with the caller, so every holder of it sees
      // the new value.
      m_config.setProperty(KEY_ENDPOINT, a_endpoint);
   }

   @Override
   public String getWsdl() {
      return m_config.getString(KEY_WSDL, "");
   }

   /**
    * Set the wsdl in this settings.
    * 
    * @param a_wsdl the wsdl
    */
   public void setWsdl(String a_wsdl) {
      m_config.setProperty(KEY_WSDL, a_wsdl);
   }

   @Override
   public String getClientKeystore() {
      return m_config.getString(KEY_CLIENT_KEYSTORE, "");
   }

   /**
    * Set the client keystore in this settings.
    * 
    * @param a_keystore the client keystore
    */
   public void setClientKeystore(String a_keystore) {
      m_config.setProperty(KEY_CLIENT_KEYSTORE, a_keystore);
   }

   @Override
   public String getClientKeystorePassword() {
      // The password is only read and written through WebuiProperties, so the getter and setter
      // agree on its stored form. The setter takes plain text.
      return WebuiProperties.getPassword(m_config, KEY_CLIENT_KEYSTORE_PW);
   }

   /**
    * Set the client keystore password in this settings.
    * 
    * @param a_plainTextPassword the client keystore password
    */
   public void setClientKeystorePassword(String a_plainTextPassword) {
      WebuiProperties.setPassword(m_config, KEY_CLIENT_KEYSTORE_PW, a_plainTextPassword);
   }

   @Override
   public String getServerCertificate() { 
      // Only a getter exists here, so the server certificate can be changed only in the properties
      // source.
      return m_config.getString(KEY_SERVER_CERTIFICATE, "");
   }
}
