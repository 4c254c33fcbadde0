/*
 * Keeps the server-side state of one HTTP session: a registry of application states keyed by id,
 * the authenticated user names, a login digest challenge, backend users per environment, single
 * sign-on progress and a debugging port. getSessionState creates one instance per session on first
 * use and stores it as a session attribute. Because the class is a binding listener, unbinding it
 * (as happens when the session is invalidated) tears down every registered application.
 * Applications are registered both here and with the shared ConfigManager, and removing the last
 * one invalidates the session unless the startup phase is set.
 */
package com.branerix.gwtui.server;

import com.branerix.gwtui.server.admin.AdminApplicationState;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.config.UserSettingsApplicationState;
import com.branerix.gwtui.server.erp.ERPApplicationState;
import com.branerix.gwtui.server.lnwebservice.LNWebServiceState;
import com.branerix.gwtui.server.login.authentication.DigestHeader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class SessionState implements HttpSessionBindingListener
{
	/**
	 * Upper bound in milliseconds for each wait in testAndSetSSOState.
	 */
	private static final int AUTHENTICATION_TIMEOUT = 20000; // 20 seconds
	/**
	 * The first testAndSetSSOState caller moves NOT_AUTHENTICATED to AUTHENTICATING, and
	 * setSSOAuthenticated moves it to AUTHENTICATED; nothing here moves it back.
	 */
	private enum SSOState { NOT_AUTHENTICATED, AUTHENTICATING, AUTHENTICATED };

	private final static Logger LOG = ESAPI.getLogger(SessionState.class);


	private final HttpSession m_session;
	private final ConfigManager m_configManager;

	private final static String SESSION_STATE = "sessionState";

	/**
	 * Guarded by the instance lock; being a HashMap, its iteration order is unspecified.
	 */
	private final Map<String, ApplicationState> m_applications = new HashMap<String, ApplicationState>();

	private final SessionTimer m_timer;

	// used in login to send the challenge to the client
	private DigestHeader m_challenge;

	/**
	 * While true, removing the last application leaves the session alive; every addApplication
	 * clears it again.
	 */
	private boolean m_startupPhase = false;
	private SSOState m_ssoState = SSOState.NOT_AUTHENTICATED;
	/**
	 * Separate monitor for the SSO state, so a caller waiting in testAndSetSSOState does not hold
	 * the instance lock that the synchronized methods need.
	 */
	private final Object m_mutex = new Object();

	// List of users which are authenticated
	private final Set<String> m_userList = Collections.synchronizedSet(new TreeSet<String>());

	/**
	 * Created lazily by addBackendAuthUser; null until the first user is added.
	 */
	private Map<String, User> m_backendAuthUsers;

	/**
	 * -1 means no debugging port is set, which is what isDebuggingActive tests.
	 */
	private int m_debuggingPort = -1;

	private SessionState(HttpSession a_session, ConfigManager a_configManager)
	{
		m_session = a_session;
		m_configManager = a_configManager;
		// A configured value of 0 keeps the container's timeout; any other value overrides the
		// session too, e.g. 1800 makes both the timer and the session use 1800 seconds.
		int interval = m_configManager.getProperties().getHttpSessionTimeout(); // in seconds
		if (interval == 0)
		{
			m_timer = new SessionTimer(a_session.getMaxInactiveInterval());
		}
		else
		{
			m_timer = new SessionTimer(interval);
			a_session.setMaxInactiveInterval(interval);
		}
	}


	public static boolean hasSessionState(HttpSession a_session)
	{
		return a_session.getAttribute(SESSION_STATE) != null;
	}


	/**
	 * Static synchronized locks the class, so two concurrent requests on a new session cannot each
	 * create and store their own instance.
	 */
	public synchronized static SessionState getSessionState(HttpSession a_session)
	{
		SessionState state = (SessionState) a_session.getAttribute(SESSION_STATE);
		if (state == null)
		{
			ServletContext context = a_session.getServletContext();
			ConfigManager configManager = ContextListener.getConfigManager(context);
			state = new SessionState(a_session, configManager);
			a_session.setAttribute(SESSION_STATE, state);
		}
		return state;
	}

	


	/**
	 * Returns the state already registered under the id, or creates and registers one; the cast
	 * throws ClassCastException if the id belongs to a state of another type.
	 */
	public synchronized ERPApplicationState createErpApplicationState(
			String a_applicationId, UserProfile a_userProfile)
	{
		if (StringUtils.isBlank(a_applicationId))
		{
			throw new IllegalArgumentException("applicationId should not be blank");
		}
		ERPApplicationState application = (ERPApplicationState) getApplicationState(a_applicationId);
		if (application == null)
		{
			application = new ERPApplicationState(a_applicationId, this,a_userProfile);
			addApplication(application);
		}

		return application;
	}



	public synchronized AdminApplicationState createAdminApplicationState(String a_applicationId)
	{
		if (StringUtils.isBlank(a_applicationId))
		{
			throw new IllegalArgumentException("applicationId should not be blank");
		}
		AdminApplicationState application = (AdminApplicationState) getApplicationState(a_applicationId);
		if (application == null)
		{
			application = new AdminApplicationState(a_applicationId, this,
					m_configManager.isCloudEnabled());
			addApplication(application);
		}

		return application;
	}
	
/**
 * Same lookup-or-create rule as the methods above, passing the startup session and the flag on to
 * the new state.
 */
public synchronized UserSettingsApplicationState createConfigApplicationState(String a_applicationId,String startupSession,boolean fromMingle)
{
	if (StringUtils.isBlank(a_applicationId))
	{
		throw new IllegalArgumentException("applicationId should not be blank");
	}
	UserSettingsApplicationState application = (UserSettingsApplicationState) getApplicationState(a_applicationId);
	if (application == null)
	{
		application = new UserSettingsApplicationState(a_applicationId, this,startupSession,fromMingle);
		addApplication(application);
	}

	return application;
}

	/**
	 * Unlike the create methods above, no lookup by id is made, so each call adds another state
	 * under the id that state reports.
	 */
	public synchronized LNWebServiceState createLNWebServiceState()
	{
		// Every call creates a new application state
		LNWebServiceState application = new LNWebServiceState(this);
		addApplication(application);
		return application;
	}

	public synchronized ApplicationState getApplicationState(
			String a_applicationId)
	{
		ApplicationState application = m_applications.get(a_applicationId);
		return application;
	}

	public synchronized String getFirstApplicationId()
	{
		Iterator<String> iterator = m_applications.keySet().iterator();

		// Returns an empty string when nothing is registered; with a HashMap, which id comes first
		// is arbitrary.
		return iterator.hasNext() ? iterator.next() : "";
	}

	/**
	 * Callers must hold the instance lock; every caller here is synchronized.
	 */
	private void addApplication(ApplicationState a_application)
	{
		m_applications.put(a_application.getApplicationId(), a_application);
		m_configManager.addApplication(a_application);
		m_startupPhase = false;
	}

	public synchronized void removeApplicationState(String a_applicationId)
	{
		m_configManager.removeApplication(a_applicationId);
		m_applications.remove(a_applicationId);

		// For example, removing the only application with the startup phase off invalidates the
		// session, which unbinds this object and runs valueUnbound on the now-empty map.
		if (m_applications.isEmpty() && !m_startupPhase)
		{
			try
			{
				// close the session once the last application is gone
				m_session.invalidate();
			}
			catch (IllegalStateException e)
			{
				// session already closed by servlet container
				// invoked when HttpSession times out
				LOG.info(Logger.EVENT_UNSPECIFIED, "Session already invalidated for application ID " + a_applicationId);
			}
		}
	}

	/**
	 * Clears the map before invalidating, so the valueUnbound triggered by invalidation finds
	 * nothing left to destroy a second time; returns how many states were handed to destroyer
	 * threads.
	 */
	public synchronized int destroy()
	{
		int n = destroyAll();
		m_session.invalidate();
		return n;
	}

	public synchronized void setStartupPhase(boolean a_set)
	{
		m_startupPhase = a_set;
	}

	/**
	 * Keeps one user per environment; adding again for the same environment replaces the earlier
	 * user.
	 */
	public synchronized void addBackendAuthUser(
			String environment, User user)
	{
		if (m_backendAuthUsers == null)
		{
			m_backendAuthUsers = new HashMap<String, User>();
		}
		m_backendAuthUsers.put(environment, user);
	}

	public synchronized User getBackendAuthUser(String environment)
	{
		if (m_backendAuthUsers != null)
		{
			return m_backendAuthUsers.get(environment);
		}
		return null;
	}

	/*
	 * ====================================================================== Callbacks from HttpSessionBindingListener
	 * ======================================================================
	 */
	@Override
	public void valueBound(HttpSessionBindingEvent a_arg0)
	{
		LOG.info(Logger.EVENT_SUCCESS, "valueBound()");
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent a_arg0)
	{
		LOG.info(Logger.EVENT_SUCCESS, "enter valueUnBound()");
		int nConnections = destroyAll();
		LOG.info(Logger.EVENT_SUCCESS,
				String.format("valueUnBound(): %d ApplicationStates destroyed", nConnections));
	}

	/**
	 * Not synchronized on the instance; the synchronized set guards each add, remove and contains.
	 */
	public void setAuthenticated(String a_username, boolean a_authenticate)
	{
		if (a_authenticate)
		{
			m_userList.add(a_username);
		}
		else
		{
			m_userList.remove(a_username);
		}
	}

	public boolean isAuthenticated(String a_username)
	{
		return m_userList.contains(a_username);
	}

	public void setChallenge(DigestHeader challenge)
	{
		this.m_challenge = challenge;
	}

	public DigestHeader getChallenge()
	{
		return m_challenge;
	}

	/**
	 * Returns true only once SSO is complete. A caller that finds NOT_AUTHENTICATED claims
	 * AUTHENTICATING and gets false, so it is the one expected to authenticate and then call
	 * setSSOAuthenticated; later callers wait while that is in progress.
	 */
	public boolean testAndSetSSOState()
	{
		LOG.debug(Logger.EVENT_SUCCESS, "testAndSetSSOState - enter");

		synchronized (m_mutex)
		{
			while (m_ssoState == SSOState.AUTHENTICATING)
			{
				long timeoutTime = System.currentTimeMillis()
						+ AUTHENTICATION_TIMEOUT;
				try
				{
					m_mutex.wait(AUTHENTICATION_TIMEOUT);
					// A wake-up before the deadline (notify or spurious) loops to recheck the
					// state; the deadline is recomputed on each pass, so the total wait can exceed
					// 20 seconds.
					if (System.currentTimeMillis() < timeoutTime)
					{
						continue;
					}
					LOG.error(Logger.EVENT_FAILURE,
							"testAndSetSSOState timeout");

					// After a timeout the state stays AUTHENTICATING, so this caller gets false
					// without taking over the authentication.
					break;
				}
				catch (InterruptedException e)
				{
					// keep waiting
				}
			}
			if (m_ssoState == SSOState.NOT_AUTHENTICATED)
			{
				m_ssoState = SSOState.AUTHENTICATING;
			}
		}
		// The state is read again outside the mutex, so the logged and returned values reflect
		// whatever it is at that moment.
		LOG.debug(Logger.EVENT_SUCCESS,
				"testAndSetSSOState - return:"
						+ (m_ssoState == SSOState.AUTHENTICATED));

		return m_ssoState == SSOState.AUTHENTICATED;
	}

	public void setSSOAuthenticated()
	{
		LOG.debug(Logger.EVENT_SUCCESS, "setSSOAuthenticated");
		synchronized (m_mutex)
		{
			if (m_ssoState != SSOState.AUTHENTICATED)
			{
				m_ssoState = SSOState.AUTHENTICATED;
				// Wakes every caller blocked in testAndSetSSOState so they see AUTHENTICATED and
				// return true.
				m_mutex.notifyAll();
			}
		}
	}

	public ConfigManager getConfigManager()
	{
		return m_configManager;
	}

	public synchronized void setIncreasedTimeout(boolean enableIncreased)
	{
		int newValue = m_timer.setIncreased(enableIncreased);
		// A non-positive value from the timer leaves the session's interval unchanged.
		if (newValue > 0)
		{
			m_session.setMaxInactiveInterval(newValue);
			LOG.info(Logger.EVENT_SUCCESS, "New session max inactive interval (s): " + newValue);
		}
	}

	public int getMaxInactiveInterval()
	{
		// Reports the timer's default rather than the session's current, possibly increased,
		// interval.
		return m_timer.getDefault();
	}

	public void setDebuggingPort(int a_debuggingPort)
	{
		this.m_debuggingPort = a_debuggingPort;
	}

	public int getDebuggingPort()
	{
		return m_debuggingPort;
	}

	public boolean isDebuggingActive()
	{
		return m_debuggingPort != -1;
	}

	/**
	 * Each state is destroyed on its own new thread, so this returns before destruction finishes;
	 * clearing the map makes a second call return 0.
	 */
	private synchronized int destroyAll()
	{
		int n = 0;
		Iterator<ApplicationState> allStates = m_applications.values().iterator();
		while (allStates.hasNext())
		{
			new Thread(new ApplicationStateDestroyer(
					allStates.next(), m_configManager)).start();
			n++;
		}

		m_applications.clear();
		return n;
	}

	private static class ApplicationStateDestroyer implements Runnable
	{
		private final ApplicationState m_applState;
		private final ConfigManager m_configManager;

		public ApplicationStateDestroyer(ApplicationState a_application,
				ConfigManager a_configManager)
		{
			m_applState = a_application;
			m_configManager = a_configManager;
		}

		@Override
		public void run()
		{
			// Unregisters the state from the ConfigManager before destroying it.
			m_configManager.removeApplication(m_applState.getApplicationId());
			m_applState.destroy();
		}
	}
}
