/*
 * Registers the application with the IFS web service and writes the local IFS configuration on a
 * background thread. The constructor fills an IfsContext from the login settings and the HTTPS
 * keystore, and the web-service consumer and the on-prem configuration builder both write into one
 * shared report. A caller starts the thread with start, polls isBusy, then reads isSuccessful and
 * getReport.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.LoginSettings;
import com.branerix.gwtui.server.ifs.IfsConfigurationBuilder;
import com.branerix.gwtui.server.ifs.IfsContext;
import com.branerix.gwtui.server.ifs.IfsWsConsumer;
import com.branerix.gwtui.server.ifs.WebserviceException;
import com.branerix.gwtui.server.ln.KeystoreImpl;
import com.branerix.gwtui.server.util.HostUtil;
import com.branerix.gwtui.server.webserver.WebServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class IfsConfigureAction implements FormAction, Runnable {
    private static final Logger LOG = ESAPI.getLogger(IfsConfigureAction.class);

    /**
     * Runs this object's run method, so start can succeed only once, because a Thread cannot be
     * started twice.
     */
    private final Thread m_thread;
    private final StringWriter m_stringWriter = new StringWriter();
    /**
     * Shared by the web-service consumer and the configuration builder, and closed when run ends.
     */
    private final PrintWriter m_report = new PrintWriter(m_stringWriter);
    private final IfsConfigurationBuilder m_configBuilder;
    private final IfsContext m_context = new IfsContext();
    private final IfsWsConsumer m_wsConsumer;
    private final LoginSettings m_settings;
    /**
     * Set true only after the web-service call and the configuration build both succeed.
     */
    private boolean m_success = false;

    public IfsConfigureAction(LoginSettings a_settings, ConfigManager a_configManager) throws ConfigurationException {
        m_thread = new Thread(this);
        m_settings = a_settings;
        // Must run before createApplicationUrl, which reads the HTTPS port that buildIfsContext
        // stores in the context.
        buildIfsContext(a_settings);
        createApplicationUrl(a_configManager.getContextPath());
        m_wsConsumer = new IfsWsConsumer(a_settings.getIfsWebService(), m_report);
        m_configBuilder = IfsConfigurationBuilder.getInstanceForOnPrem(
            new File(a_configManager.getIfsConfigDir().getPath()),
            m_report
        );
    }

    private void buildIfsContext(LoginSettings a_loginSettings) throws ConfigurationException {
        String httpsPort = String.valueOf(a_loginSettings.getHttpsPort());
        m_context.setHttpsPort(httpsPort);

        String applName = a_loginSettings.getIfsApplicationName();
        // A blank name falls back to a host-based default; for example host "host.example.com" and
        // port 8443 give "LN_UI_host.example.com_8443", and the description becomes "LN UI
        // (host.example.com:8443)".
        if (StringUtils.isBlank(applName)) {
            applName = "LN_UI_"+
            HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName())+
            '_'+httpsPort;
        }
        m_context.setName(applName);
        String applDesc = a_loginSettings.getIfsApplicationDescription();
        if (StringUtils.isBlank(applDesc)) {
            applDesc = "LN UI ("+
                HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName())+':'+
                httpsPort+')';
        }
        m_context.setDescription(applDesc);

        WebServer webServer = WebServer.getInstance();
        // Keystore values are set only when HTTPS is supported and the keystore exists and loads.
        if (webServer.isHttpsSupported()) {
            KeystoreImpl httpsKeyStore = webServer.getKeyStore();
            if (httpsKeyStore != null) {
                if (httpsKeyStore.load()) {
                    m_context.setKeystorePath(httpsKeyStore.getPath());
                    m_context.setKeystorePassword(httpsKeyStore.getPassword());
                    m_context.setKeystoreAlias(httpsKeyStore.getKey().getAlias());
                }
            }
        }
    }

    private void createApplicationUrl(String a_contextPath) {
        StringBuilder url = new StringBuilder();
        url.append("https://");
        url.append(HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName()));
        url.append(':');
        url.append(m_context.getHttpsPort());
        url.append(a_contextPath);
        m_context.setApplicationUrl(url.toString());
    }

    @Override
    public void start() {
        m_thread.start();
    }

    @Override
    public boolean isBusy() {
        return m_thread.isAlive();
    }

    @Override
    public void run() {
        try {
            // The web-service call comes first because it fills the relying party ID that is
            // copied into the settings; if it fails, the settings and the configuration are not
            // touched.
            m_wsConsumer.execute(m_context);
            m_settings.setIfsRelyingPartyId(m_context.getRelyingPartyID());
            m_settings.setIfsApplicationName(m_context.getName());
            m_settings.setIfsApplicationDescription(m_context.getDescription());
            m_configBuilder.build(m_context);
            m_success = true;
            m_report.println("\nIMPORTANT! The webserver must be restarted to activate the changed configuration");
            LOG.info(Logger.EVENT_SUCCESS, "IFS configuration created/updated");
        } catch (ConfigurationException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failure to create create/update IFS configuration", e);
            // The stack trace goes into the report so the user can see why the action failed.
            e.printStackTrace(m_report);
        } catch (WebserviceException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failure to create create/update IFS configuration", e);
            e.printStackTrace(m_report);
        } finally {
            IOUtils.closeQuietly(m_report);
        }
    }

    @Override
    public String getReport() {
        // Can return partial text while the thread is still running, and remains readable after
        // the report is closed.
        return m_stringWriter.toString();
    }

    @Override
    public boolean isSuccessful() {
        return m_success;
    }

    @Override
    public String getLabel() {
        return "mess.ifs.ws";
    }
}
