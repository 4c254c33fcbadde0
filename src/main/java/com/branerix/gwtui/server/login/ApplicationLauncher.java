/*
 * Turns a login request into a running application: getInstance picks a launcher from the request
 * parameters, doAuthentication builds a connection spec and checks the user against the backend,
 * startApplication creates and registers the application state, and startWindow writes the startup
 * page for the first window. The fields m_connectionSpec, m_applicationState and m_authenticated
 * carry results between these calls, so they must run in that order. The constructor may find an
 * application state already stored under the requested applicationId, in which case authentication
 * and startApplication can be skipped. One subclass starts the LN application and the other starts
 * the user settings sessions.
 */
package com.branerix.gwtui.server.login;

import com.branerix.component.shared.SkinTheme;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.WindowState;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.erp.BackendConnection;
import com.branerix.gwtui.server.erp.ConnectionSpecFactory;
import com.branerix.gwtui.server.erp.ERPApplicationState;

import javax.resource.ResourceException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract class represents starting the application.
 */
abstract class ApplicationLauncher {

  /**
   * Taken from the applicationId request parameter and may be null; the subclasses use it as the
   * key when they create the new application state.
   */
  protected final String m_applicationId;
  /**
   * Looked up from the session in the constructor and replaced by startApplication; it stays null
   * until one of these finds or creates a state.
   */
  private ApplicationState m_applicationState;
  protected final HttpServletRequest    m_request;
  protected final SessionState          m_sessionState;
  protected final AuthenticationType    m_authType;
  protected final User                  m_user;
  protected ConnectionSpecImpl          m_connectionSpec;
  /**
   * Starts as the auth type's isSecure() value, so a secure auth type lets startApplication run
   * without a call to doAuthentication.
   */
  private boolean                       m_authenticated;

  /**
   * Implementations must assign m_connectionSpec; if it stays null, doAuthentication returns false
   * without contacting the backend.
   */
  abstract void createConnectionSpec() throws LoginException;
  abstract ApplicationState createApplState() throws LoginException;

  /**
   * Factory method. It decides which ApplicationLauncher to return based on a_request 
   * @param a_request
   * @param authType
   * @param user
   * @return
   * @throws LoginException
   */
  public static ApplicationLauncher getInstance(
          HttpServletRequest a_request, AuthenticationType authType, User user)
          throws LoginException {
      
    // The checks only test that a parameter is present, so an empty value still selects its
    // branch; settings wins over environments, which wins over profiles.
    ApplicationLauncher appLauncher;
    
    if (a_request.getParameter("settings") != null) {
      // The session code comes from the startupSession parameter and is null when that parameter
      // is absent.
      appLauncher = new UserSettingsApplLauncher(a_request, authType, user, a_request.getParameter("startupSession"));
    } else if (a_request.getParameter("environments") != null) {
      appLauncher = new UserSettingsApplLauncher(a_request, authType, user, "uigwt0101m000");
    } else if (a_request.getParameter("profiles") != null) {
      appLauncher = new UserSettingsApplLauncher(a_request, authType, user, "uigwt0102m000");
    } else {
      // Used when none of the settings, environments or profiles parameters is present.
      appLauncher = new LnApplLauncher(a_request, authType, user);
    }
    
    return appLauncher;
  }
  
  /**
   * This method is calling a backend to verify the combination userName/password to decide whether
   * the combination is valid or not.
   *
   * @return true if the combination is valid.
   * @throws LoginException exception represents a failure.
   */
  public final boolean doAuthentication() throws LoginException {

    // Reset first so that a failed call never leaves an earlier true result in place.
    m_authenticated = false;
    // A spec built earlier is reused rather than rebuilt, so each launcher builds its spec at most
    // once.
    if (m_connectionSpec == null) {
      createConnectionSpec();
    }

    if (m_connectionSpec != null) {
      // A new backend connection is created on each call, used only for this credential check and
      // not kept.
      BackendConnection connection = new BackendConnection(0);

      /* doing connect */
      if (connection.backendAuthenticate(m_connectionSpec)) {
        m_authenticated = true;
      }
    }

    return m_authenticated;
  }

  /**
   * After authentication the application can be started.
   *
   * @return ApplicationState
   * @throws LoginException exception represents a failure.
   */
  public final ApplicationState startApplication() throws LoginException {
    // Only the secure auth type or a successful doAuthentication allows this; otherwise a
    // RuntimeException is thrown instead of a LoginException.
    if (m_authenticated) {
      m_applicationState = createApplState();
      m_applicationState.setAuthenticated(m_user);
      // The new state is made the thread's current state before the locale, time zone and user
      // agent are set on it.
      ApplicationState.setThreadLocalApplicationState(m_applicationState);

      m_applicationState.setLocale(Utils.getLocaleLanguage(m_request));
      m_applicationState.setInforTimeZone(m_request.getParameter("inforStdTimeZone")); // Store user's current time zone offset received from client

      m_applicationState.setAuthType(m_authType);
      m_applicationState.setUserAgent(m_request.getHeader("User-Agent"));
    } else {
      throw new RuntimeException("not authenticated");
    }
    return m_applicationState;
  }

  /**
   * Starts the first window in the newly started application
   *
   * @param a_response
   * @throws Exception exception represents a failure.
   */
  public void startWindow(HttpServletResponse a_response) throws Exception {
    // Without a windowId a new window is created; a given windowId must already exist in the
    // application state or the request fails.
    String windowId = m_request.getParameter("windowId");
    if (StringUtils.isEmpty(windowId)) {
      WindowState window = m_applicationState.createWindowState();
      windowId = window.getWindowId();
      // if we have a webui id then set that onto our first window
      if (!StringUtils.isEmpty(m_request.getParameter("wpsession"))) {
          // The wpsession value is set only on a newly created window, never on an existing one.
          window.setWebuiId(m_request.getParameter("wpsession"));
      }
    } else {
      if (m_applicationState.getWindowState(windowId) == null) {
        throw new IllegalArgumentException("Wrong windowId passed:" + windowId);
      }
    }
    // parseBoolean returns false for null, so minimalUI is enabled only by a parameter equal to
    // true, ignoring case, and applies to both new and existing windows.
    if (Boolean.parseBoolean(m_request.getParameter("minimalUI"))) {
        WindowState window = m_applicationState.getWindowState(windowId);
        if (window != null) {
            window.setMinimalUI(true);
        }
    }

    String applicationKey = Utils.getApplicationKey(m_request);
    String module = "gwtui";
    // The shell parameter switches the loaded module from gwtui to shell.
    if (Boolean.parseBoolean(m_request.getParameter("shell"))) {
       module = "shell";         
    }
    String title = m_request.getParameter("startupArgument");
    // The title falls back from startupArgument to the user's default environment for this secure
    // flag and then to the login settings default; in cloud mode none of these lookups happen.
    if( !m_applicationState.getConfigManager().isCloudEnabled() && StringUtils.isEmpty(title) ) {
      title = m_applicationState.getConfigManager().getUserSettings(m_user).getDefaultEnvironment(m_authType.isSecure());
      if( StringUtils.isEmpty(title) ) {
        title = m_applicationState.getConfigManager().getProperties().getLoginSettings().getDefaultEnvironment();
      }
    }
    // Example: startupArgument PROD with cloud mode off gives "Infor LN UI - PROD"; with cloud
    // mode on, or no environment found, the title is just "Infor LN UI".
    title = !StringUtils.isEmpty(title) && !m_applicationState.getConfigManager().isCloudEnabled() ? "Infor LN UI - " + title : "Infor LN UI";
    GwtHtmlWriter.writeStartupHtmlDocument(a_response, module, title, Utils.getLanguageString(m_request), Utils.getLocaleLocale(m_request), m_applicationState.getMaxInactiveInterval(),
        m_applicationState.getApplicationId(), applicationKey, windowId, m_applicationState.getConfigManager().isCloudEnabled(), m_applicationState.getSkin(), m_applicationState.getConfigManager().getProperties().isTrace());
  }

  /**
   * @return true if an application state exists for the requested application id
   */
  public final boolean isApplicationStarted() {
    // Also true right after construction when the session already held a state for the requested
    // applicationId.
    return m_applicationState != null;
  }

  /**
   * Private, so only the nested launchers can extend this class; getSession() creates a session if
   * the request has none.
   */
  private ApplicationLauncher(HttpServletRequest a_request, AuthenticationType authType, User a_user) {
    m_authType = authType;
    m_request = a_request;
    m_sessionState = SessionState.getSessionState(a_request.getSession());
    m_user = a_user;
    m_authenticated = m_authType.isSecure();
    m_applicationId = a_request.getParameter("applicationId");
    m_applicationState = m_sessionState.getApplicationState(m_applicationId);

  }

  /**
   * Launcher for the LN application.
   */
  private static class LnApplLauncher extends ApplicationLauncher {
    /**
     * Holds the factory so that the user profile it resolves while building the spec can be read
     * afterwards.
     */
    private ConnectionSpecFactory m_factory;
    private UserProfile m_userProfile;

    public LnApplLauncher(HttpServletRequest a_request, AuthenticationType authType, User a_user) {
      super(a_request, authType, a_user);
    }

    @Override
    void createConnectionSpec() throws LoginException {
      m_factory = new ConnectionSpecFactory(m_sessionState.getConfigManager(), m_user);
      String logicalId = m_request.getParameter("LogicalId");
      String environmentName = m_request.getParameter("startupArgument");
      String requestedProfile = m_request.getParameter("profileName");
      // isNotBlank treats whitespace-only values as absent, so LogicalId wins over
      // startupArgument, and saved user settings are used only when both are blank.
      if( StringUtils.isNotBlank(logicalId) ) {
        m_connectionSpec = m_factory.createConnectionSpecForLogicalId(m_authType.isSecure(), logicalId, requestedProfile);

      } else if( StringUtils.isNotBlank(environmentName) ) {
        m_connectionSpec = m_factory.createConnectionSpecForEnvironment(m_authType.isSecure(), environmentName, requestedProfile);

      } else {
        m_connectionSpec = m_factory.createConnectionSpecFromUserSettings(m_authType.isSecure());

      }

      // Read after the spec is built, because createApplState later needs it for the ERP state and
      // its skin.
      m_userProfile = m_factory.getUserProfile();

      setClientLanguageAndLocale(m_connectionSpec, m_request);

      // if SessionState is in debug mode, then load drivers overrides.
      if (m_sessionState.isDebuggingActive()) {
        // In debug mode the activation type and port are overridden after the spec is built,
        // replacing the values the factory chose.
        int debuggingPort = m_sessionState.getDebuggingPort();
        // now override connection settings
        m_connectionSpec.setActivationType("socketout");
        m_connectionSpec.setPort(debuggingPort);
      }
    }

    @Override
    ApplicationState createApplState() throws LoginException {
      // The spec may still be null here when the secure auth type skipped doAuthentication.
      if (m_connectionSpec == null) {
        createConnectionSpec();
      }

      // Passing null records the client host and IP only on the spec, because the ERP state does
      // not yet exist.
      saveClientInfo(null);

      ERPApplicationState erpApp = m_sessionState.createErpApplicationState(m_applicationId, m_userProfile);

      // In debug mode the connection is made synchronously so failures surface here; the new state
      // is removed from the session first so a failed login leaves no state under that id.
      if (m_sessionState.isDebuggingActive()) {
        try {
          erpApp.connect(m_connectionSpec);
        } catch (ResourceException e) {
          m_sessionState.removeApplicationState(m_applicationId);
          // A backend connection cause gets the more specific connect-failed message with its own
          // text; any other cause gets the generic login failure.
          if (e.getCause() instanceof BaanConnectionException) {
            throw new LoginException(e.getCause(), "mess.connect.failed", e.getCause().getMessage());
          }
          throw new LoginException(e, "mess.login.failure");
        }
      } else {
        // Otherwise the connection is started asynchronously, and its errors are not reported by
        // this method.
        erpApp.connectAsync(m_connectionSpec);
      }

      erpApp.setSkin(m_userProfile.getSkin());

      // done, we have a valid login
      return erpApp;
    }

    private void setClientLanguageAndLocale(ConnectionSpecImpl a_connectionSpec, HttpServletRequest a_request) {
      // Set LN session language or user global profile as future client language
      String clientLanguage = Utils.getLanguageString(a_request).replace("_", "-");
      a_connectionSpec.setClientLanguage(clientLanguage);

      // Set LN session locale, which by default is the same as language (unless it was redefined by user in Profiles Settings page)
      String clientLocale = Utils.getLocaleString(a_request).replace("_", "-");
      a_connectionSpec.setClientLocale(clientLocale);
    }

  }

  /**
   * Launcher for the configuration sessions; m_startupSession holds the session code chosen in
   * getInstance.
   */
  private static class UserSettingsApplLauncher extends ApplicationLauncher {
    private ConnectionSpecFactory m_factory;
    private final String m_startupSession;

    public UserSettingsApplLauncher(HttpServletRequest a_request, AuthenticationType authType, User a_user, String startupSession) {
      super(a_request, authType, a_user);
      this.m_startupSession = startupSession;
    }

    @Override
    void createConnectionSpec() throws LoginException {
      m_factory = new ConnectionSpecFactory(m_sessionState.getConfigManager(), m_user);
      String environmentName = m_request.getParameter("startupArgument");
      // A non-blank startupArgument wins and is used with an empty profile name; the profiles
      // session otherwise uses saved user settings, and every other session uses the default
      // environment.
      if( StringUtils.isNotBlank(environmentName) ) {
        m_connectionSpec = m_factory.createConnectionSpecForEnvironment(m_authType.isSecure(), environmentName, StringUtils.EMPTY);

      } else if( "uigwt0102m000".equals(m_startupSession) ) {
        m_connectionSpec = m_factory.createConnectionSpecFromUserSettings(m_authType.isSecure());

      } else {
        m_connectionSpec = m_factory.createConnectionSpecFromDefaultEnvironment(m_authType.isSecure());
      }
    }

    @Override
    ApplicationState createApplState() throws LoginException {
      if (m_connectionSpec== null) {
        createConnectionSpec();
      }
      // parseBoolean gives false when fromMingle is absent.
      boolean fromMingle = Boolean.parseBoolean(m_request.getParameter("fromMingle"));
      ApplicationState applicationState = m_sessionState.createConfigApplicationState(m_applicationId, m_startupSession, fromMingle);

      // setup skin if needed
      UserProfile userProfile = m_factory.getUserProfile();
      // The skin is set only when the factory resolved a user profile; a non-empty skin parameter
      // then overrides the profile's skin.
      if (userProfile != null) {
        String skin = m_request.getParameter("skin");
        SkinTheme skinTheme;
        if (!StringUtils.isEmpty(skin)) {
          skinTheme = SkinTheme.strToEnum(skin);
        } else {
          skinTheme = userProfile.getSkin();
        }

        applicationState.setSkin(skinTheme);
      }

      // Unlike the LN launcher, this records the client location on the application state as well
      // as on the spec.
      saveClientInfo(applicationState);

      return applicationState;
    }
  }

  /** Save clientHost and clientIP */
  protected void saveClientInfo(ApplicationState applState) {
    ClientLocation location = ClientLocation.getInstance(m_request);
    String clientIpAddress = location.getIP();
    String clientHostname = location.getHostname();

    // Null host or IP values are skipped, so the spec keeps whatever values it already had.
    if (m_connectionSpec != null) {
      if (clientHostname != null) {
        m_connectionSpec.setClientLocationHost(clientHostname);
      }

      if (clientIpAddress != null) {
        m_connectionSpec.setClientLocationIP(clientIpAddress);
      }
    }//if connectionSpec != null

    if( applState != null ) {
      applState.saveClientLocation(location);
    }
  }

}
