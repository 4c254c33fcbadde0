/*
 * Admin screen that edits the IFS web service, the application name and description, and the HTTPS
 * port in a working LoginSettings. The configure command runs an IfsConfigureAction on those
 * settings in the background. Every refresh polls the action and shows its report. On the first
 * refresh after the action ends, the screen either saves the settings or shows the failure label.
 * m_finished makes that outcome be handled once per run.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.admin.forms.IfsLoginConfigurationForm;
import com.branerix.gwtui.server.admin.forms.IfsLoginConfigurationForm.Field;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.LoginSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

/**
 * Admin session for the on-premise identity provider configuration: shows the IFS service and the application
 * that it registers, starts {@link IfsConfigureAction} and shows its report (refresh while it runs). When the
 * action succeeds, the settings it filled in are saved.
 */
public class IfsLoginConfiguration extends FourGLWebSession {

    /**
     * The button is matched by the id of a form command named after the DO_CONFIGURE field.
     */
    private final ToolbarCommand m_configure = ToolbarCommand.createFormCommand(Field.DO_CONFIGURE.asName());
    private final IfsLoginConfigurationForm m_form;
    /** A working copy of the login settings: the edits, and what the action fills in. */
    private LoginSettings m_settings;
    private FormAction m_action;
    /**
     * Set once the current action's result has been handled; reset when a new action starts.
     */
    private boolean m_finished;

    public IfsLoginConfiguration(ApplicationState a_application, String a_code, String a_title) {
        super(a_application, a_code, a_title);
        m_form = new IfsLoginConfigurationForm(a_application);
    }

    @Override
    public void onSessionStart() {
        SessionUpdate update = getSessionUpdate();
        update.setMode(SessionUpdate.SessionMode.DETAIL);
        Form form = new Form();
        addRightToolbar(form);
        m_form.addModelDataToForm(form);
        form.setPages(new Form.Page[] { new Form.Page("Form 1", m_form.createDetailsView(), null) });
        update.setForm(form);
        ConfigManager configManager = getConfigManager();
        // The lock is taken only to read the properties and is released at once with false.
        // Settings reach the configuration later, through save().
        WebuiProperties copy = configManager.getAndLockProperties();
        configManager.releasePropertiesLock(copy, false);
        m_settings = copy.getLoginSettings();
        refresh(true);
    }

    @Override
    public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to) {
        String value = a_changeInfo.getValue();
        // Field.toEnum throws for names with no constant. The button and report fields fall to
        // default and are refused.
        switch (Field.toEnum(a_changeInfo.getField())) {
        case IFS_WEB_SERVICE:
            m_settings.setIfsWebService(value);
            break;
        case APPLICATION_NAME:
            m_settings.setIfsApplicationName(value);
            break;
        case APPLICATION_DESCRIPTION:
            m_settings.setIfsApplicationDescription(value);
            break;
        case HTTPS_PORT:
            try {
                // A port that is not a whole number is refused, and the previous port is kept.
                m_settings.setHttpsPort(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                return false;
            }
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    public void onFormCommand(FourGLCommand a_command) {
        // A new action starts only when none has run yet or the last one has stopped, so clicks
        // during a run start nothing.
        if (a_command.getCommandId().equals(m_configure.getCommandId()) && (m_action == null || !m_action.isBusy())) {
            try {
                // The action works on the same settings object that save() later copies from.
                m_action = new IfsConfigureAction(m_settings, getConfigManager());
                m_finished = false;
                m_action.start();
            } catch (ConfigurationException e) {
                sendMessage(Message.Severity.ERROR, "mess.ifs.configuration.error", e.getMessage());
            }
        }
        refresh(false);
    }

    @Override
    public void onRefresh() {
        refresh(false);
    }

    /** Shows the settings and the report; once the action has ended, saves its settings or tells of its failure. */
    private void refresh(boolean a_first) {
        // The action is polled here; its outcome is handled on the first refresh that finds it
        // stopped.
        boolean busy = m_action != null && m_action.isBusy();
        if (m_action != null && !busy && !m_finished) {
            m_finished = true;
            if (m_action.isSuccessful()) {
                // Only a successful run writes the settings to the configuration.
                save();
                sendMessage(Message.Severity.INFO, "mess.ifs.configuration.done");
            } else {
                sendMessage(Message.Severity.ERROR, m_action.getLabel());
            }
        }
        SessionUpdate update = getSessionUpdate();
        TupleUpdate tuple = new TupleUpdate();
        tuple.setNumber(1);
        // Field states are set to enabled only on the first refresh; later refreshes send values
        // alone.
        tuple.addFieldUpdate(field(Field.IFS_WEB_SERVICE, m_settings.getIfsWebService(), a_first));
        tuple.addFieldUpdate(field(Field.APPLICATION_NAME, m_settings.getIfsApplicationName(), a_first));
        tuple.addFieldUpdate(field(Field.APPLICATION_DESCRIPTION, m_settings.getIfsApplicationDescription(), a_first));
        tuple.addFieldUpdate(field(Field.HTTPS_PORT, Integer.toString(m_settings.getHttpsPort()), a_first));
        FieldUpdate report = field(Field.REPORT, m_action == null ? "" : m_action.getReport(), false);
        // The report field is always read-only, whatever the refresh.
        report.setState(VisualState.READONLY);
        tuple.addFieldUpdate(report);
        update.addTupleUpdate(tuple);
        // The configure button is disabled while the action runs.
        m_configure.setEnabled(!busy);
        update.addCommandUpdate(m_configure.getCommandUpdate());
    }

    private static FieldUpdate field(Field a_field, String a_value, boolean a_first) {
        FieldUpdate field = new FieldUpdate();
        field.setName(a_field.asName());
        field.setValue(a_value);
        if (a_first) {
            field.setState(VisualState.ENABLED);
        }
        return field;
    }

    private void save() {
        ConfigManager configManager = getConfigManager();
        WebuiProperties properties = configManager.getAndLockProperties();
        boolean doSave = false;
        try {
            // Copies only the IFS fields, the relying party id and the HTTPS port into the locked
            // properties; other login settings stay as stored.
            LoginSettings login = properties.getLoginSettings();
            login.setIfsWebService(m_settings.getIfsWebService());
            login.setIfsRelyingPartyId(m_settings.getIfsRelyingPartyId());
            login.setIfsApplicationName(m_settings.getIfsApplicationName());
            login.setIfsApplicationDescription(m_settings.getIfsApplicationDescription());
            login.setHttpsPort(m_settings.getHttpsPort());
            doSave = true;
        } finally {
            // The properties are saved only when every copy step has run.
            configManager.releasePropertiesLock(properties, doSave);
        }
    }
}
