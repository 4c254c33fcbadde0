/*
 * Routes startup GET requests for the web UI either to a login servlet chosen by authentication
 * type or to a bootstrap page that gives the browser a fresh application ID. init resolves the
 * named dispatcher for the configured type once and stores it in the ConfigManager. doGet reads
 * that dispatcher for every request that carries an application ID. doGet first validates the
 * known parameters, hides some endpoints in cloud mode and checks the browser, then adds
 * path-implied parameters through a request wrapper before forwarding. Requests without an
 * application ID get a throttled session and an HTML page whose script carries a new ID, while
 * doPost disconnects a window session.
 */
package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.rpc.BackendService;
import com.branerix.gwtui.server.util.HttpUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Logger;
import org.owasp.esapi.Validator;
import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.errors.ValidationException;
import org.owasp.esapi.reference.DefaultEncoder;

/**
 * Central servlet that routes requests to the login servlets according to the configured authentication type.
 */
public class LoginServlet extends HttpServlet {
    /** ESAPI logging */
    private static final Logger LOG = ESAPI.getLogger(LoginServlet.class);
    /** Servlet handling backend user logins */
    private static final String BACKEND_LOGIN_SERVLET = "BackendLoginServlet"; //$NON-NLS-1$
    /** Servlet handling Windows integrated authentication user logins */
    private static final String WAFFLE_SERVLET = "WaffleLoginServlet"; //$NON-NLS-1$
    /** Servlet handling ADFS single sign-on user logins */
    private static final String IFS_SERVLET = "IfsLoginServlet"; //$NON-NLS-1$
    /** Last startup request time per client address */
    private static final Map<String, Long> m_clientList = new HashMap<String, Long>();
    /** ESAPI validator for parameters */
    private final Validator m_validator = ESAPI.validator();

    /**
     * Overlays extra parameters on the wrapped request, so forwarded servlets see path-implied
     * values such as settings=true that the client never sent. Only getParameter is overridden, so
     * getParameterMap and getParameterNames still show just the original request's parameters.
     */
    private static class LoginServletRequestWrapper extends HttpServletRequestWrapper {
        private final HashMap<String, String> m_parameters;

        public LoginServletRequestWrapper(final HttpServletRequest a_request, final HashMap<String, String> a_parameters) {
            super(a_request);
            m_parameters = a_parameters;
        }

        @Override
        public String getParameter(final String name) {

            // Added values take precedence over client values with the same name. For example, a
            // /settings request sent with settings=false still reads "true" here.
            if (m_parameters.containsKey(name)) {
                return (m_parameters.get(name));
            }

            return super.getParameter(name);
        }
    }

    /**
     * Runs once at servlet start. An authentication type outside the three handled makes
     * getDispatcherName throw IllegalArgumentException, which fails init. Per the Servlet API,
     * getNamedDispatcher returns null when no servlet of that name is registered, and that value
     * is stored unchanged.
     */
    @Override
    public void init(ServletConfig a_configuration) throws ServletException {
        super.init(a_configuration);
        ConfigManager configManager = ContextListener.getConfigManager(getServletContext());
        String dispatcherName = getDispatcherName(configManager.getProperties().getAuthenticationType());
        RequestDispatcher dispatcher = this.getServletContext().getNamedDispatcher(dispatcherName);
        configManager.setAuthDispatcher(dispatcher);
        LOG.info(Logger.EVENT_SUCCESS, "Initialization completed"); //$NON-NLS-1$
    }

    @Override
    public void doGet(final HttpServletRequest a_request, final HttpServletResponse a_response) throws IOException {
        HttpServletRequest request = a_request;
        // When isValid returns false it has already rendered an error page, so nothing more is
        // written here.
        if (!isValid(request, a_response)) {
            return;
        }
        ConfigManager configManager = ContextListener.getConfigManager(getServletContext());
        String path = request.getServletPath();
        // Computed before the cloud check because both that check and the later parameter wrapping
        // use it.
        boolean environments = path.endsWith("/environments");
        String startupSession = request.getParameter("startupSession");
        // In cloud mode, the /environments path and any startupSession matching this pattern
        // (compared in lower case) get a 404, so the endpoint appears absent.
        if ((environments || (startupSession != null && startupSession.toLowerCase().matches("uigwt010[15]m000"))) && configManager.isCloudEnabled()) {
            // Cloud environment, hide this endpoint
            a_response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // User's browser must support Infor UI Components minimum requirements
        if (!BrowserDetectAndValidate.isInforSupportedBrowser(request)) {
            // The message text is looked up in the request's language, which Utils falls back to
            // en_US. The status stays 200 so that the browser shows the message page.
            ErrorPage errorPage = ErrorPage.getInstance(
                    LabelResolver.getInstance(Utils.getLocaleLanguage(request)).getText("mess.browser.compliance")); //$NON-NLS-1$
            errorPage.render(a_response, HttpServletResponse.SC_OK);
            return;
        }
        LOG.info(Logger.EVENT_UNSPECIFIED, "doGet(): forwarding now"); //$NON-NLS-1$

        // The guard keeps the URL and cookie string building in logRequest from running when debug
        // logging is off.
        if (LOG.isDebugEnabled()) {
            logRequest(request);
        }

        try {
            boolean logicalIdParameter = StringUtils.isNotEmpty(request.getParameter("LogicalId"));
            boolean appIdParameter = StringUtils.isNotEmpty(request.getParameter("applicationId"));
            // This flag is only the client's value; it is raised to true below when the path ends
            // in /settings.
            boolean settingsParameter = Boolean.parseBoolean(request.getParameter("settings"));
            boolean settingsURL = path.endsWith("/settings");
            boolean standalone = path.endsWith("/standalone");
            boolean profiles = path.endsWith("/profiles");
            HashMap<String, String> addedParameters = new HashMap<>();

            // Add the parameters implied by the servlet path and assign an application ID where needed
            if (settingsURL) {
                addedParameters.put("settings", "true");
                settingsParameter = true;
            }
            if (standalone) {
                addedParameters.put("shell", "true");
            }
            if (environments) {
                addedParameters.put("environments", "true");
            }
            if (profiles) {
                addedParameters.put("profiles", "true");
            }
            // A new ID is assigned when none was sent and the request has no LogicalId, or is for
            // the standalone shell, or is for settings. Example: /standalone?LogicalId=x gets an
            // ID and is forwarded. A plain request with LogicalId=x and no ID falls through to the
            // bootstrap page.
            if (!appIdParameter && (!logicalIdParameter || standalone || settingsParameter)) {
                addedParameters.put("applicationId", ApplicationState.getNextApplicationId());
                appIdParameter = true;
            }
            // The request is wrapped only when something was added; otherwise the original object
            // is forwarded.
            if (!addedParameters.isEmpty()) {
                request = new LoginServletRequestWrapper(request, addedParameters);
            }

            if (appIdParameter) {
                // application should be started now, redirect to the starting servlet
                RequestDispatcher dispatcher;
                // Paths ending in /login always go to the backend login servlet, whatever
                // authentication type is configured. All other paths use the dispatcher stored by
                // init.
                if (path.endsWith("/login")) {
                    dispatcher = getServletContext().getNamedDispatcher(BACKEND_LOGIN_SERVLET);
                } else {
                    dispatcher = configManager.getAuthDispatcher();
                }
                dispatcher.forward(request, a_response);
            } else {
                // start authenticate user and then start the application
                preventDuplicateSession(request);
                // This runs even when preventDuplicateSession only slept and created no session.
                determineApplicationId(request, a_response);
            }
        } catch (Exception e) {
            // Failures while forwarding or writing the page are rendered through the shared error
            // page and logged, so no exception leaves this block.
            ErrorPage errorPage = ErrorPage.getInstance(request, e);
            errorPage.render(a_response);
            LOG.error(Logger.EVENT_FAILURE, "doGet() failed", e); //$NON-NLS-1$
        }
    }

    /**
     * @return true if the parameters are valid
     */
    private boolean isValid(final HttpServletRequest a_request, final HttpServletResponse a_response) throws IOException {

        // Every check passes allowNull=true, so absent parameters pass, and only present values
        // are matched against the named ESAPI rule and maximum length. The returned values are
        // discarded, except the locale values, which checkValidLocale checks further.
        try {
            m_validator.getValidInput("settings", a_request.getParameter("settings"), "Boolean", 5, true);
            m_validator.getValidInput("fromMingle", a_request.getParameter("fromMingle"), "Boolean", 5, true);
            // applicationId and windowId must be integers of 1 or more, while sequence also
            // accepts 0.
            m_validator.getValidInteger("applicationId", a_request.getParameter("applicationId"), 1, Integer.MAX_VALUE, true);
            m_validator.getValidInput("LogicalId", a_request.getParameter("LogicalId"), "LogicalIDURI", 250, true);
            checkValidLocale(m_validator.getValidInput("inforCurrentLanguage", a_request.getParameter("inforCurrentLanguage"), "LanguageAndLocale",
                    20, true));
            checkValidLocale(m_validator.getValidInput("inforCurrentLocale", a_request.getParameter("inforCurrentLocale"), "LanguageAndLocale", 20,
                    true));
            m_validator.getValidInput("inforStdTimeZone", a_request.getParameter("inforStdTimeZone"), "TimeZone", 100, true);
            m_validator.getValidInteger("windowId", a_request.getParameter("windowId"), 1, Integer.MAX_VALUE, true);
            m_validator.getValidInput("minimalUI", a_request.getParameter("minimalUI"), "Boolean", 5, true);
            m_validator.getValidInput("startupSession", a_request.getParameter("startupSession"), "LNSession", 30, true);
            m_validator.getValidInput("wpsession", a_request.getParameter("wpsession"), "LNSession", 30, true);
            m_validator.getValidInteger("sequence", a_request.getParameter("sequence"), 0, Integer.MAX_VALUE, true);
        } catch (IllegalArgumentException | IntrusionException | ValidationException e) {
            String message = "Validation failed for request parameter";
            LOG.error(Logger.EVENT_FAILURE, message, e);
            ErrorPage error = ErrorPage.getInstance(message);
            error.render(a_response);
            return false;
        }
        return true;
    }

    /**
     * Empty input passes. Otherwise hyphens become underscores and LocaleUtils is tried; on
     * failure the part before the first underscore is retried recursively. Example: "en-XYZ"
     * becomes "en_XYZ", which fails; "en" then parses and the method returns quietly. "_US"
     * rethrows, because an underscore at index 0 does not count as a separator.
     */
    private void checkValidLocale(final String a_value) {

        if (StringUtils.isNotEmpty(a_value)) {
            String value = a_value.replace("-", "_");

            try {
                LocaleUtils.toLocale(value);
            } catch (IllegalArgumentException e2) {
                int separator = value.indexOf('_');

                if (separator > 0) {
                    checkValidLocale(value.substring(0, separator));
                } else {
                    throw e2;
                }
            }
        }
    }

    /**
     * Write URL and cookie names to the log file.
     */
    private void logRequest(final HttpServletRequest a_request) {
        // Per the Servlet API, getRequestURL returns a new buffer, so appending the query string
        // does not change the request.
        StringBuffer url = a_request.getRequestURL();

        if (StringUtils.isNotBlank(a_request.getQueryString())) {
            url.append("?").append(a_request.getQueryString());
        }

        LOG.debug(Logger.EVENT_SUCCESS, "GET: " + url);
        Cookie[] cookies = a_request.getCookies();

        if (cookies != null) {
            StringBuffer cookiesBuf = new StringBuffer();

            // Only cookie names are logged, never their values.
            for (Cookie cookie : cookies) {
                cookiesBuf.append(cookie.getName()).append("; ");
            }

            LOG.debug(Logger.EVENT_SUCCESS, "Cookies:" + cookiesBuf);
        }

        // Only the presence of the header is logged, never its contents.
        String authHeader = a_request.getHeader("Authorization");

        if (authHeader != null) {
            LOG.debug(Logger.EVENT_SUCCESS, "Authorization header present");
        }
    }

    /**
     * Without a session, a second call from the same remote address within 1000 ms sleeps 500 ms
     * and leaves the request without a session; otherwise a session is created. Example: requests
     * at t=0 and t=400 ms mean the second one sleeps. With an existing session, its SessionState
     * is flagged as in the startup phase instead.
     */
    private void preventDuplicateSession(final HttpServletRequest a_request) {
        // Delay a repeated startup request from the same address within one second instead of creating a session
        HttpSession session = a_request.getSession(false);

        if (session == null) {
            if (addAndCheck(a_request.getRemoteAddr())) {
                try {
                    // An interrupt only ends the wait early; the request then carries on without a
                    // session.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                    // ignore
                }
            } else {
                session = a_request.getSession(true);
            }
        } else {
            SessionState sessionState = SessionState.getSessionState(session);
            sessionState.setStartupPhase(true);
        }
    }

    /**
     * Handles "method=close" to disconnect a window session.
     */
    @Override
    public void doPost(final HttpServletRequest a_request, final HttpServletResponse a_response) throws IOException {
        // Set before any branch, so every POST response gets these headers. Without a session, or
        // with any method other than close, the response body stays empty.
        HttpUtil.setCacheHeaders(a_response);
        HttpSession session = a_request.getSession(false);

        if (session != null) {
            String method = a_request.getParameter("method");

            if ("close".equals(method)) {
                String applicationId = a_request.getParameter("applicationId");
                String windowId = a_request.getParameter("windowId");
                LOG.info(Logger.EVENT_SUCCESS, String.format("doPost: method=close, applicationId=%s, windowId=%s", //$NON-NLS-1$
                        applicationId, windowId));
                // Both IDs are passed through exactly as received, and are null when absent.
                BackendService.doDisconnect(applicationId, windowId, session);
            }
        }
    }

    /**
     * Maps the three handled types to registered servlet names. Any other enum value throws
     * IllegalArgumentException, and a null type throws NullPointerException at the switch.
     */
    private String getDispatcherName(final AuthenticationType a_authenticationType) {
        String dispatcherName = "";

        switch (a_authenticationType) {
        case SSO_IWA:
            dispatcherName = WAFFLE_SERVLET;
            break;
        case SSO_ADFS:
            dispatcherName = IFS_SERVLET;
            break;
        case BACKEND:
            dispatcherName = BACKEND_LOGIN_SERVLET;
            break;
        default:
            throw new IllegalArgumentException("Authentication type " + a_authenticationType.toString());
        }

        return (dispatcherName);
    }

    /**
     * Writes a page that passes a new application ID and the application key to the client.
     */
    private void determineApplicationId(final HttpServletRequest a_request, final HttpServletResponse a_response) throws Exception {
        // A new ID is taken for every bootstrap page written. The writer is closed in the finally
        // block, so the response ends even if writing fails partway.
        String applicationId = ApplicationState.getNextApplicationId();
        String applicationKey = Utils.getApplicationKey(a_request);
        a_response.setContentType("text/html; charset=utf-8"); //$NON-NLS-1$
        HttpUtil.setCacheHeaders(a_response);
        Writer out = a_response.getWriter();

        try {
            doWriteDocument(out, applicationId, applicationKey);
        } finally {
            out.close();
        }
    }

    /**
     * Builds a minimal page that loads the client init script, defines startupParams and calls
     * doReLoad on load. Both values are passed through encodeForJavaScript before being placed
     * inside the quoted literals. Example: ID "7" and LogicalId "a" give applicationId "7" and
     * applicationKey "applicationId:a".
     */
    private static void doWriteDocument(final Writer a_out, final String a_applicationId, final String a_applicationKey) throws IOException {
        Encoder enc = DefaultEncoder.getInstance();
        a_out.write("<!doctype html>"); //$NON-NLS-1$
        a_out.write("<html>"); //$NON-NLS-1$
        a_out.write("<head>"); //$NON-NLS-1$
        a_out.write("<meta http-equiv='content-type' content='text/html; charset=UTF-8'>"); //$NON-NLS-1$
        a_out.write("<meta name='ROBOTS' content='NOINDEX, NOFOLLOW'>\n"); //$NON-NLS-1$
        a_out.write("<script type='text/javascript' src='"); //$NON-NLS-1$
        a_out.write("../scripts/infor-init-client.js"); //$NON-NLS-1$
        a_out.write("'></script>"); //$NON-NLS-1$
        a_out.write("<script type='text/javascript' >"); //$NON-NLS-1$
        /*
         * applicationKey is either "applicationId" or "applicationId:<LogicalId>".
         */
        StringBuffer script = new StringBuffer();
        script.append("var startupParams = {\"applicationId\" : \"").append(enc.encodeForJavaScript(a_applicationId)).append("\",") //$NON-NLS-1$ //$NON-NLS-2$
                .append("\"applicationKey\" : \"").append(enc.encodeForJavaScript(a_applicationKey)).append("\"").append("};"); //$NON-NLS-1$ //$NON-NLS-2$
        a_out.write(script.toString());
        a_out.write("</script>"); //$NON-NLS-1$

        // This notice is shown only when the browser has JavaScript disabled.
        a_out.write("<noscript aria-hidden='true'>\n"); //$NON-NLS-1$
        a_out.write(
                "<div style='width: 22em; position: absolute; left: 50%; margin-left: -11em; color: red; background-color: white; border: 1px solid red; padding: 4px; font-family: sans-serif'>\n"); //$NON-NLS-1$
        a_out.write("Your web browser must have JavaScript enabled in order for this application to display correctly.\n"); //$NON-NLS-1$
        a_out.write("</div>\n"); //$NON-NLS-1$
        a_out.write("</noscript>\n"); //$NON-NLS-1$
        a_out.write("</head>\n"); //$NON-NLS-1$
        a_out.write("<body onload='doReLoad()'>\n"); //$NON-NLS-1$
        a_out.write("</body>\n"); //$NON-NLS-1$
        a_out.write("</html>\n"); //$NON-NLS-1$
    }

    /**
     * Synchronized because the static HashMap is shared by all request threads. It records the
     * current time for the address and returns true only if a previous time exists and is under
     * 1000 ms old. The time is updated even on a repeat, so requests arriving steadily every 900
     * ms keep being delayed.
     */
    private static synchronized boolean addAndCheck(final String a_ipAdress) {
        long now = new Date().getTime();
        Long lastLoginTime = m_clientList.put(a_ipAdress, now);
        return (lastLoginTime != null && ((now - lastLoginTime) < 1000L));
    }
}
