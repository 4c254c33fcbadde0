/*
 * Chooses a backend environment and a user profile for a login, then builds a ConnectionSpecImpl
 * from them and the user's credentials. The public entry points pick the environment by the user's
 * default, the configured default, the first allowed entry, a logical id or a name. All of them
 * funnel into the private createConnectionSpecForEnvironment, which resolves the profile and
 * records it in m_profile for getUserProfile. The secure flag restricts a request to environments
 * with a secure activation. A non-secure request on a secure environment gets a wrapper whose
 * activation reads as baanlogin. Failed environment lookups throw login exceptions carrying a
 * message key, while a missing profile yields a null spec.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.LoginRequestException;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.LogicalId;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.config.UserSettings;
import com.branerix.gwtui.server.config.WebuiProperties;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * ConnectionSpec factory class.
 * 
 *
 */
public class ConnectionSpecFactory
{
	/**
	 * Message keys for the login exceptions below; the second argument passed with them is the
	 * environment name or logical id that failed.
	 */
	private static final String MSG_EXPECTED_SECURITY = "mess.login.protocol";
	private static final String MSG_ENV_NOT_FOUND = "mess.login.no.environment";
	private static final String MSG_ENV_NAME_NOT_FOUND = "mess.login.environment";
	private static final String MSG_LID_NOT_FOUND = "mess.login.logicalid";
	private static final Logger LOG = ESAPI.getLogger(ConnectionSpecFactory.class);

	//
	// Attributes
	//
	private final ConfigManager m_configManager;
	private final UserSettings m_userSettings;
	private final WebuiProperties m_properties;
	private final User m_user;
	/**
	 * Overwritten by every spec build, and set back to null when no profile was found.
	 */
	private UserProfile m_profile;/// Can only be accessed after createConnectionSpec() has returned.

	//
	// Operations
	//
	/** Constructor */
	public ConnectionSpecFactory(ConfigManager a_configManager, User a_user)
	{
		m_configManager = a_configManager;
		// Settings and properties are fetched once, for this user, when the factory is built.
		m_userSettings = m_configManager.getUserSettings(a_user);
		m_properties = m_configManager.getProperties();
		m_user = a_user;
	
	}

	public ConnectionSpecImpl createConnectionSpecFromUserSettings(boolean a_secure)
		throws LoginException
	{
		ConnectionSpecImpl result;
		// The user's default may differ per security mode; a blank value falls back to the
		// configured default.
		String environmentName = m_userSettings.getDefaultEnvironment(a_secure);
		if (StringUtils.isNotBlank(environmentName))
		{
			Environment envObject = getEnvironmentByName(environmentName, a_secure);
			result = createConnectionSpecForEnvironment(a_secure, envObject, "");
		}
		else
		{
			result = createConnectionSpecFromDefaultEnvironment(a_secure);
		}
		return result;
	}

	public ConnectionSpecImpl createConnectionSpecFromDefaultEnvironment(boolean a_secure)
		throws LoginException
	{
		Environment envObject;
		// A blank configured default falls through to the first allowed environment in
		// configuration order.
		String environmentName = m_configManager.getProperties().getLoginSettings().getDefaultEnvironment();
		if (StringUtils.isNotBlank(environmentName))
		{
			envObject = getEnvironmentByName(environmentName, a_secure);
		}
		else
		{
			envObject = getFirstEnvironment(a_secure);
		}
		return createConnectionSpecForEnvironment(a_secure, envObject, "");
	}

	public ConnectionSpecImpl createConnectionSpecForLogicalId(boolean a_secure, String a_logicalId, String a_profileName)
		throws LoginException
	{
		// An unknown logical id throws LoginRequestException; a known one is then checked like a
		// named environment.
		Environment envObject = getEnvironmentFromLogicalId(a_logicalId, a_secure);
		return createConnectionSpecForEnvironment(a_secure, envObject, a_profileName);
	}

	public ConnectionSpecImpl createConnectionSpecForEnvironment(boolean a_secure, String a_environmentName, String a_profileName)
		throws LoginException
	{
		Environment environment = getEnvironmentByName(a_environmentName, a_secure);
		return createConnectionSpecForEnvironment(a_secure, environment, a_profileName);
	}

	//
	// Private Impl
	//
	private ConnectionSpecImpl createConnectionSpecForEnvironment(boolean a_secure, Environment a_environment, String requestedProfile)
		throws LoginException
	{
		// Cleared first so getUserProfile never reports a profile from an earlier call.
		m_profile = null;
		ConnectionSpecImpl spec = null;
		if (a_environment != null)
		{
			UserProfile profile;
			// A requested profile must appear in the listed names for this environment; otherwise
			// the result is null, with no fallback to the default profile.
			if (StringUtils.isNotBlank(requestedProfile))
			{
				profile = findUserProfile(a_environment.getName(), requestedProfile);
			}
			else
			{
				profile = getUserProfile(a_environment.getName());
			}
			
			// No profile means a null spec and no exception, so callers must check the result.
			if (profile != null)
			{
				spec = createConnectionSpec(a_environment, profile);
				m_profile = profile;
			}
		}
		return spec;
	}

	public UserProfile getUserProfile()
	{
		return m_profile;
	}


	private Environment getFirstEnvironment(boolean a_secure)
		throws LoginException
	{
		Environment retval;
		List<Environment> envList = m_properties.getEnvironments();
		// Environments are tried in configured order and the first allowed one wins; an empty
		// list, or one with none allowed, throws MSG_ENV_NOT_FOUND.
		for (Environment envObject: envList)
		{
			if (checkEnvironmentAllowed(envObject, a_secure))
			{
				retval =checkforBackendAuth(envObject, a_secure);
				return retval;
			}
		}
		throw new LoginException(MSG_ENV_NOT_FOUND);
	}


	private boolean checkEnvironmentAllowed(Environment a_envObject, boolean a_secure)
	{
		boolean retval = false;
		if(a_envObject != null)
		{
			// Enum valueOf throws IllegalArgumentException when the activation string is not a
			// constant name of Activation.
			Activation activation = Activation.valueOf(a_envObject.getActivation());
			// Non-secure requests accept any activation; secure requests need a secure one.
			if (!a_secure || activation.isSecure())
			{
				retval = true;
			}
		}
		return retval;
	}

	private Environment getEnvironmentFromLogicalId(String a_logicalId, boolean a_secure)
		throws LoginException
	{
		Environment retval = null;
		LogicalId lid = m_configManager.getProperties().getLogicalIdAccessor().getByName(a_logicalId);
		if (lid != null)
		{
			retval = getEnvironmentByName(lid.getEnvironment(), a_secure);
		}
		else
		{
			throw new LoginRequestException(MSG_LID_NOT_FOUND, a_logicalId);
		}
		return retval;
	}

	private Environment getEnvironmentByName(String a_environment, boolean a_secure)
		throws LoginException
	{
		Environment retval;
		Environment envObject = m_properties.getNamedEnvironment(a_environment);
		// An unknown name and a disallowed environment are reported with different message keys.
		if (envObject != null)
		{
			if (checkEnvironmentAllowed(envObject, a_secure))
			{
				retval =checkforBackendAuth(envObject, a_secure);
			}
			else
			{
				throw new LoginRequestException(MSG_EXPECTED_SECURITY, a_environment);
			}
		}
		else
		{
			throw new LoginRequestException(MSG_ENV_NAME_NOT_FOUND, a_environment);
		}
		return retval;
	}

	 // For a non-secure request on an environment with a secure activation, fall back to baanlogin activation
	 private Environment checkforBackendAuth(Environment a_environment, boolean a_secure)
	 {
		 Environment environment;
		 if (!a_secure && Activation.valueOf(a_environment.getActivation()).isSecure())
		 {
			 // A subclass built from the given environment that overrides only getActivation, so
			 // the configured environment object itself is left unchanged.
			 environment = new Environment(a_environment)
			 {
				 @Override
				 public String getActivation()
				 {
					 return Activation.baanlogin.name();
				 }
			 };
		 }
		 else
		 {
			 environment = a_environment;
		 }
		 return environment;
	 }

	private UserProfile getUserProfile(String a_environmentName)
	{
		String profileName = m_userSettings.getDefaultProfile(a_environmentName);
		// Only null triggers the fallback: first the first listed profile name, then the literal
		// "Default" when the list is empty; a blank name is used as is.
		if (profileName == null)
		{
			List<String> profiles = m_configManager.getUserProfileNames(m_user, a_environmentName, false);
			if (profiles.size() > 0)
			{
				profileName = profiles.get(0);
			}
			else
			{
				profileName = "Default";
			}
		}
		return m_configManager.getUserProfile(m_user, a_environmentName, profileName);
	}

	private UserProfile findUserProfile(String a_environmentName, String a_profileName)
	{
		UserProfile result = null;
		List<String> profiles = m_configManager.getUserProfileNames(m_user, a_environmentName, true);
		for (String name: profiles)
		{
			// Exact, case-sensitive match on the profile name.
			if (name.equals(a_profileName))
			{
				result = m_configManager.getUserProfile(m_user, a_environmentName, a_profileName);
				break;
			}
		}
		return result;
	}

	public ConnectionSpecImpl createConnectionSpec(Environment a_envObject, UserProfile a_profile)
	{
		ConnectionSpecImpl spec = new ConnectionSpecImpl();
		spec.setBackend(a_envObject.getHost());
		spec.setActivationType(a_envObject.getActivation());
		spec.setPort(a_envObject.getPort());
		spec.setBSE(a_envObject.getBse());
		// Depending on the environment, the user's UPN or plain name is used as the login user.
		spec.setUser(a_envObject.isUseUpn() ? m_user.getUpn() : m_user.getName());
		spec.setPassword(m_user.getPassword());
		
		String tenant = m_user.getTenant();
		// The tenant and response values must not be null here, since isEmpty is called on them
		// directly.
		if (!tenant.isEmpty())
		{
			// A user of the farm tenant holding either administrator role logs in as the
			// environment's configured user name and gets no tenant set; any other non-empty
			// tenant is passed on.
			if (tenant.equals(m_properties.getFarmTenant()) && (m_user.hasSecurityRole("Infor-SystemAdministrator") || m_user.hasSecurityRole("LN-Administrator")))
			{
				// Logged before the user is replaced, so the entry names the user who actually
				// signed in.
				LOG.always(Logger.SECURITY_SUCCESS, "Farm Tenant login by user: " + spec.getUser());
				spec.setUser(a_envObject.getUserName());
			}
			else
			{
				spec.setTenant(tenant);
			}
		}
		String response = m_user.getResponse();
		if (!response.isEmpty())
		{
			// A non-empty response replaces the password taken from the user above.
			spec.setPassword(response);
		}

		// Profile values override the environment's values only when they are non-null.
		spec.setBshellName(a_profile.getBshell() != null ? a_profile.getBshell() : a_envObject.getBshell());
		spec.setCommand(a_profile.getCommand()!= null ? a_profile.getCommand() : a_envObject.getCommand());
		spec.setDaemonOptions("-lnui");

		return spec;
	}


}
