package com.branerix.gwtui.server.login;

import com.branerix.component.shared.SkinTheme;
import com.branerix.gwtui.server.util.DateUtil;
import com.branerix.gwtui.server.util.HttpUtil;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Logger;
import org.owasp.esapi.reference.DefaultEncoder;

/**
 * Class that generates minimal HTML that bootstraps the GWT GUI.
 */
public class GwtHtmlWriter
{
    /**
     * This logger records each generated bootstrap document, including its module, IDs, language,
     * locale and timeout.
     */
    private static final Logger LOG = ESAPI.getLogger(GwtHtmlWriter.class);
    
    /**
     * Write a minimal HTML document.
     * 
     * @param a_response HTTP servlet response
     * @param a_module the module to launch (e.g. shell or gwtui)
     * @param a_language the language code (e.g. en or fr-CA)
     * @param a_locale the locale
     * @param a_sessionTimeout the session timeout in seconds or negative value if no timeout
     * @param a_applicationId the optional application ID to launch
     * @param a_applicationKey the optional application key to launch
     * @param a_windowId the optional window number/ID
     * @param a_cloudEnabled true if running in the cloud
     * @param a_skin the skin to use
     * @param a_diagnostics true if diagnostics are on
     * @throws Exception if the HTML could not be written
     */
    public static void writeStartupHtmlDocument(HttpServletResponse a_response, String a_module, String a_language, Locale a_locale, int a_sessionTimeout,
            String a_applicationId, String a_applicationKey, String a_windowId, boolean a_cloudEnabled, SkinTheme a_skin, boolean a_diagnostics) throws Exception
    {
        // This overload uses a fixed default title and always includes the scripts, but not the
        // companyon script.
        writeStartupHtmlDocument(a_response, a_module, "Infor LN UI", a_language, a_locale, a_sessionTimeout, a_applicationId, a_applicationKey, a_windowId,
                a_cloudEnabled, a_skin, a_diagnostics);
    }

    /**
     * Write a minimal HTML document with a custom title.
     * 
     * @param a_response HTTP servlet response
     * @param a_module the module to launch (e.g. shell or gwtui)
     * @param a_title the title to use in the HTML page (for example, the name of the alias)
     * @param a_language the language code (e.g. en or fr-CA)
     * @param a_locale the locale
     * @param a_sessionTimeout the session timeout in seconds or negative value if no timeout
     * @param a_applicationId the optional application ID to launch
     * @param a_applicationKey the optional application key to launch
     * @param a_windowId the optional window number/ID
     * @param a_cloudEnabled true if running in the cloud
     * @param a_skin the skin to use
     * @param a_diagnostics true if diagnostics are on
     * @throws Exception if the HTML could not be written
     */
    public static void writeStartupHtmlDocument(HttpServletResponse a_response, String a_module, String a_title, String a_language, Locale a_locale, int a_sessionTimeout,
            String a_applicationId, String a_applicationKey, String a_windowId, boolean a_cloudEnabled, SkinTheme a_skin, boolean a_diagnostics) throws Exception
    {
        // set response headers appropriately
        setResponseHeaders(a_response, a_locale);
        
        // write the document
        Writer out = a_response.getWriter();
        // doWriteDocument can throw IOException part-way through. The finally block below still
        // ends the response.
        try
        {
            // write minimal HTML document, include scripts but not the companyon script
            doWriteDocument(out, a_module, a_title, a_language, a_locale, a_sessionTimeout, a_applicationId, a_applicationKey, a_windowId,
            		true, false, a_cloudEnabled, a_skin, a_diagnostics);
        }
        finally
        {
            // The writer is flushed and closed even if writing fails partway, so the client
            // receives whatever was written. Nothing more can be written to this response
            // afterwards.
            out.flush();
            out.close();
        }
    }    
    
    /**
     * Set response headers before document is streamed back. The response headers contain the content-type,
     * locale information and cache headers.
     * @param a_response the HTTP response
     * @param a_locale the locale
     */
    private static void setResponseHeaders(HttpServletResponse a_response, Locale a_locale)
    {   
        // set the content type and character encoding
        a_response.setContentType("text/html; charset=utf-8");
        // The charset must be set before getWriter() is called, or the writer will not encode as
        // UTF-8. Every caller calls getWriter() only after this method returns.
        a_response.setCharacterEncoding("utf-8");
        
        // localize the response
        a_response.setLocale(a_locale);
        
        // set the cache headers
        HttpUtil.setCacheHeaders(a_response);
    }
    
    /**
     * Do the work of writing the generated portions of the document.
     * @param a_out the writer
     * @param a_module module to run, for example: "shell" or "gwtui"
     * @param a_title the document title
     * @param a_language the language code (e.g. en or fr-CA)
     * @param a_locale the locale to use
     * @param a_sessionTimeout the session timeout, in seconds
     * @param a_applicationId the optional application Id to launch (e.g. NNLAV9001000)
     * @param a_applicationKey the optional application key to launch (e.g. unique character sequence)
     * @param a_windowId the optional window id to launch (e.g. 1, 2, 43 etc.)
     * @param a_includeScripts true if we should include scripts in the document
     * @param a_includeCompanyonScript true if we should include the companyon script in the document
     * @param a_cloudEnabled true if running in the cloud
     * @param a_skin The skin to use
     * @param a_diagnostics true if diagnostics are on
     * @throws IOException if the document could not be written
     */
    private static void doWriteDocument(Writer a_out, String a_module, String a_title, String a_language, Locale a_locale, int a_sessionTimeout,
            String a_applicationId, String a_applicationKey, String a_windowId, boolean a_includeScripts,
            boolean a_includeCompanyonScript, boolean a_cloudEnabled, SkinTheme a_skin, boolean a_diagnostics) throws IOException
    {
        // get the encoder
        Encoder enc = DefaultEncoder.getInstance();
        
        // log the startup html being generated
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format(
                "Creating bootstrap HTML: module=%s, applId=%s, applKey=%s, winId=%s, language=%s, locale=%s, timeout=%d",
                a_module, a_applicationId, a_applicationKey, a_windowId, a_language, a_locale, a_sessionTimeout));
        
        // based on the locale, generate date, time and number formats
        String dateFormat = "";
        // These stay empty when a_locale is null, and startupParams then carries empty strings for
        // the formats and separators.
        String timeMediumFormat = "";
        String timeShortFormat = "";
        String decimalSeparator = "";
        String groupingSeparator = "";
        if (a_locale != null)
        {           
            // date and time formats
            dateFormat = DateUtil.getLocaleDateFormat(a_locale);
            timeMediumFormat = DateUtil.getLocaleTimeFormat(a_locale, DateFormat.MEDIUM);
            timeShortFormat = DateUtil.getLocaleTimeFormat(a_locale, DateFormat.SHORT);
            
            // the decimal and grouping separator
            if(NumberFormat.getInstance(a_locale) instanceof DecimalFormat)
            {
                DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(a_locale);
                // Concatenating with "" turns the char into a one-character String, for example
                // '.' and ',' for Locale.US.
                decimalSeparator = "" + formatter.getDecimalFormatSymbols().getDecimalSeparator(); 
                groupingSeparator = "" + formatter.getDecimalFormatSymbols().getGroupingSeparator(); 
            } 
        }
        
        // write the doc type
        a_out.write("<!doctype html>");
        a_out.write("<html>");
        
        // write the HTML headings
        a_out.write("<head>");
        // This repeats the UTF-8 charset already set in the response header, inside the document
        // itself.
        a_out.write("<meta http-equiv='content-type' content='text/html; charset=UTF-8'/>");
        a_out.write("<meta http-equiv='X-UA-Compatible' content='IE=edge'/>");
        // GWT reads this property to pick its locale. The value is attribute-encoded because the
        // language comes from the caller. A null language yields "locale=null" here but fails
        // later in startupParams.
        a_out.write("<meta name='gwt:property' content='" + HttpUtil.encodeHtmlAttribute("locale=" + a_language) + "'/>");
        a_out.write("<meta name='ROBOTS' content='NOINDEX, NOFOLLOW'/>");
        // The title is entity-encoded because callers may pass a custom one.
        a_out.write("<title>" + HttpUtil.encodeHtmlEntity(a_title) + "</title>");
        
        // include scripts
        if (a_includeScripts)
        {
            a_out.write("<script TYPE='text/javascript' src='../scripts/jquery-1.7.js'></script>");
            a_out.write("<script TYPE='text/javascript' src='../scripts/jquery.json-2.2.js'></script>");
            // This only applies inside the a_includeScripts branch. Asking for the companyon
            // script without the other scripts writes nothing.
            if (a_includeCompanyonScript)
            {
                a_out.write("<script TYPE='text/javascript' src='../scripts/infor-companyon-client-1.3.js'></script>");
            }
        }
        // A null skin becomes an empty string, so the client receives "" rather than a missing
        // value.
        String skin = a_skin != null ? a_skin.toString() : "";
        // write relevant startup information
        a_out.write("<script type='text/javascript' >");
        // Every string value passes through encodeForJavaScript so it cannot end its quoted
        // literal early. sessionTimeout and the three flags are written unquoted as a number and
        // as true/false. The language has '_' turned into '-', so "fr_CA" becomes "fr-CA". A null
        // a_language throws NullPointerException here. messageHandling simply mirrors
        // a_includeScripts.
        a_out.write("var startupParams = {" + "\"applicationId\" : \"" + enc.encodeForJavaScript(a_applicationId) + "\"," + "\"applicationKey\" : \""
                + enc.encodeForJavaScript(a_applicationKey) + "\"," + "\"windowId\" : \"" + enc.encodeForJavaScript(a_windowId) + "\"," + "\"sessionTimeout\" : "+ a_sessionTimeout +","
                + "\"language\" : \"" + enc.encodeForJavaScript(a_language.replace('_', '-')) + "\"," + "\"dateFormat\" : \"" + enc.encodeForJavaScript(dateFormat) + "\","
                + "\"timeMediumFormat\" : \"" + enc.encodeForJavaScript(timeMediumFormat) + "\"," + "\"timeShortFormat\" : \"" + enc.encodeForJavaScript(timeShortFormat) + "\","
                + "\"decimalSeparator\" : \"" + enc.encodeForJavaScript(decimalSeparator) + "\"," + "\"groupingSeparator\" : \"" + enc.encodeForJavaScript(groupingSeparator) + "\","
                + "\"cloudEnabled\" : " + (a_cloudEnabled ? "true" : "false") + "," + "\"trace\" : " + (a_diagnostics ? "true" : "false") + "," + "\"messageHandling\" : " + (a_includeScripts ? "true" : "false") + ","
                + "\"skin\" : \"" + enc.encodeForJavaScript(skin) + "\" };");
        // This global is declared before the module script loads, so the name exists (undefined)
        // when that script runs.
        a_out.write("var sendMessage;");
        a_out.write("</script>");
                
        // boot strap the client JavaScript
        String module = HttpUtil.encodeHtmlAttribute(a_module);
        // The module name is both the directory and the file prefix: "shell" loads
        // ../shell/shell.nocache.js. This tag follows the inline script, so startupParams already
        // exists when the module script runs.
        a_out.write("<script type='text/javascript' language='javascript' src='../" + module + "/" + module + ".nocache.js'></script>");
        
        // end headings
        a_out.write("</head>");
        
        // write body
        if(a_module.equalsIgnoreCase("shell"))
        {
            a_out.write("<body style='background: #ffffff'>");
        }
        else if(a_module.equalsIgnoreCase("gwtui"))
        {
            a_out.write("<body role='document' style='background: #ffffff'>");
        }
        else
        {
            a_out.write("<body role='navigation' style='background: #ffffff'>");
        }
        // This message is visible only when the browser has JavaScript disabled. aria-hidden keeps
        // it from screen readers.
        a_out.write("<noscript aria-hidden='true'>");
        a_out.write("<div style='width: 22em; position: absolute; left: 50%; margin-left: -11em; " + "color: red; background-color: white; border: 1px solid red; padding: 4px; font-family: sans-serif'>"
                + "Your web browser must have JavaScript enabled" + " in order for this application to display correctly."
                + "</div>");
        a_out.write("</noscript>");
        a_out.write("</body>");
        a_out.write("</html>");
    }
    
    /**
     * Write a minimal HTML document for the log viewer with the given language and locale to the response stream.
     * @param a_response HTTP servlet response
     * @param a_language the language code (e.g. en or fr-CA)
     * @param a_locale the locale to use
     * @param a_applicationId the optional application ID to launch
     * @param a_cloudEnabled true if running in the cloud
     * @param a_skin the skin to use
     * @throws IOException if the document could not be written
     */
    public static void writeLogHtmlDocument(HttpServletResponse a_response, String a_language, Locale a_locale, String a_applicationId, boolean a_cloudEnabled, SkinTheme a_skin) throws IOException
    {
        // set response headers appropriately
        setResponseHeaders(a_response, a_locale);
        
        // write the document
        Writer out = a_response.getWriter();
        try
        {
            // write minimal HTML document without scripts
            doWriteDocument(out, "logviewer", "Infor LN UI Log", a_language, a_locale, -1, a_applicationId, "", "", false, false, a_cloudEnabled, a_skin, false);
        }
        finally
        {
            out.flush();
            out.close();
        }
    }

    /**
     * Write a minimal HTML document for the navigator with the given language and locale to the response stream.
     * @param a_response HTTP servlet response
     * @param a_language the language code (e.g. en or fr-CA)
     * @param a_locale the locale to use
     * @param sessionTimeout the session timeout, in seconds
     * @param a_cloudEnabled true if running in the cloud
     * @param a_skin the skin to use
     * @throws IOException if the document could not be written
     */
    public static void writeNavigationHtmlDocument(HttpServletResponse a_response, String a_language, Locale a_locale, int sessionTimeout, boolean a_cloudEnabled, SkinTheme a_skin) throws IOException
    {
        // set response headers appropriately
        setResponseHeaders(a_response, a_locale);
        
        // write the document
        Writer out = a_response.getWriter();
        try
        {
            // write minimal HTML document without scripts
            doWriteDocument(out, "navigation_webpart", "Infor LN UI Navigator", a_language, a_locale, sessionTimeout, "", "", "", false, false, a_cloudEnabled, a_skin, false);
        }
        finally
        {
            out.flush();
            out.close();
        }
    }
    
    /**
     * Write a minimal HTML document for ODM with the given language and locale to the response stream.
     * @param a_response HTTP servlet response
     * @param a_language the language code (e.g. en or fr-CA)
     * @param a_locale the locale to use
     * @param sessionTimeout the session timeout, in seconds
     * @param a_cloudEnabled true if running in the cloud
     * @param a_skin the skin to use
     * @throws IOException if the document could not be written
     */
    public static void writeODMHtmlDocument(HttpServletResponse a_response, String a_language, Locale a_locale, int sessionTimeout, boolean a_cloudEnabled, SkinTheme a_skin) throws IOException
    {
        // set response headers appropriately
        setResponseHeaders(a_response, a_locale);
        
        // write the document
        Writer out = a_response.getWriter();
        try
        {
            // write minimal HTML document including the scripts and the companyon script
            doWriteDocument(out, "odm_webpart", "Infor LN UI ODM", a_language, a_locale, sessionTimeout, "", "", "", true, true, a_cloudEnabled, a_skin, false);
        }
        finally
        {
            out.flush();
            out.close();
        }
    }

    /**
     * Write a minimal HTML document for the message viewer with the given language and locale to the response stream.
     * @param a_response HTTP servlet response
     * @param a_language the language code (e.g. en or fr-CA)
     * @param a_locale the locale to use
     * @param a_applicationId the optional application ID to launch
     * @param a_cloudEnabled true if running in the cloud
     * @param a_skin the skin to use
     * @throws IOException if the document could not be written
     */
    public static void writeMessageHtmlDocument(HttpServletResponse a_response, String a_language, Locale a_locale, String a_applicationId, boolean a_cloudEnabled, SkinTheme a_skin) throws IOException
    {
        // set response headers appropriately
        setResponseHeaders(a_response, a_locale);
        
        // write the document
        Writer out = a_response.getWriter();
        try
        {
            // write minimal HTML document without scripts
            doWriteDocument(out, "MessageViewer", "Infor LN UI MessageViewer", a_language, a_locale, -1, a_applicationId, "", "", false, false, a_cloudEnabled, a_skin, false);
        }
        finally
        {
            out.flush();
            out.close();
        }
    }
}
