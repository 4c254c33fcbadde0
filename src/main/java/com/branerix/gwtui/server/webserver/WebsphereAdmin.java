/*
 * Opens a secured SOAP admin connection to a WebSphere server using host, port and credentials
 * from the generic deployment settings, then lists deployed applications through the AppManagement
 * proxy. connect must run first: it loads the settings, builds the connector properties and
 * creates both the AdminClient and the AppManagement proxy. The getters and getApplications read
 * these fields, which stay null until connect succeeds.
 */
package com.branerix.gwtui.server.webserver;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.exception.AdminException;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.GenericDeploymentSettings;
import com.branerix.gwtui.server.deployer.DeployerException;
import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.security.TruststoreImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class WebsphereAdmin 
{

	private String m_hostAddress;
	private String m_port;
	private String m_loginName;
	private String m_password;

	private AdminClient m_adminClient;
	private ConfigManager m_config;
	
	private AppManagement m_appManagement;

	/**
	 * Each call builds a fresh, unconnected instance, so no connection is shared between callers.
	 */
	public static WebsphereAdmin getInstance(ConfigManager a_config) {
		return new WebsphereAdmin(a_config);
	}
	
	private WebsphereAdmin(ConfigManager a_config)
	{
		this.m_config = a_config;		
	}
	
	
	private void getSetupInformation()
	{
		GenericDeploymentSettings gsSettings = m_config.getProperties().getGenericDeploymentSettings();
		final String tempHost = gsSettings.getHostAddress();
		m_hostAddress = tempHost.substring(tempHost.indexOf('/') + 2, tempHost.length());
		m_port = gsSettings.getPort();
		m_loginName =  gsSettings.getLoginName();
		m_password = gsSettings.getManagerPassword();
	}
	
	public void connect() throws DeployerException
	{
		getSetupInformation();

		final Properties config = new Properties();
		config.put(AdminClient.CONNECTOR_HOST, m_hostAddress);
		config.put(AdminClient.CONNECTOR_PORT, m_port);
		config.put(AdminClient.CONNECTOR_TYPE, AdminClient.CONNECTOR_TYPE_SOAP);
		config.put(AdminClient.CONNECTOR_SECURITY_ENABLED, Boolean.TRUE);
		config.put(AdminClient.USERNAME, m_loginName);
		config.put(AdminClient.PASSWORD,m_password);
		
		final TruststoreImpl trust = KeystoreManager.getInstance().getTruststoreImpl();
		// Truststore/Keystore properties for the SSL connection
		config.put("javax.net.ssl.trustStore",trust.getPath());
		// The truststore path and password also serve as the client keystore, so one file supplies
		// both sides of the SSL handshake.
		config.put("javax.net.ssl.keyStore",trust.getPath());
		config.put("javax.net.ssl.trustStorePassword",trust.getPassword());
		config.put("javax.net.ssl.keyStorePassword", trust.getPassword());
		

		try
		{
			m_adminClient = AdminClientFactory.createAdminClient(config);
			m_appManagement = AppManagementProxy.getJMXProxyForClient(m_adminClient);			
			
		}catch (Exception ex)
		{
			// Any failure creating the client or the proxy is wrapped, leaving the earlier field
			// values in place.
			throw new DeployerException("Failed to set-up the SOAP connection", ex);
		}	
	}
	
	
	public List<String> getApplications() throws DeployerException
	{
		final List<String > apps = new ArrayList<String>();
		final AppManagement appManagement = getSOAPconnection();
		try {
			// An empty Hashtable and null are passed as the extra arguments; null entries are
			// skipped and the rest are recorded by their toString form.
			for (Object vector : appManagement.listApplications(new Hashtable(), null)) 
			{
				if ( vector != null ){
					apps.add(vector.toString());
				}
			}
		} catch (AdminException e) {
			throw new DeployerException("Failed to list the applications", e);
		}
		return apps;
	}
	
	
	/**
	 * Returns the proxy created by connect, or null before connect has succeeded.
	 */
	public AppManagement getSOAPconnection()
	{
		return m_appManagement;
	}

	public AdminClient getAdminClient()
	{
		return m_adminClient;
	}
	
}
