/*
 * Serves an HTML page that lists the configured environments in a table, unless cloud mode is
 * enabled, in which case it answers 404. Each environment row links to login (or fslogin when its
 * activation is secure), to standalone mode and to user settings. Every link passes the
 * environment name as startupArgument and forwards any gwt.codesvr request parameter. The finished
 * table is placed into the "environments_page" template of a StringTemplate group file, together
 * with a localized title.
 */
package com.branerix.gwtui.server.servlet;

import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.LogicalId;
import com.branerix.gwtui.server.config.LogicalIdAccessor;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.login.Utils;
import com.branerix.gwtui.server.util.HttpUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.EncodingException;
import org.stringtemplate.v4.AutoIndentWriter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;

public class EnvironmentsServlet extends HttpServlet
{
    private static final Logger LOG = ESAPI.getLogger(EnvironmentsServlet.class);

    private static final String TEMPLATES = "com/branerix/gwtui/server/servlet/environments.stg";
    /**
     * The template group uses '%' as both the start and end delimiter of template expressions.
     */
    private static final char DELIMITER = '%';

    public void doGet(HttpServletRequest a_request, HttpServletResponse a_response)
            throws IOException
    {
        WebuiProperties properties = ContextListener.getConfigManager(getServletContext()).getProperties();

        // In cloud mode the page does not exist.
        if (properties.isCloudEnabled())
        {
            a_response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        LOG.debug(Logger.EVENT_UNSPECIFIED, "doGet()");

        LabelResolver labelResolver = LabelResolver.getInstance(Utils.getLocaleLanguage(a_request));

        StringBuilder html = new StringBuilder();

        // Six localized column headers; the standalone and settings labels are kept because they
        // are reused as the link text in every row.
        html.append("<table cellspacing='0' cellpadding='4'><tr><th>")
            .append(labelResolver.getText("label.envname")).append("</th><th>")
            .append(labelResolver.getText("label.hostname")).append("</th><th>")
            .append(labelResolver.getText("label.bse")).append("</th><th>")
            .append(labelResolver.getText("label.lid")).append("</th><th>");
            String standAlone = labelResolver.getText("label.standalone");
            html.append(standAlone).append("</th><th>");
            String userSettings = labelResolver.getText("muigwt100");
            html.append(userSettings).append("</th></tr>");

        List<Environment> environments = properties.getOrderedEnvironments();
        String login = null;

        String codesrv = a_request.getParameter("gwt.codesvr");
        String codesvrParam = "";
        // The gwt.codesvr value is URL-encoded and appended to every link; if encoding fails, the
        // parameter is left out of all links.
        if (!StringUtils.isEmpty(codesrv)) {
	        try {
				codesvrParam = "&gwt.codesvr=" + ESAPI.encoder().encodeForURL(codesrv);
			} catch (EncodingException e) {
				// Ignored; the parameter is left out.
			}
        }

        LogicalIdAccessor lidAccessor = properties.getLogicalIdAccessor();
        List<LogicalId> logicalIdList = lidAccessor.getAll();

        for (Environment environment : environments)
        {
            html.append("\n<tr>");

            // The login servlet is chosen per environment, from whether its activation is secure.
            login = Activation.valueOf(environment.getActivation()).isSecure() ? "fslogin" : "login";

            // Values shown as text are HTML-encoded, while the environment name inside hrefs is
            // URL-encoded as UTF-8 instead.
            String envName     = HttpUtil.encodeHtmlEntity(environment.getName());
            String hostName    = HttpUtil.encodeHtmlEntity(environment.getHost());
            String bse         = HttpUtil.encodeHtmlEntity(environment.getBse());

            html.append("<td><a href='").append(login).append("?")
                .append("startupArgument").append("=")
                .append(URLEncoder.encode(environment.getName(), "UTF-8"))
                .append(codesvrParam).append("'>")
                .append(envName).append("</a>").append("</td>");
            html.append("<td>").append(hostName).append("</td>");
            html.append("<td>").append(bse).append("</td>");

            html.append("<td>").append(getLogicalId(environment.getName(),logicalIdList)).append("</td>");

            html.append("<td><a href='standalone?").append("startupArgument").append("=")
                .append(URLEncoder.encode(environment.getName(), "UTF-8"))
                .append(codesvrParam).append("'>").append(standAlone).append("</a>").append("</td>");

            // The settings link opens the login page with settings=true and a fixed startup
            // session.
            html.append("<td><a href='").append(login).append("?").append("settings").append("=true&")
                .append("startupSession").append("=").append("uigwt0102m000").append("&")
                .append("startupArgument").append("=")
                .append(URLEncoder.encode(environment.getName(), "UTF-8"))
                .append(codesvrParam).append("'>").append(userSettings).append("</a>").append("</td>");

            html.append("</tr>");
        }
        html.append("</table>");

        // The group file is loaded on every request; StringRenderer is registered for String
        // values.
        STGroupFile group = new STGroupFile(TEMPLATES, DELIMITER, DELIMITER);
        group.registerRenderer(String.class, new StringRenderer());

        ST template = group.getInstanceOf("environments_page");

        template.add("content", html.toString());
        template.add("title",   labelResolver.getText("uigwt0101m000"));

        // Cache headers and the UTF-8 content type are set before getWriter is called, so the
        // writer uses that charset.
        HttpUtil.setCacheHeaders(a_response);
        a_response.setContentType("text/html; charset=utf-8");
        template.write(new AutoIndentWriter(a_response.getWriter()));
    }

    /**
     * Returns the name of the first logical ID whose environment equals envName, or an empty
     * string if none matches.
     */
    private String getLogicalId(String envName, List<LogicalId> logicalIdList)
    {
        for (LogicalId id : logicalIdList)
        {
            if (envName.equals(id.getEnvironment()))
            {
                return id.getName();
            }
        }
        return "";
    }
}
