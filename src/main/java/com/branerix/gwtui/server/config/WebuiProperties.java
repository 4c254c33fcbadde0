/*
 * Loads the webui settings file through the base class and reads or writes individual keys in the
 * shared hierarchical configuration that getConfig returns. The constructor builds each settings
 * helper once over that same configuration, so a change made through one helper is seen by the
 * others and by the plain key getters here. Passwords are stored encrypted and decrypted on read.
 * Environments go through the environment accessor, and some values fall back to defaults when
 * their key is missing or empty.
 */
package com.branerix.gwtui.server.config;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * Web user interface properties.
 */
public class WebuiProperties extends BaseProperties
{
	/**
	 * Name of the XML file these properties are read from.
	 */
	public final static String FILENAME = "webuiProperties.xml";
	public final static String KEY_ADMIN_PASSWORD                 = "general/adminpassword";
	public final static String KEY_WEBSERVICE_STATE               = "general/webserviceenabled";

	public final static String KEY_HTTP_SESSION_TIMEOUT           = "general/http.session.tmo";
	public final static String DEFAULT_ADMIN_PASSWORD             = "webui";

	/**
	 * Value returned when the session timeout key is missing: 3*60 = 180.
	 */
	private static final int TMO_DEFAULT = 3*60;
	/**
	 * Lower bound applied only to positive timeouts; see getHttpSessionTimeout.
	 */
	private final static int       TMO_MINIMUM = 60;

	private final static String KEY_WEBTOP_CONFIG                 = "general/webtopconfig";
	private final static String KEY_CLOUD_ENABLED                 = "general/cloudEnabled";
	private final static String KEY_FARM_TENANT = "general/farmTenant";
    private final static String KEY_MESSAGE_DETAIL_LEVEL = "general/messageDetailLevel";
	public final static String KEY_TRACE                          = "general/trace";

	/**
	 * Every helper field is built once in the constructor over getConfig(), so all of them share
	 * one configuration tree.
	 */
	private final EnvironmentAccessor m_environmentAccessor;
	private final LoginSettings m_loginSettings;
	private final HelpSettings m_helpSettings;
	private final SynchronizerConfig m_synchrSettings;
	private final ClientServiceSettings m_clientServiceSettings;
	private final WebsphereSettings m_websphereSettings;
	private final GenericDeploymentSettings m_genericDeploymentSettings;
    private final WeblogicSettings m_weblogicSettings;
	private final AttributeServiceSettings m_attrServiceSettings;
	private final ProvisioningApiSettings m_provisioningApiSettings;
	private final ClickjackingPreventionSettings m_clickjackingPreventionSettings;
	private final HttpHeaderConfigurator m_httpHeaderConfigurator;


	public WebuiProperties(File a_file) throws ConfigurationException
	{
		super(a_file, "webui");
		m_environmentAccessor   = new EnvironmentAccessor(getConfig());
		m_loginSettings         = new LoginSettings(getConfig());
		// HelpSettings and ClientServiceSettings receive this object rather than the raw
		// configuration, so they read through its methods.
		m_helpSettings          = new HelpSettings(this);
		m_synchrSettings        = new SynchronizerConfig(getConfig());
		m_clientServiceSettings = new ClientServiceSettings(this);
		m_websphereSettings     = new WebsphereSettings(getConfig());
		m_genericDeploymentSettings = new GenericDeploymentSettings(getConfig());
		m_weblogicSettings = new WeblogicSettings(getConfig());
		m_attrServiceSettings   = new AttributeServiceSettings(getConfig());
		m_provisioningApiSettings = new ProvisioningApiSettings(getConfig());
		m_clickjackingPreventionSettings = new ClickjackingPreventionSettings(getConfig());
		m_httpHeaderConfigurator = new HttpHeaderConfigurator(getConfig());
	}

	public String getPassword(String a_key)
	{
		return getPassword(getConfig(), a_key);
	}

	public void setPassword(String a_key, String a_plainTextPassword)
	{
		setPassword(getConfig(), a_key, a_plainTextPassword);
	}

	public List<Environment> getEnvironments()
	{
		return m_environmentAccessor.getAll();
	}

    /**
     * Sorts by name ignoring case, so names "beta" and "Alpha" come out as "Alpha", "beta". The
     * list from getEnvironments is sorted in place and then returned.
     */
    public List<Environment> getOrderedEnvironments()
    {
        List<Environment> sortedList = getEnvironments();
        Collections.sort(sortedList, new Comparator<Environment>()
        {
            @Override
            public int compare(Environment env1, Environment env2)
            {
                return env1.getName().compareToIgnoreCase(env2.getName());
            }
        });

        return sortedList;
    }

	/**
	 * Rejects a duplicate name with a RuntimeException before creating anything, so an existing
	 * environment is never replaced.
	 */
	public Environment createEnvironment(String a_name)
	{
		Environment environment = m_environmentAccessor.getByName(a_name);
		if(environment != null)
		{
			throw new RuntimeException("Environment with this name already exists: " + a_name);
		}

		return m_environmentAccessor.create(a_name);
	}

	public Environment getNamedEnvironment(String a_name)
	{
		return m_environmentAccessor.getByName(a_name);
	}

	public void removeEnvironment(String environmentName)
	{
		m_environmentAccessor.delete(environmentName);
	}

	/**
	 * A new accessor is built on each call, unlike the settings objects, which are built once in
	 * the constructor.
	 */
	public LogicalIdAccessor getLogicalIdAccessor()
	{
		return new LogicalIdAccessor(getConfig());
	}

	public AuthenticationType getAuthenticationType()
	{
		return m_loginSettings.getAuthenticationType();
	}

	public LoginSettings getLoginSettings()
	{
		return m_loginSettings;
	}

	public HelpSettings getHelpSettings()
	{
		return m_helpSettings;
	}

	public ClientServiceSettings getClientServiceSettings()
	{
		return m_clientServiceSettings;
	}

	public WebsphereSettings getWebsphereSettings()
	{
		return m_websphereSettings;
	}

	public GenericDeploymentSettings getGenericDeploymentSettings()
	{
		return m_genericDeploymentSettings;
	}

	public WeblogicSettings getWeblogicSettings()
	{
		return m_weblogicSettings;
	}


	/*
	 * Returns an empty string if the path is not configured.
	 */
	public String getWebtopPath()
	{
		String path = getConfig().getString(KEY_WEBTOP_CONFIG);
		if (path == null)
		{
			path = "";
		}
		return path;
	}

	public void clearWebtopPath()
	{
		getConfig().clearProperty(KEY_WEBTOP_CONFIG);
	}

	public String getValue(String a_key)
	{
		return getConfig().getString(a_key);
	}

	public void setValue(String a_key, String a_value)
	{
		// These checks run only when assertions are enabled; otherwise any key and value go
		// straight to the configuration.
		assert a_key != null && !"".equals(a_key);
		assert a_value != null;

		getConfig().setProperty(a_key, a_value);
	}

	public SynchronizerConfig getSynchronizerConfig()
	{
		return m_synchrSettings;
	}

	public boolean isCloudEnabled()
	{
		// A missing key reads as false; the result also decides the default message detail level.
		return getConfig().getBoolean(KEY_CLOUD_ENABLED, false);
	}
	
	public void setCloudEnabled(boolean set)
	{
		getConfig().setProperty(KEY_CLOUD_ENABLED, set);
	}

	/**
	 * Returns MessageDetailLevel option from general/messageDetailLevel tag.
	 * Default (for empty or missing tag) depends on general/cloudEnabled tag.
	 * 
	 * @return MessageDetailLevel option
	 */
	public MessageDetailLevel getMessageDetailLevel()
	{
		return getMessageDetailLevelFromString(getConfig().getString(KEY_MESSAGE_DETAIL_LEVEL));
	}

    private MessageDetailLevel getMessageDetailLevelFromString(String a_messageDetailLevelString)
    {
        // A missing or empty tag gives LIMITED when cloud mode is on and CONCISE otherwise. Any
        // other text must exactly match a constant name, or valueOf throws
        // IllegalArgumentException.
        if (StringUtils.isEmpty(a_messageDetailLevelString))
		{
			return isCloudEnabled() ? MessageDetailLevel.LIMITED : MessageDetailLevel.CONCISE;
		}

        return MessageDetailLevel.valueOf(a_messageDetailLevelString);
    }

	public void setMessageDetailLevel(MessageDetailLevel a_messageDetailLevel)
	{
		// Stored as toString() so that getMessageDetailLevel can read it back with valueOf.
		getConfig().setProperty(KEY_MESSAGE_DETAIL_LEVEL, a_messageDetailLevel.toString());
	}
	
	public String getFarmTenant()
	{
		return getConfig().getString(KEY_FARM_TENANT);		
	}
	
	public void setFarmTenant(String farmTenant)
	{
		getConfig().setProperty(KEY_FARM_TENANT, farmTenant);
	}
	
	public AttributeServiceSettings getAttrServiceSettings()
	{
		return m_attrServiceSettings;
	}
	
	public ProvisioningApiSettings getProvisioningApiSettings()
	{
		return m_provisioningApiSettings;
	}
	
	/**
	 * Package-private and static so callers in this package can read encrypted passwords from any
	 * configuration they hold. Returns null when the key is absent, and also when decryption
	 * throws IllegalArgumentException.
	 */
	static String getPassword(HierarchicalConfiguration a_config, String a_key)
	{
		String plaintextPassword = null;

		try
        {
			String encryptedPassword = a_config.getString(a_key);
			if(encryptedPassword != null)
			{
				plaintextPassword = PasswordEncryption.getDecryptedPasswords(encryptedPassword);
			}
        }
        catch (IllegalArgumentException e)
        {
        	// Silent failure
        }

		return plaintextPassword;
	}

	/**
	 * Only the encrypted form is written, which is the form getPassword decrypts on read.
	 */
	static void setPassword(HierarchicalConfiguration a_config, String a_key, String a_plainTextPassword)
	{
		String encryptedPassword = PasswordEncryption.getEncryptionPassword(a_plainTextPassword);
		a_config.setProperty(a_key, encryptedPassword);
	}
	
	public final ClickjackingPreventionSettings getClickjackingPreventionSettings()
	{
		return m_clickjackingPreventionSettings;
	}
	
	public HttpHeaderConfigurator getHttpHeaderConfigurator()
	{
		return m_httpHeaderConfigurator;
	}
	
	public boolean isTrace()
	{
		try
		{
			// getBoolean without a default throws when the key is missing or is not a boolean, so
			// both cases read as false.
			return getConfig().getBoolean(KEY_TRACE);		
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	public void setTrace(boolean trace)
	{
		getConfig().setProperty(KEY_TRACE, trace);
	}

	/**
	 * A missing key gives 180. A value from 1 to 59 is raised to 60, for example 30 becomes 60.
	 * Zero and negative values are returned unchanged.
	 */
	public int getHttpSessionTimeout()
	{
		int timeout = getConfig().getInt(KEY_HTTP_SESSION_TIMEOUT, TMO_DEFAULT);
		if (timeout > 0 && timeout < TMO_MINIMUM)
		{
			timeout = TMO_MINIMUM;
		}
		return timeout;
	}
}
