package com.branerix.gwtui.server.ifs;

import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.server.login.ErrorPage;
import com.branerix.gwtui.server.util.HttpUtil;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.meta.SAML2MetaManager;
import com.sun.identity.saml2.meta.SAML2MetaUtils;
import com.sun.identity.saml2.profile.ResponseInfo;
import com.sun.identity.saml2.profile.SPACSUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.IntrusionException;

/**
 * Servlet which consumes the SAML token present in the request after a SAML
 * authentication and stores the resulting SAML information in the session.
 * <p>
 * If everything is OK the response is redirected to the relay state URL. If an
 * error occurs an error page is shown.
 */
public class ConsumeSAMLTokenServlet extends HttpServlet {

    private static final Logger LOG = ESAPI.getLogger(ConsumeSAMLTokenServlet.class);

    private static final long serialVersionUID = 1L;

    @Override
    @SuppressWarnings("rawtypes")
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {

        // The session must already exist because this servlet never creates one. Without a session
        // the error page is shown.
        HttpSession session = request.getSession(false);
        if (session == null) {
            showErrorPage(request, response, new IllegalStateException(
                            "Authentication failed; close all browser windows and try again"));
            return;
        }

        // retrieve the map of the SAML information from the session
        Map samlTokenMap = (Map) session.getAttribute("SamlMap");
        try {

            // If the SAML token is present in the session, it is assumed that
            // this has already been consumed.
            // So subsequent calls manage only the SAML relay state below
            if (samlTokenMap == null) {
                // consume the SAML token: the OpenAM SPACSUtils does all the
                // job...
                samlTokenMap = consumeSAMLToken(request, response);
                // A null result stores nothing and sends no redirect, so a later post will try to
                // consume the token again.
                if (samlTokenMap != null) {
                    // store the SAML information in the session
                    session.setAttribute("SamlMap", samlTokenMap);
                }
            }
            if (samlTokenMap != null) {
                // Repeat posts reuse the stored map, so they redirect to the same relay state
                // without processing the token again.
                String redirectURL = (String) samlTokenMap.get("RelayState");
                LOG.info(Logger.EVENT_UNSPECIFIED, "Starting UI from " + redirectURL);
                HttpUtil.sendRedirect(response, redirectURL);
            }

        }

        catch (ServletException | SessionException | IntrusionException | IOException e) {
            showErrorPage(request, response, e);
        } catch (SAML2Exception e) {
            // The error page is rendered first. The diagnostics that follow only go to the log and
            // never touch the response.
            showErrorPage(request, response, e);

            // print diagnostics only in this case
            printSAML2Diagnostics(request, response);
        }

    }

    /*
     * Lets OpenAM consume the SAML response; any output it produces is logged.
     */
    @SuppressWarnings("rawtypes")
    private Map consumeSAMLToken(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException, SessionException, SAML2Exception {

        Map samlTokenMap = null;
        // Library output goes to a buffer instead of the response, so it only ever reaches the
        // log.
        Writer output = new StringWriter();
        try {
            samlTokenMap = SPACSUtils.processResponseForFedlet(request, response, new PrintWriter(
                            output));
        }
        finally {
            IOUtils.closeQuietly(output);
        }

        // Logs only when the library actually wrote something.
        if (!output.toString().isEmpty()) {
            LOG.info(Logger.EVENT_UNSPECIFIED, "SPACSUtils.processResponseForFedlet(): " + output);
        }

        return samlTokenMap;
    }

    private void showErrorPage(HttpServletRequest request, HttpServletResponse response,
                    Exception exception) throws IOException {
        // Uses the exception's simple class name as the log message, so each entry names the
        // failure type.
        LOG.error(Logger.EVENT_FAILURE, exception.getClass().getSimpleName(), exception);
        ErrorPage errorPage = ErrorPage.getInstance(request, exception);
        errorPage.render(response);
    }

    /**
     * Logs the SAML response as pretty-printed XML, one log entry per line. Any failure here is
     * logged and swallowed so the error page already sent is unaffected.
     */
    private void printSAML2Diagnostics(HttpServletRequest request, HttpServletResponse response) {
        try {
            ResponseInfo responseInfo = getResponseInfo(request, response);
            String responseXml = XmlUtil.getPrettyXml(responseInfo.getResponse()
                            .toXMLString(true, true).getBytes("UTF-8"));
            LineIterator lines = new LineIterator(new StringReader(responseXml));
            while (lines.hasNext()) {
                LOG.error(Logger.EVENT_UNSPECIFIED, lines.nextLine());
            }
        } catch (SAML2Exception | ServletException | IOException e) {
            LOG.error(Logger.EVENT_UNSPECIFIED, "Cannot print SAML diagnostics", e);
        }
    }

    @SuppressWarnings("rawtypes")
    private ResponseInfo getResponseInfo(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, SAML2Exception, IOException {
        String requestURI = request.getRequestURI();

        // Get ACS metaAlias
        SAML2MetaManager metaManager = new SAML2MetaManager();

        // The alias comes from the request URI. If it is null or empty, the first hosted service
        // provider of the root realm "/" is used. If there is none, a ServletException is thrown.
        String metaAlias = SAML2MetaUtils.getMetaAliasByUri(requestURI);
        if ((metaAlias == null) || (metaAlias.length() == 0)) {
            List spMetaAliases = metaManager.getAllHostedServiceProviderMetaAliases("/");
            if ((spMetaAliases != null) && (!spMetaAliases.isEmpty())) {
                metaAlias = (String) spMetaAliases.get(0);
            }

            if ((metaAlias == null) || (metaAlias.length() == 0)) {
                throw new ServletException("nullSPEntityID");
            }
        }

        String hostEntityId = null;
        hostEntityId = metaManager.getEntityByMetaAlias(metaAlias);
        // An alias with no hosted entity cannot be resolved, so no response can be retrieved.
        if (hostEntityId == null) {
            throw new ServletException("metaDataError");
        }

        // Same root realm as the alias lookup above.
        String orgName = "/";

        return SPACSUtils.getResponse(request, response, orgName, hostEntityId, metaManager);
    }
}
