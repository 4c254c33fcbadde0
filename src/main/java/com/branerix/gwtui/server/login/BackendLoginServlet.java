package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.LoginRequestException;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.LogicalId;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.login.authentication.BasicAuthenticator;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Servlet tries to verify users by LN backend using basic authentication.
 * Typical usage: user opens the page with startupArgument=ENV.
 * In case of success servlet writes the startup page of the first window.
 * 
 */
public class BackendLoginServlet extends HttpServlet {

  private static final Logger LOG = ESAPI.getLogger(BackendLoginServlet.class);

  public void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException {
	LOG.info(Logger.EVENT_UNSPECIFIED, "doGet()");

    try {
      // Realm resolution order: the LogicalId's environment, then startupArgument, then the
      // configured default environment. The result is URL-encoded, so "my env" becomes "my+env",
      // and serves both as the challenge realm and as the session key for the user.
      String realm = "";
      WebuiProperties properties = ContextListener.getConfigManager(getServletContext()).getProperties();
      String logicalId = a_request.getParameter("LogicalId");
      if( StringUtils.isNotBlank(logicalId) ) {
		  LogicalId lid = properties.getLogicalIdAccessor().getByName(logicalId);
          if (lid == null) {
            throw new LoginRequestException("mess.login.logicalid", logicalId);
          }
          realm = lid.getEnvironment();
      }
      if( StringUtils.isBlank(realm) ) {
        realm = a_request.getParameter("startupArgument");
      }

      if (StringUtils.isBlank(realm)) {
        realm = properties.getLoginSettings().getDefaultEnvironment();
      }
      if (realm != null) {
        realm = URLEncoder.encode(realm, "UTF-8");
      }

      // login by user from session
      User user = getUserFromSession(a_request, realm);

      // A user stored under this realm in the session skips the Basic header; without either, a
      // challenge is sent and nothing else runs.
      if (user == null) {
        // check headers for user info. Parse standaredBasicAuth
        user = BasicAuthenticator.processAuthHeader(a_request);        
        if (user == null) {
          BasicAuthenticator.sendAuthChallenge(a_response, realm);
          return;
        }
      }

      ApplicationLauncher launcher = ApplicationLauncher.getInstance(a_request, AuthenticationType.BACKEND, user );
      // An existing application named by applicationId skips authentication and only opens a
      // window.
      if (!launcher.isApplicationStarted()) {
        //doAuthentication
        boolean authenticated = launcher.doAuthentication();
        if (!authenticated) {
          // no auth, sending new challenge
          BasicAuthenticator.sendAuthChallenge(a_response, realm);
          
          return;
        }
        // The user is stored only after the backend accepts the credentials, so later requests for
        // this realm reuse them.
        addUserToSession(a_request, realm, user);
        //create application state and rewrite it into session
        launcher.startApplication();
      }
      // Creating the first window object
      launcher.startWindow(a_response);

    } catch (Exception e) {
      ErrorPage errorPage = ErrorPage.getInstance(a_request, e);
      errorPage.render(a_response);
      LOG.error(Logger.EVENT_FAILURE, "Authentication failed", e);
    }

  }


  /**
   * Add user to the session under specified a_environment key
   * @param a_request
   * @param a_environment
   * @param a_user
   */
  private void addUserToSession(final HttpServletRequest a_request, final String a_environment, final User a_user) {
    // May create the session, while the lookup in getUserFromSession passes false so reading never
    // creates one.
    HttpSession session = a_request.getSession(true);
    SessionState state = SessionState.getSessionState(session);
    state.addBackendAuthUser(a_environment, a_user);
  }

  /**
   * Get user from the session for specified a_environment
   * @param a_request
   * @param a_environment
   * @return
   */
  private User getUserFromSession(final HttpServletRequest a_request, final String a_environment) {
    HttpSession session = a_request.getSession(false);
    if (session != null) {
      SessionState state = SessionState.getSessionState(session);
      return state.getBackendAuthUser(a_environment);
    }
    return null;
  }

}
