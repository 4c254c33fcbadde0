package com.branerix.gwtui.server.deployer;

import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.GenericDeploymentSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.login.authentication.DigestHeader;
import com.branerix.gwtui.server.login.authentication.DigestingAuthenticator;
import com.branerix.gwtui.server.util.HostUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.ValidationException;

/**
 * WorkbenchDeployerServlet handles http put and get requests sent by Workbench.
 * In the <code>doPut</code> stage, the uploaded archive is prepared for
 * deployment on the detected application server. In the <code>doGet</code>
 * stage, the requested command (ping, deploy or start) is executed.
 */
public class WorkbenchDeployerServlet extends HttpServlet {

  private static final String KEY_DEPLOYER_USERNAME = "deployer";
  private static final String NONCE_PRIVATE_KEY = "NONCE_KEY_PLACEHOLDER";
  private static final String CHALLENGE_OPAQUE = "htmlui";
  private static final long serialVersionUID = 1L;

  private ApplicationServer m_appServer;
  private File m_configPath;

  private static final Logger LOG = ESAPI.getLogger(WorkbenchDeployerServlet.class);

  /**
   * Initialize Deployer Servlet. It will get the configuration manager and
   * detect the present application server.
   * 
   * @see javax.servlet.http.HttpServlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init(ServletConfig a_config) throws ServletException {
    super.init(a_config);

    // Requests are refused in authorize() when the config directory is null.
    ConfigManager configManager = ContextListener.getConfigManager(getServletContext());
    m_configPath = configManager.getConfigDir();
    String serverInfo = getServletContext().getServerInfo();
    m_appServer = getAppServer(serverInfo);
    // Unsupported servers are rejected per request in authorize()
    if (m_appServer != null) {
      m_appServer.init(a_config);

      LOG.info(Logger.EVENT_UNSPECIFIED, "Workbench Deployer init() method called. Application Server: " + m_appServer.getType());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doPut(HttpServletRequest a_request, HttpServletResponse a_response) {

    // Log the request being made:
    LOG.info(Logger.EVENT_UNSPECIFIED, "HTTP PUT request: " + a_request.getRequestURI() + "?" + a_request.getQueryString());

    String targetString = null;
    final ResponseMessage response; // Initialize message for response

    // authorize has already written the error response, so the method only returns here.
    if (!authorize(a_request, a_response)) {
      return;
    }

    // Prepare - Upload the deployment ear thru a stream
    try {
      // Get parameters
      targetString = getUrlParameter(a_request, "target");

      // Reads the uploaded archive from the request body.
      response = m_appServer.prepareArchive(targetString, a_request);

    } catch (final ValidationException e) {
      handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      return;
    } catch (final DeployerException e) {
      handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      return;
    }

    LOG.info(Logger.EVENT_SUCCESS, "HTTP PUT request succeeded for target: " + targetString);

    // Set the response within the header response
    a_response.addHeader("WorkbenchDeployer", response.getResponseMessage());
    // The message travels in the WorkbenchDeployer header and the outcome in the status code.
    a_response.setStatus(response.getResponseCode());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException {

    // Log the request being made:
    LOG.info(Logger.EVENT_UNSPECIFIED, "HTTP GET request: " + a_request.getRequestURI() + "?" + a_request.getQueryString());

    ResponseMessage response = null; // Initialize response
    String targetString;
    String commandString;

    if (!authorize(a_request, a_response)) {
      return;
    }

    // Start/Restart - Start or Restart the application
    try {
      // Get parameters
      targetString = getUrlParameter(a_request, "target");
      commandString = getUrlParameter(a_request, "command");
    } catch (final ValidationException e) {
      handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      return;
    }

    // Cleanup after each executed command deletes the EAR from the PUT. Every DEPLOY therefore
    // needs a fresh upload first.
    try {

      Command command = Command.getCommand(commandString);
      // PING is answered before any server command runs and without cleanup. It returns 302 with a
      // ping header.
      if (command == Command.PING) {
        a_response.addHeader("ping", "WBDEPLOYERSERVLET");
        a_response.setStatus(HttpServletResponse.SC_FOUND);
        return;
      }

      // Execute the given command either DEPLOY OR START
      response = m_appServer.executeCommand(targetString, command, a_request, a_response);

      // Cleanup all resources
      if (!m_appServer.cleanup()) {
        LOG.error(Logger.EVENT_FAILURE, "Failed to cleanup resources");
      }

    } catch (final DeployerException e) {
      handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      return;
    }

    LOG.info(Logger.EVENT_SUCCESS, "HTTP GET request succeeded for target: " + targetString);

    // Set the response within the header response
    a_response.addHeader("WorkbenchDeployer", response.getResponseMessage());
    a_response.setStatus(response.getResponseCode());
  }

  /**
   * Authorize the user accessing the service.
   * 
   * @param a_request
   * @param a_response
   * @return <code>true</code> when authorized.
   */
  private boolean authorize(HttpServletRequest a_request, HttpServletResponse a_response) {
    // The order matters: an unsupported server gets 503 before any authentication is attempted.
    if (m_appServer == null) {
      handleError(a_response, HttpServletResponse.SC_SERVICE_UNAVAILABLE,
          new DeployerException("Application Server type not supported."));
      return false;
    }

    if (m_configPath == null) {
      handleError(a_response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new DeployerException("Configuration path not known."));
      return false;
    }

    if (!digestLogin(a_request, a_response)) {
      handleError(a_response, HttpServletResponse.SC_UNAUTHORIZED, new DeployerException("Authentication failed."));
      return false;
    }
    return true;
  }

  /**
   * Handle an occurring error in operation. Prepares an error response to be
   * sent back to the connected client.
   * 
   * @param a_response to be sent
   * @param a_responseCode to be returned in response
   * @param a_exception to be logged
   */
  private void handleError(HttpServletResponse a_response, int a_responseCode, Exception a_exception) {
    try {
      // Cleanup runs only for deployer errors, not for validation errors. m_appServer can be null
      // when authorize rejects an unsupported server.
      if (a_exception instanceof DeployerException && m_appServer != null && !m_appServer.cleanup()) {
        LOG.error(Logger.EVENT_FAILURE, "Failed to cleanup resources");
      }

      a_response.sendError(a_responseCode, a_exception.getMessage());
      LOG.error(Logger.EVENT_FAILURE, a_exception.getMessage(), a_exception);
    } catch (IOException e) {
      // If sendError fails, the status code is still set.
      a_response.setStatus(a_responseCode);
      LOG.error(Logger.EVENT_FAILURE, a_exception.getMessage(), a_exception);
    }
  }

  /**
   * Retrieve the application server information object, tomcat, jboss or
   * websphere
   * 
   * @param a_serverInfo info string from application server
   * @return application server instance, or <code>null</code> if not supported
   */
  private static final ApplicationServer getAppServer(String a_serverInfo) {
    ApplicationServer server = null;
    if (a_serverInfo != null) {
      // Matching ignores case and the first match wins, so the order of these checks decides the
      // type.
      if (a_serverInfo.toLowerCase().contains("tomcat")) {
        server = new TomcatApplicationServer();
      } else if (a_serverInfo.toLowerCase().contains("jboss")) {
        server = new JBossApplicationServer();
      } else if (a_serverInfo.toLowerCase().contains("websphere")) {
        server = new WebSphereApplicationServer();
      }
    }

    return server;
  }

  /**
   * Login by means of digest authentication. If successful, store authentication
   * information in session state.
   * 
   * @param a_request
   * @param a_response
   * @return false, if login failed
   */
  private boolean digestLogin(HttpServletRequest a_request, HttpServletResponse a_response) {
    SessionState sessionState = SessionState.getSessionState(a_request.getSession());

    // Once digest login succeeds, the session flag lets later requests in the same session skip
    // authentication.
    if (sessionState.isAuthenticated(KEY_DEPLOYER_USERNAME)) {
      return true;
    }

    if (DigestingAuthenticator.handleDigestAuthentication(a_request, a_response, generateChallenge(sessionState),
        createDeployerAuthenticationCallback(a_request))) {
      sessionState.setAuthenticated(KEY_DEPLOYER_USERNAME, true);
      return true;
    }

    return false;
  }

  /**
   * Generate challenge for digest authentication, kept in the session state.
   * 
   * @return the challenge
   */
  private DigestHeader generateChallenge(SessionState a_sessionState) {
    // The challenge is created once per session and reused, so the nonce stays the same for the
    // whole session.
    if (a_sessionState.getChallenge() == null) {
      // The realm is "deployer@" followed by the local host name, and the qop is "auth".
      final DigestHeader challenge = new DigestHeader(KEY_DEPLOYER_USERNAME + '@' + HostUtil.getLocalHostName(),
        DigestingAuthenticator.generateNonce(NONCE_PRIVATE_KEY), CHALLENGE_OPAQUE, "auth");
      a_sessionState.setChallenge(challenge);
    }
    return a_sessionState.getChallenge();
  }

  /**
   * Create an AuthenticationCallback instance for digest authentication
   * 
   * @return DigestingAuthenticator.AuthenticationCallback instance
   */
  private DigestingAuthenticator.AuthenticationCallback createDeployerAuthenticationCallback(HttpServletRequest a_request) {
    SessionState sessionState = SessionState.getSessionState(a_request.getSession());
    WebuiProperties properties = sessionState.getConfigManager().getProperties();
    final GenericDeploymentSettings genSettings = properties.getGenericDeploymentSettings();
    return new DigestingAuthenticator.AuthenticationCallback() {
      @Override
      public String getPasswordForUser(final String a_username) {
        // Only the "deployer" account has a password. Any other user name gets null.
        if (KEY_DEPLOYER_USERNAME.equals(a_username)) {
          return genSettings.getDeployerPassword();
        } else {
          return null; // Only account is "deployer"
        }
      }
    };
  }

  /**
   * Retrieve a given parameter from the URL. The input is validated by ESAPI.
   * 
   * @param a_request The request from which to extract the parameter
   * @param a_parameter The parameter to output
   * @return Returns the parameter
   * @throws ValidationException in case invalid data was inputed.
   */
  private String getUrlParameter(HttpServletRequest a_request, String a_parameter) throws ValidationException {
    // ESAPI validates the value and throws ValidationException on invalid input. Both callers
    // report that as 500.
    final String parameterValue = ESAPI.httpUtilities().getParameter(a_request, a_parameter);
    return parameterValue;
  }
}
