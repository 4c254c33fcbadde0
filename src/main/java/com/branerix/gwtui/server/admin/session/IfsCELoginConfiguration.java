/*
 * Runs an admin session that edits the HTTPS port in the login settings and shows the SP entity
 * ID, the IdP entity ID and the IdP signing expiry read from the IFS config directory. It also
 * builds an IdP-based configuration from an uploaded properties file once the user confirms, and
 * generates an SP properties file for download. The port being edited, the metadata file objects
 * and the dirty flag are shared state, and readAndRefresh reloads all of them after every action.
 * onSessionStart must run before any field update, because sendFieldUpdates reads the metadata
 * objects that only readAndRefresh creates.
 */
package com.branerix.gwtui.server.admin.session;

import static com.branerix.gwtui.server.admin.forms.IfsCELoginConfigurationForm.Field.DO_IDP_UPLOAD;
import static com.branerix.gwtui.server.admin.forms.IfsCELoginConfigurationForm.Field.DO_SP_DOWNLOAD;
import static com.branerix.gwtui.server.admin.forms.IfsCELoginConfigurationForm.Field.HTTPS_PORT;
import static com.branerix.gwtui.server.admin.forms.IfsCELoginConfigurationForm.Field.IDP_ENTID;
import static com.branerix.gwtui.server.admin.forms.IfsCELoginConfigurationForm.Field.IDP_VALID_UNTIL;
import static com.branerix.gwtui.server.admin.forms.IfsCELoginConfigurationForm.Field.SP_ENTID;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.forms.IfsCELoginConfigurationForm;
import com.branerix.gwtui.server.admin.forms.IfsCELoginConfigurationForm.Field;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.LoginSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.ifs.IfsConfigurationBuilder;
import com.branerix.gwtui.server.ifs.IfsContext;
import com.branerix.gwtui.server.ifs.IfsIdpFile;
import com.branerix.gwtui.server.ifs.IfsIdpProperties;
import com.branerix.gwtui.server.ifs.IfsSpFile;
import com.branerix.gwtui.server.ifs.IfsSpProperties;
import com.branerix.gwtui.server.ln.KeystoreImpl;
import com.branerix.gwtui.server.util.DateUtil;
import com.branerix.gwtui.server.util.HostUtil;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.webserver.WebServer;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Form.ToolBar;
import com.branerix.gwtui.shared.Form.ToolBar.Item;
import com.branerix.gwtui.shared.Input;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.Option;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.codecs.Base64;

public class IfsCELoginConfiguration extends FourGLWebSession {
    private static final Logger LOG = ESAPI.getLogger(IfsCELoginConfiguration.class);

    private static final String SP_PROPERTIES = "sp.properties";
    private static final String OPTION_OK = "OK";
    private static final String OPTION_CANCEL = "Cancel";

    /**
     * Save and Revert are enabled only while the port is dirty, and upload and generate only while
     * it is clean, so the two pairs are never enabled together.
     */
    private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
    private final ToolbarCommand m_commandSave = ToolbarCommand.createStandardCommand("file.save");
    private final ToolbarCommand m_commandRevertToSaved = ToolbarCommand.createStandardCommand("file.revert");
    private final ToolbarCommand m_doIdpUpload = ToolbarCommand.createFormCommand(DO_IDP_UPLOAD.asName());
    private final ToolbarCommand m_doSpGenerate = ToolbarCommand.createFormCommand(DO_SP_DOWNLOAD.asName());

    private final BasicForm m_form;
    private final String m_context;
    private final String m_hostname;
    private final File m_configPath;
    /**
     * Holds the port as typed; readAndRefresh resets it to the saved value, so it differs from the
     * stored setting only while the session is dirty.
     */
    private int m_port;
    /**
     * Stays null until the upload command runs, and onUploaded and onOptionSelect both use it.
     */
    private SingleFileUploader m_idpUpload;

    private IfsIdpFile m_idpMetadata;
    private IfsSpFile m_spMetadata;
    private File m_spProperties;

    public IfsCELoginConfiguration(ApplicationState a_application, String a_code, String a_title) {
        super(a_application, a_code, a_title);
        m_form = new IfsCELoginConfigurationForm(a_application);
        m_context = getApplicationState().getConfigManager().getContextPath();
        // Lower-cased, whatever the default locale, before it is passed to IfsSpProperties as the
        // host of the SP entity ID and URL.
        m_hostname = HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName()).toLowerCase(Locale.ENGLISH);
        m_configPath = getApplicationState().getConfigManager().getIfsConfigDir();
        m_commandSaveAndClose.setEnabled(true);
        m_doIdpUpload.setEnabled(true);
        m_doSpGenerate.setEnabled(false);
    }

    @Override
    public void onSessionStart() {
        SessionUpdate update = getSessionUpdate();
        update.setMode(SessionUpdate.SessionMode.DETAIL);
        update.setModal(false);
        update.setActive(true);
        Form form = createForm();
        update.setForm(form);
        // Passing true sets the initial visual states of the fields and enables Save and Close
        // plus the standard close command, which later refreshes leave as they are.
        readAndRefresh(true);
    }

    @Override
    public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to) {
        // Only the HTTPS port field is parsed; a change to any other field is accepted without
        // touching state.
        Field field = Field.toEnum(a_changeInfo.getField());
        boolean accept = true;
        if (field == HTTPS_PORT) {
            try {
                // For example "8443" sets the port to 8443 and marks the session dirty, while
                // "84a3" throws, so the change is rejected and the port and dirty flag keep their
                // values.
                m_port = Integer.parseInt(a_changeInfo.getValue());
                setDirty(true);
            } catch (NumberFormatException e) {
                accept = false;
            }
        }
        // Both updates are resent so the client sees the new value and the Save, Revert, upload
        // and generate buttons follow the dirty flag.
        sendFieldUpdates(false);
        sendCommandUpdates(false);
        return accept;
    }

    @Override
    public void onFormCommand(FourGLCommand commandInfo) {
        CommandId commandId = commandInfo.getCommandId();
        if (commandId.equals(m_doIdpUpload.getCommandId())) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "Uploading IDP properties file");
            // The uploader is keyed by the command name and started through the session update;
            // the result arrives later through onUploaded with a handle.
            m_idpUpload = SingleFileUploader.getInstance(getApplicationState(), m_doIdpUpload.getCommandId().getName());
            m_idpUpload.handleSessionUpdate(getSessionUpdate());
        } else if (commandId.equals(m_doSpGenerate.getCommandId())) {
            try {
                LOG.debug(Logger.EVENT_UNSPECIFIED, "Create and download SP properties file");
                // The SP configuration is first written to sp.properties in the config directory,
                // and createFile then streams that same file to the download.
                createSpConfiguration();
                SingleFileDownloader spPropertiesFile = SingleFileDownloader.getInstance(getApplicationState(), SP_PROPERTIES);
                createFile(spPropertiesFile);
                spPropertiesFile.completeDownload(getSessionUpdate());
            } catch (CertificateEncodingException | ConfigurationException | IOException e) {
                LOG.error(Logger.EVENT_FAILURE, "Failure to create IFS Service Provider configuration", e);
                // Any failure while building or copying is logged and shown to the user as an
                // error message, and the refresh below still runs.
                sendMessage(Message.Severity.ERROR, "mess.sp.properties.error", e.getMessage());
            }
        }
        // Reloads the metadata so the SP entity ID shown reflects a newly generated file; it also
        // clears the dirty flag.
        readAndRefresh(false);
    }

    @Override
    public boolean onSave() {
        // Returns true whenever it returns at all, since updateProperties only reports false by
        // letting the exception escape.
        boolean doSave = updateProperties(new SaveProcedure() {
            @Override
            public void execute(WebuiProperties a_props) {
                a_props.getLoginSettings().setHttpsPort(m_port);
            }
        });
        // Rereads the port from the saved settings, so the field shows the value actually stored.
        readAndRefresh(false);
        return doSave;
    }

    @Override
    public void onRevert() {
        // Discards an edited port by reloading the saved settings and clearing the dirty flag.
        readAndRefresh(false);
    }

    @Override
    public void onUploaded(int a_handle) {
        // When the upload is incomplete nothing happens; otherwise the user gets an overwrite
        // warning, and the answer arrives in onOptionSelect.
        if (m_idpUpload.uploadComplete(a_handle)) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "IDP properties file uploaded");
            SessionUpdate update = getSessionUpdate();
            Input input = new Input();
            Message message = new Message();
            message.setSeverity(Message.Severity.WARNING);
            message.setText(getLabel("mess.ifs.overwrite"));
            input.setMessage(message);
            Option option = new Option();
            option.setId(OPTION_OK);
            option.setLabel(getLabel("mess.ok"));
            option.setDefault(true);
            input.addOption(option);
            option = new Option();
            option.setId(OPTION_CANCEL);
            option.setLabel(getLabel("mess.cancel"));
            input.addOption(option);
            update.setInputMessage(input);
        }
    }

    @Override
    public void onOptionSelect(String a_option) {
        // Cancel, or any other option, leaves the existing configuration untouched.
        if (OPTION_OK.equals(a_option)) {
            try {
                createIdpConfiguration();
                // The success message is sent only when building the configuration threw nothing,
                // and the refresh shows the new IdP entity ID and expiry.
                readAndRefresh(false);
                LOG.debug(Logger.EVENT_UNSPECIFIED, "Created configuration from uploaded IDP properties file");
                sendMessage(Message.Severity.INFO, "mess.ifs.configuration.done");
            } catch (CertificateEncodingException | ConfigurationException | IOException e) {
                LOG.error(Logger.EVENT_FAILURE, "Failure to create configuration from uploaded IDP properties file", e);
                sendMessage(Message.Severity.ERROR, "mess.ifs.configuration.error", e.getMessage());
            }
        }
    }

    /**
     * Builds the Save and Close, Save and Revert items in that order into one toolbar added to the
     * form.
     */
    private void addLeftToolbar(Form a_form) {
        List<Item> items = new ArrayList<>();
        items.add(new Item(m_commandSaveAndClose.getCommandId(),
                        null,
                        m_commandSaveAndClose.getDescription(),
                        true,
                        false,
                        false));
        items.add(new Item(m_commandSave.getCommandId(),
                        null,
                        m_commandSave.getDescription(),
                        true,
                        false,
                        false));
        items.add(new Item(m_commandRevertToSaved.getCommandId(),
                        null,
                        m_commandRevertToSaved.getDescription(),
                        true,
                        false,
                        false));
        ToolBar toolBar = new ToolBar(items.toArray(new ToolBar.Item[items.size()]),
                        false);
        a_form.addToolBar(false, toolBar);
    }

    private void sendCommandUpdates(boolean a_first) {
        SessionUpdate update = getSessionUpdate();
        // The close commands are enabled only on the first call; later calls just update the four
        // state-dependent commands.
        if (a_first) {
            m_commandSaveAndClose.setEnabled(true);
            update.addCommandUpdate(m_commandSaveAndClose.getCommandUpdate());
            // add an update to enable the standard file.close command
            CommandUpdate command = new CommandUpdate();
            command.setId(new CommandId(CommandId.Type.STANDARD, "file.close"));
            command.setState(VisualState.ENABLED);
            update.addCommandUpdate(command);
        }
        m_commandSave.setEnabled(isDirty());
        update.addCommandUpdate(m_commandSave.getCommandUpdate());
        m_commandRevertToSaved.setEnabled(isDirty());
        update.addCommandUpdate(m_commandRevertToSaved.getCommandUpdate());
        m_doIdpUpload.setEnabled(!isDirty());
        CommandUpdate cmdUpdate = m_doIdpUpload.getCommandUpdate();
        update.addCommandUpdate(cmdUpdate);
        m_doSpGenerate.setEnabled(!isDirty());
        cmdUpdate = m_doSpGenerate.getCommandUpdate();
        update.addCommandUpdate(cmdUpdate);
    }

    /**
     * All four fields go into one tuple numbered 1; visual states are set only on the first call,
     * making the port editable and the other three fields read-only, and later calls change only
     * the values.
     */
    private void sendFieldUpdates(boolean a_first) {
        SessionUpdate update = getSessionUpdate();
        TupleUpdate tuple = new TupleUpdate();
        tuple.setNumber(1);
        update.addTupleUpdate(tuple);

        FieldUpdate field = new FieldUpdate();
        field.setName(HTTPS_PORT.asName());
        field.setValue(Integer.toString(m_port));
        if (a_first) {
            field.setState(VisualState.ENABLED);
        }
        tuple.addFieldUpdate(field);

        field = new FieldUpdate();
        field.setName(SP_ENTID.asName());
        field.setValue(m_spMetadata.getEntityId());
        if (a_first) {
            field.setState(VisualState.READONLY);
        }
        tuple.addFieldUpdate(field);

        field = new FieldUpdate();
        field.setName(IDP_ENTID.asName());
        field.setValue(m_idpMetadata.getEntityId());
        if (a_first) {
            field.setState(VisualState.READONLY);
        }
        tuple.addFieldUpdate(field);

        field = new FieldUpdate();
        field.setName(IDP_VALID_UNTIL.asName());
        Date until = m_idpMetadata.getSigningUntilDate();
        // A missing signing date is shown as an empty string rather than a formatted date.
        field.setValue(until == null ? "" : DateUtil.printDate(until));
        if (a_first) {
            field.setState(VisualState.READONLY);
        }
        tuple.addFieldUpdate(field);
    }

    /**
     * Copies sp.properties, read as UTF-8, into the download writer; both streams are closed even
     * when the copy fails, and any error while closing is ignored.
     */
    private void createFile(SingleFileDownloader a_spPropertiesFile) throws IOException {
        Reader reader = null;
        Writer writer = null;
        try {
            reader = new InputStreamReader(new FileInputStream(m_spProperties), "UTF-8");
            writer = a_spPropertiesFile.getWriter();
            IOUtils.copy(reader, writer);
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Builds the relying party ID and application URL from the lower-cased host, the current port
     * and the context path, then adds keystore data when it is available.
     */
    private IfsContext createContext() throws ConfigurationException, CertificateEncodingException {
        IfsContext spContext = new IfsContext();

        IfsSpProperties spProperties = IfsSpProperties.getInstance(m_hostname, m_port, m_context);
        spContext.setRelyingPartyID(spProperties.getEntityId());
        spContext.setApplicationUrl(spProperties.getApplicationUrl());

        WebServer webServer = WebServer.getInstance();
        String certificate = "";
        // Keystore path, password, alias and certificate are set only when the web server is
        // supported and its keystore exists and loads; otherwise the context carries no keystore
        // values.
        if (webServer.isSupported()) {
            KeystoreImpl httpsKeyStore = webServer.getKeyStore();
            if (httpsKeyStore != null) {
                if (httpsKeyStore.load()) {
                    X509Certificate x509cert = httpsKeyStore.getKey().getCertificate();
                    // The certificate's DER encoding is Base64-encoded on a single line because
                    // line breaks are turned off.
                    certificate = Base64.encodeBytes(x509cert.getEncoded(), Base64.DONT_BREAK_LINES);

                    spContext.setKeystorePath(httpsKeyStore.getPath());
                    spContext.setKeystorePassword(httpsKeyStore.getPassword());
                    spContext.setKeystoreAlias(httpsKeyStore.getKey().getAlias());
                    spContext.setSpCertificate(certificate);
                    // Logs the keystore path and alias but not the password.
                    LOG.debug(Logger.EVENT_SUCCESS,
                        "Key store: " +
                                        "path=" + httpsKeyStore.getPath() + ", " +
                                        "alias=" + httpsKeyStore.getKey().getAlias());
                }
            }
        }
        return spContext;
    }

    private void createSpConfiguration() throws ConfigurationException, CertificateEncodingException, IOException {
        IfsContext ifsContext = createContext();
        // The builder reports into a StringWriter that nothing reads, so its report text is
        // discarded.
        IfsConfigurationBuilder builder = IfsConfigurationBuilder.getInstanceForCE(
                        m_configPath,
                        new PrintWriter(new StringWriter()));
        IfsSpFile spFile = builder.getSpMetaData(ifsContext);

        IfsSpProperties spProperties = IfsSpProperties.getInstance(m_hostname, m_port, m_context);
        spProperties.setMetadata(spFile.getFile());
        spProperties.setCertificate(ifsContext.getSpCertificate());
        // Written to the file that createFile reads and that readAndRefresh points the SP
        // properties field at.
        spProperties.persist(new File(m_configPath, SP_PROPERTIES));
    }

    /**
     * Loads the uploaded IdP properties, passes their metadata XML into a fresh context, and
     * builds the configuration into the config directory. Only after the build succeeds are the
     * IFS cookie name and domain from the upload stored in the login settings, so a failed build
     * leaves those settings unchanged.
     */
    private void createIdpConfiguration() throws ConfigurationException, IOException, CertificateEncodingException {
        IfsContext newContext = createContext();
        final IfsIdpProperties idpProperties = new IfsIdpProperties();
        idpProperties.load(m_idpUpload.getFile());

        newContext.setIdpContent(idpProperties.getMetadataXml());
        IfsConfigurationBuilder builder = IfsConfigurationBuilder.getInstanceForCE(
                        m_configPath,
                        new PrintWriter(new StringWriter()));
        builder.build(newContext);
        updateProperties(new SaveProcedure() {
            @Override
            public void execute(WebuiProperties a_props) {
                LoginSettings login = a_props.getLoginSettings();
                login.setIfsCookieName(idpProperties.getLastActivityCookieName());
                login.setIfsCookieDomain(idpProperties.getLastActivityDomainName());
            }
        });
    }

    /**
     * Recreates the metadata file objects so they pick up files written since the last refresh,
     * and clears the dirty flag, which drops any unsaved port edit.
     */
    private void readAndRefresh(boolean a_first) {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Initializing state and refreshing the view");
        LoginSettings loginSettings = getConfigManager().getProperties().getLoginSettings();
        m_port = loginSettings.getHttpsPort();
        m_spMetadata = new IfsSpFile(m_configPath);
        m_idpMetadata = new IfsIdpFile(m_configPath);
        m_spProperties = new File(m_configPath, SP_PROPERTIES);

        setDirty(false);
        sendFieldUpdates(a_first);
        sendCommandUpdates(a_first);
    }

    private Form createForm() {
        Form form = new Form();
        addRightToolbar(form);
        addLeftToolbar(form);

        m_form.addModelDataToForm(form);
        // The form has a single page holding details view 0.
        form.setPages(new Form.Page[] { new Form.Page("Form 1", m_form.createDetailsView(0), null) });
        return form;
    }

    /**
     * Callback that edits the properties while updateProperties holds the lock on them.
     */
    private interface SaveProcedure {
        void execute(WebuiProperties a_props);
    }

    /**
     * Always releases the properties lock; doSave is true only when the procedure completed, and
     * an exception from it propagates after release with false.
     */
    private boolean updateProperties(SaveProcedure a_saveProcedure) {
        ConfigManager configManager = getApplicationState().getConfigManager();
        WebuiProperties writableProperties = configManager.getAndLockProperties();
        boolean doSave = false;
        try {
            a_saveProcedure.execute(writableProperties);
            doSave = true;
        } finally {
            configManager.releasePropertiesLock(writableProperties, doSave);
        }
        return doSave;
    }

}
