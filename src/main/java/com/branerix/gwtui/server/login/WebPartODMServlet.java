/*
 * Renders the ODM web part HTML through GwtHtmlWriter. It uses the request's language string and
 * locale, with the Utils fallbacks, and the skin named by the "skin" parameter. The -1 and false
 * arguments are fixed for every request.
 */
package com.branerix.gwtui.server.login;

import com.branerix.component.shared.SkinTheme;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Writes an ODM web part document
 */
public class WebPartODMServlet extends HttpServlet {
    /** ESAPI logging */
    private static final Logger LOG = ESAPI.getLogger(WebPartODMServlet.class);

    @Override
    public void doGet(final HttpServletRequest a_request, final HttpServletResponse a_response) throws IOException {
        LOG.debug(Logger.EVENT_SUCCESS, "doGet()");
        GwtHtmlWriter.writeODMHtmlDocument(a_response, Utils.getLanguageString(a_request), Utils.getLocaleLocale(a_request), -1, false,
                SkinTheme.strToEnum(a_request.getParameter("skin")));
    }
}
