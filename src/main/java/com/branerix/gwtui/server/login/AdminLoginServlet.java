package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.WindowState;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.login.authentication.DigestHeader;
import com.branerix.gwtui.server.login.authentication.DigestingAuthenticator;
import com.branerix.gwtui.server.util.HostUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.ValidationException;

/**
 * The AdminLoginServlet enables administrative access to the Web User Interface.
 */
@SuppressWarnings("serial")
public class AdminLoginServlet extends HttpServlet {
  /** Logger instance. */
  private static final Logger LOG = ESAPI.getLogger(AdminLoginServlet.class);
  /** Servlet API major and minor number */
  private static final int SERVLET_API_MAJOR = 2, SERVLET_API_MINOR = 5;
  /** Constants for administrative user name and language */
  private static final String ADMINISTRATOR = "Administrator", ADMIN_LANGUAGE = "en_US";

  @Override
  public void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException {
    LOG.info(Logger.EVENT_SUCCESS, "doGet()");
    // Unsupported browsers get an error page with status 200 and never reach authentication.
    if( !BrowserDetectAndValidate.isInforSupportedBrowser(a_request) ) {
      ErrorPage errorPage = ErrorPage.getInstance(LabelResolver.getInstance(Utils.getLocaleLanguage(a_request)).getText("mess.browser.compliance"));
      errorPage.render(a_response, 200);
      return;
    }
    try {

      ClientLocation client = ClientLocation.getInstance(a_request);
      if( digestLogin(a_request, a_response) ) {
        SessionState sessionState = SessionState.getSessionState(a_request.getSession());
        // The admin application starts only when the session carries the administrator flag;
        // otherwise the response stays as the digest exchange left it.
        if( sessionState.isAuthenticated(ADMINISTRATOR) ) {
          // An older container throws IllegalStateException here, which the generic catch turns
          // into an error page before any admin application state is created.
          checkSupportedServletApi(getServletContext());
          LOG.always(Logger.SECURITY_SUCCESS, "Administrator authenticated; " + client);
          startAdminApplication(a_request, a_response, sessionState);
        }
      } else {
        LOG.always(Logger.SECURITY_FAILURE, "Unauthorized; " + client);
      }

    } catch( ValidationException e ) {
      // Validation errors from the digest exchange are rendered and logged as security failures,
      // apart from other errors.
      ErrorPage errorPage = ErrorPage.getInstance(a_request, e);
      errorPage.render(a_response);
      LOG.always(Logger.SECURITY_FAILURE, "Digest authentication error", e);

    } catch( Exception e ) {
      // This should never, ever happen. In a web request such error causes
      // server to return generic error page. So, all logins failures
      // MUST be handled before this point.
      ErrorPage errorPage = ErrorPage.getInstance(a_request, e);
      errorPage.render(a_response);
      LOG.error(Logger.EVENT_FAILURE, "Authentication failed", e);
    }

  }// doGet()

  /**
   * The servlet container must support Servlet API 2.5 or higher to be
   * compatible with the AdminLoginServlet dependencies.
   * 
   * @param servletContext
   */
  private void checkSupportedServletApi(ServletContext servletContext) {
    // Versions are folded into one number as major*10+minor, so 2.5 becomes 25 and a 3.0 container
    // gives 30; the ordering holds only while minor versions stay below 10.
    int required = SERVLET_API_MAJOR * 10 + SERVLET_API_MINOR;
    int actual = servletContext.getMajorVersion() * 10 + servletContext.getMinorVersion();

    if( actual < required ) {
      throw new IllegalStateException("Web server does not support Servlet API 2.5");
    }

  }// checkSupportedServletApi(Servlet)

  private void startAdminApplication(HttpServletRequest a_request, HttpServletResponse a_response, SessionState sessionState) throws Exception {
    String applicationId;
    // The application id is pre-created here when none is passed in the request.
    ApplicationState application;
    String windowId;
    // Without applicationId a new admin application is created and bound to the Administrator
    // user; a supplied id must already exist in this session or the request fails.
    applicationId = a_request.getParameter("applicationId");
    if( StringUtils.isEmpty(applicationId) ) {
      applicationId = ApplicationState.getNextApplicationId();
      application = sessionState.createAdminApplicationState(applicationId);
      application.setAuthenticated(new User(ADMINISTRATOR));
      application.setUserAgent(a_request.getHeader("User-Agent"));
    } else {
      application = sessionState.getApplicationState(applicationId);
      if( application == null ) {
        throw new IllegalArgumentException("Wrong applicationId passed:" + applicationId);
      }
    }
    // Set before windows are created or looked up, so later code on this thread sees this
    // application.
    ApplicationState.setThreadLocalApplicationState(application);
    windowId = a_request.getParameter("windowId");
    // An empty windowId opens a new window; a supplied one must already belong to the application.
    if( StringUtils.isEmpty(windowId) ) {
      WindowState window = application.createWindowState();
      windowId = window.getWindowId();
    } else {
      if( application.getWindowState(windowId) == null ) {
        throw new IllegalArgumentException("Wrong windowId passed:" + windowId);
      }
    }

    // Language and locale are always en_US for the admin UI, whatever the browser sends.
    GwtHtmlWriter.writeStartupHtmlDocument(a_response, "gwtui", ADMIN_LANGUAGE, LocaleUtils.toLocale(ADMIN_LANGUAGE), application.getMaxInactiveInterval(),
        application.getApplicationId(), "adminkey", windowId, application.getConfigManager().isCloudEnabled(), application.getSkin(), false);

  }// startAdminApplication(HttpServletRequest, HttpServletResponse,
   // SessionState)

  private DigestHeader generateChallenge(SessionState a_sessionState) {
    // One challenge is kept per session: it is built on the first request and reused afterwards,
    // so the nonce sent in the challenge is the one the reply is checked against.
    if( a_sessionState.getChallenge() == null ) {
      // Create new challenge for a subsequent request in current session.
      // There is just one administrative user.
      DigestHeader challenge = new DigestHeader(ADMINISTRATOR + "@" + HostUtil.getLocalHostName(), DigestingAuthenticator.generateNonce("NONCE_SECRET_PLACEHOLDER"), "htmlui",
          "auth");
      a_sessionState.setChallenge(challenge);
    }

    return a_sessionState.getChallenge();
  }// generateChallenge()

  private DigestingAuthenticator.AuthenticationCallback createAdminAuthenticationCallback(HttpServletRequest a_request) {
    SessionState sessionState = SessionState.getSessionState(a_request.getSession());
    // The properties are taken from the session's config manager when the callback is built.
    final WebuiProperties properties = sessionState.getConfigManager().getProperties();
    // Method getPasswordForUser() returns password stored in Webui configuration
    // memory model.
    return new DigestingAuthenticator.AuthenticationCallback() {

      @Override
      public String getPasswordForUser(String a_user) {
        // Only the Administrator name has a password; any other user name yields null. When no
        // admin password is configured, a built-in default is returned.
        if( ADMINISTRATOR.equals(a_user) ) {
          String password = properties.getPassword("general/adminpassword");
          if( password == null ) {
            // default admin password
            password = "ADMIN_PASSWORD_PLACEHOLDER";
          }
          return password;
        }
        // There is just one administrative user.
        return null;
      }

    };

  }// createAdminAuthenticationCallback(HttpServletRequest)

  private boolean digestLogin(HttpServletRequest a_request, HttpServletResponse a_response) throws ValidationException {

    SessionState sessionState = SessionState.getSessionState(a_request.getSession());
    // Once the administrator flag is set, every later request in this session skips the digest
    // exchange.
    if( sessionState.isAuthenticated(ADMINISTRATOR) ) {
      // Administrator has been authenticated in this session.
      // Trust the session state.
      return true;
    } else {
      // do digest authentication
      if( DigestingAuthenticator.handleDigestAuthentication(a_request, a_response, generateChallenge(sessionState), createAdminAuthenticationCallback(a_request)) ) {
        // good login
        sessionState.setAuthenticated(ADMINISTRATOR, true);// remember the login, next time no need to re-authenticate
        return true;
      }
    }
    // unauthorized
    return false;
  }// digestLogin(HttpServletRequest, HttpServletResponse)

}// class AdminLoginServlet
