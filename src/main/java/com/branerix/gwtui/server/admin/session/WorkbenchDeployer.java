/*
 * Backs an admin screen that edits how the workbench deploys to its application server and tests
 * the connection to it. The constructor asks WebServer which server type is in use. It then fills
 * a map from form Field to FieldData objects, each holding a value, a dirty flag, a validator, the
 * property key it saves to and whether it is a password. onSessionStart loads stored settings into
 * those objects and sends the form, field values and toolbar states. onChangeEvent updates one
 * value and the session dirty state, and onSave validates and writes each dirty field under the
 * properties lock. onFormCommand runs the connection test for the detected server type and shows
 * its output in the read-only LOG field.
 */
package com.branerix.gwtui.server.admin.session;

import com.ibm.websphere.management.application.AppManagement;
import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.admin.forms.WorkbenchDeployerForm;
import com.branerix.gwtui.server.admin.forms.WorkbenchDeployerForm.Field;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.GenericDeploymentSettings;
import com.branerix.gwtui.server.config.WebsphereSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.deployer.DeployerException;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.web.TupleProvider;
import com.branerix.gwtui.server.webserver.JBossAdmin;
import com.branerix.gwtui.server.webserver.TomcatAdmin;
import com.branerix.gwtui.server.webserver.WebServer;
import com.branerix.gwtui.server.webserver.WebsphereAdmin;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Admin session for editing the workbench deployer settings of the application server and testing the connection
 * to it.
 */
@SuppressWarnings("UseOfConcreteClass")
public class WorkbenchDeployer extends FourGLWebSession {

    /** What sort of Application Server this 4gl Workbench is pointing to. */
    public enum AppServerType {
        /** Websphere. */
        WEBSPHERE,

        /** Tomcat. */
        TOMCAT,

        /** JBoss. */
        JBOSS,

        /** Any other application server (no additional behavior). */
        GENERIC
    };
    /** Data held per field, and associated server type. */
    private abstract class FieldData {
        /**
         * Starts as an empty string, and setValue ignores null, so getValue never returns null.
         */
        private String m_value = "";
        /**
         * True only when the latest setValue call changed the value; clear resets it after a
         * successful save.
         */
        private boolean m_isDirty = false;

        /** The property the field data is linked to. */
        abstract String getKey();

        /** The server type. */
        abstract AppServerType getServerType();

        /** Validates the field value. */
        abstract boolean validate();

        /** What error message to display on validation failure. */
        abstract String getErrorMessageKey();

        /** The values needed to be applied to {@link #getErrorMessageKey}. */
        Object[] getErrorMessageParameters() {
            // Default for messages with no placeholders; only the fields whose messages name a
            // property override it.
            return new Object[0];
        }

        /** if the field is a password. */
        boolean isPassword() {
            return false;
        }

        /**
         * Hook called by save when validation fails; the password pairs override it to empty their
         * partner entry, so both entries must be retyped.
         */
        void updateCounterField() {
            // Nothing.
        }

        /**
         * Dirtiness is measured against the previous value, not against what is stored: setting
         * "a" then "b" marks the field dirty, and setting "b" again clears the flag. A null
         * argument is ignored entirely, keeping both the value and the flag.
         */
        void setValue(final String a_value) {
            if (a_value != null) {
                m_isDirty = !m_value.equals(a_value);
                m_value = a_value;
            }
        }

        String getValue() {
            return m_value;
        }

        boolean isDirty() {
            return m_isDirty;
        }

        /**
         * Resets only the flag; the value stays as it was saved.
         */
        void clear() {
            m_isDirty = false;
        }
        @Override
        public String toString() {
            // Produces, for example, workbenchdeployer/port=[8080]* when the field has an unsaved
            // change.
            return getKey() + "=[" + m_value + "]" + (m_isDirty ? "*" : "");
        }
    }
    /**
     * Separates the lines of the LOG text built from connection test results.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");
    private static final Logger LOG = ESAPI.getLogger(WorkbenchDeployer.class);

    /**
     * Formats the time stamps put before JBoss failure messages; one formatter exists per session
     * instance.
     */
    private final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private WorkbenchDeployerForm m_formDefinition;
    private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
    private final ToolbarCommand m_commandSave = ToolbarCommand.createStandardCommand("file.save");
    private final ToolbarCommand m_commandClose = ToolbarCommand.createStandardCommand("file.close");
    /**
     * Form-level command handled in onFormCommand; sendCommandUpdates ties its enabled state to
     * the session dirty flag.
     */
    private final ToolbarCommand m_testConn = ToolbarCommand.createFormCommand(Field.TEST_CONNECTION.asName());
    /**
     * Filled once by the first constructor: the generic fields for any detected server type, plus
     * the three Websphere fields only when Websphere is detected.
     */
    private final Map<Field, FieldData> m_fieldData = new HashMap<>();
    /**
     * Stays null if the server type could not be determined or falls to the default branch of the
     * constructor's switch.
     */
    private AppServerType m_appServerType;


    /** Constructor.
     * @param a_application the application state
     * @param a_code the code for the session
     * @param a_title the title for the session
     */
    public WorkbenchDeployer(final ApplicationState a_application, final String a_code, final String a_title) {
        super(a_application, a_code, a_title);
        WebServer appServer = null;
        // A ConfigurationException is logged rather than rethrown, leaving appServer null, so no
        // fields are added and the type stays unset.
        try {
            appServer = WebServer.getInstance();
        } catch (ConfigurationException ex1) {
            LOG.error(Logger.EVENT_FAILURE, "Couldn't determine what Application Server type is being used");
        }
        if (appServer != null) {
            // The generic fields are shared by every recognised server type, so they are added
            // before the type-specific branch.
            addGenericFields();
            switch (appServer.getType()) {
            case JBOSS: {
                m_appServerType = AppServerType.JBOSS;
                break;
            }
            case TOMCAT: {
                m_appServerType = AppServerType.TOMCAT;
                break;
            }
            case WEBSPHERE: {
                m_appServerType = AppServerType.WEBSPHERE;
                // Only Websphere needs the extra server, cell and node fields.
                addWebsphereFields();
                break;
            }
            // A server reported as OTHER gets only the generic fields, and its connection test
            // does nothing after the required-field checks.
            case OTHER: {
                m_appServerType = AppServerType.GENERIC;
                break;
            }
            default: break;//just leave uninitialised
            }
        }
    }
    /** Adds the generic fields.
    */
    private void addGenericFields() {
        // The new and confirm entries of a password share one property key. Only the new entry's
        // validator compares the two, so saving the new entry checks the whole pair.
        m_fieldData.put(Field.NEW_APPLICATION_SERVER_PASSWORD, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/applicationservermanagerpassword";
            }
            @Override
            boolean validate() {
                // An exact comparison with the confirm entry: "secret" and "secret" pass, while
                // "secret" and "Secret" fail.
                return getValue().equals(m_fieldData.get(Field.CONFIRM_APPLICATION_SERVER_PASSWORD).getValue());
            }
            @Override
            String getErrorMessageKey() {
                return "mess.pw.error";
            }
            @Override
            boolean isPassword() {
                return true;
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.GENERIC;
            }
            @Override
            void updateCounterField() {
                // Empties the confirm entry after a failed save, so the user has to retype both
                // entries.
                m_fieldData.get(Field.CONFIRM_APPLICATION_SERVER_PASSWORD).setValue("");
            }
        });
        // Has the same key and error message as the new entry; onSave never saves this entry on
        // its own.
        m_fieldData.put(Field.CONFIRM_APPLICATION_SERVER_PASSWORD, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/applicationservermanagerpassword";
            }
            @Override
            boolean validate() {
                return true; //this will already have been validated by the above field
            }
            @Override
            String getErrorMessageKey() {
                return "mess.pw.error";
            }
            @Override
            boolean isPassword() {
                return true;
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.GENERIC;
            }
            @Override
            void updateCounterField() {
                m_fieldData.get(Field.NEW_APPLICATION_SERVER_PASSWORD).setValue("");
            }
        });
        // Paired with CONFIRM_DEPLOYER_PASSWORD in the same way as the manager password pair, but
        // stored under the deployer password key.
        m_fieldData.put(Field.NEW_DEPLOYER_PASSWORD, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/applicationserverdeployerpassword";
            }
            @Override
            boolean validate() {
                return getValue().equals(m_fieldData.get(Field.CONFIRM_DEPLOYER_PASSWORD).getValue());
            }
            @Override
            String getErrorMessageKey() {
                return "mess.pw.error";
            }
            @Override
            boolean isPassword() {
                return true;
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.GENERIC;
            }
            @Override
            void updateCounterField() {
                m_fieldData.get(Field.CONFIRM_DEPLOYER_PASSWORD).setValue("");
            }
        });
        m_fieldData.put(Field.CONFIRM_DEPLOYER_PASSWORD, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/applicationserverdeployerpassword";
            }
            @Override
            boolean validate() {
                return true; //this will already have been validated by the above field
            }
            @Override
            String getErrorMessageKey() {
                return "mess.pw.error";
            }
            @Override
            boolean isPassword() {
                return true;
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.GENERIC;
            }
            @Override
            void updateCounterField() {
                m_fieldData.get(Field.NEW_DEPLOYER_PASSWORD).setValue("");
            }
        });
        // The host is the only field whose value survives a failed save; see save.
        m_fieldData.put(Field.APPLICATION_SERVER_ADDRESS, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/host";
            }
            @Override
            boolean validate() {
                String newValue = getValue();
                if (!newValue.startsWith("https://") && !newValue.startsWith("http://")) {
                    return false;
                }
                return true;
            }
            @Override
            String getErrorMessageKey() {
                return "mess.string.host.error";
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.GENERIC;
            }
        });
        m_fieldData.put(Field.SERVER_LOGIN_NAME, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/login";
            }
            @Override
            boolean validate() {
                String newValue = getValue();
                if (newValue != null) {
                    return true;
                }
                return false;
            }
            @Override
            String getErrorMessageKey() {
                return "mess.string.error";
            }
            @Override
            Object[] getErrorMessageParameters() {
                // Turns workbenchdeployer/login into login, so the error message names the
                // property.
                String parameter = getKey().replace("workbenchdeployer/", "");
                return new Object[] { parameter };
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.GENERIC;
            }
        });
        m_fieldData.put(Field.PORT_NUMBER, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/port";
            }
            @Override
            boolean validate() {
                String newValue = getValue();
                try {
                    // Any value parseInt accepts passes, including "-1" or "+80". The values "",
                    // "80x" and "99999999999" (beyond int range) fail.
                    Integer.parseInt(newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;
            }
            @Override
            String getErrorMessageKey() {
                return "mess.string.error";
            }
            @Override
            Object[] getErrorMessageParameters() {
                String parameter = getKey().replace("workbenchdeployer/", "");
                return new Object[] { parameter };
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.GENERIC;
            }
        });

        // LOG holds only connection test output. Its empty key and the isDirty override keep it
        // out of onSave and out of the session dirty state.
        m_fieldData.put(Field.LOG, new FieldData() {
            @Override
            String getKey() {
                return "";
            }
            @Override
            boolean validate() {
                return true;
            }
            @Override
            String getErrorMessageKey() {
                return "mess.string.error";
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.GENERIC;
            }
            @Override
            boolean isDirty() {
                // Always false, so text placed in the log box never enables Save.
                return false;
            }
        });
    }


    /** Adds the Websphere specific fields.
    */
    private void addWebsphereFields() {

        // These three fields save into the Websphere settings rather than the generic ones,
        // because getServerType returns WEBSPHERE.
        m_fieldData.put(Field.SERVER_NAME, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/websphere/servername";
            }
            @Override
            boolean validate() {
                String newValue = getValue();
                if (newValue != null) {
                    return true;
                }
                return false;
            }
            @Override
            String getErrorMessageKey() {
                return "mess.string.error";
            }
            @Override
            Object[] getErrorMessageParameters() {
                // For example, workbenchdeployer/websphere/servername becomes servername in the
                // error message.
                String parameter = getKey().replace("workbenchdeployer/websphere/", "");
                return new Object[] { parameter };
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.WEBSPHERE;
            }
        });
        m_fieldData.put(Field.CELL_NAME, new FieldData() {
            @Override
            String getKey() {
                return "workbenchdeployer/websphere/cell";
            }
            @Override
            boolean validate() {
                String newValue = getValue();
                if (newValue != null) {
                    return true;
                }
                return false;
            }
            @Override
            String getErrorMessageKey() {
                return "mess.string.error";
            }
            @Override
            Object[] getErrorMessageParameters() {
                String parameter = getKey().replace("workbenchdeployer/websphere/", "");
                return new Object[] { parameter };
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.WEBSPHERE;
            }
        });
        m_fieldData.put(Field.NODE_NAME, new FieldData() {

            @Override
            String getKey() {
                return "workbenchdeployer/websphere/node";
            }
            @Override
            boolean validate() {
                String newValue = getValue();
                if (newValue != null) {
                    return true;
                }
                return false;
            }
            @Override
            String getErrorMessageKey() {
                return "mess.string.error";
            }
            @Override
            Object[] getErrorMessageParameters() {
                String parameter = getKey().replace("workbenchdeployer/websphere/", "");
                return new Object[] { parameter };
            }
            @Override
            AppServerType getServerType() {
                return AppServerType.WEBSPHERE;
            }
        });
    }


    /**  Constructor.
     * @param a_application the application state.
     * @param a_code the code for the session.
     * @param a_title the title for the session.
     * @param a_gridContainer the grid container.
     */
    @SuppressWarnings({ "PMD.ArrayIsStoredDirectly", "PMD.ConstructorCallsOverridableMethod" })
    public WorkbenchDeployer(final ApplicationState a_application, final String a_code, final String a_title,
            final TupleProvider a_gridContainer) {
        // This constructor adds no field data and does not look up the server type.
        super(a_application, a_code, a_title, a_gridContainer);
        m_formDefinition = null;
    }
    /* (non-Javadoc)
     * @see com.branerix.gwtui.server.web.FourGLWebSession#onSessionStart()
     */
    @Override
    public void onSessionStart() {

        // Stored values must be in the FieldData objects before sendFieldUpdates below reads them.
        initializeData();

        // Built here rather than in the constructor; createForm depends on it, so it must come
        // before that call.
        m_formDefinition = new WorkbenchDeployerForm(getApplicationState(), m_appServerType);

        SessionUpdate update = getSessionUpdate();
        update.setMode(SessionUpdate.SessionMode.DETAIL);
        update.setModal(false);

        Form form = createForm();
        update.setForm(form);

        sendFieldUpdates();
        // True enables Test connection on first display whatever the dirty state.
        sendCommandUpdates(true);
    }

    /* (non-Javadoc)
     * @see com.branerix.gwtui.server.web.FourGLWebSession#onChangeEvent(com.branerix.gwtui.shared.events.ChangeInfo,
     * com.branerix.gwtui.shared.events.FocusInfo)
     */
    @Override
    public boolean onChangeEvent(final ChangeInfo a_changeInfo, final FocusInfo a_to) {

        // The client's field name is mapped back to the Field enum to find its FieldData.
        FieldData fieldData = m_fieldData.get(Field.toEnum(a_changeInfo.getField()));
        fieldData.setValue(a_changeInfo.getValue());

        // A changed field makes the session dirty; an unchanged one leaves earlier edits unsaved.
        setDirty(isDirty() || fieldData.isDirty());
        // Refreshes Save and Test connection to match the new dirty state.
        sendCommandUpdates(false);
        return true;
    }

    /* (non-Javadoc)
     * @see com.branerix.gwtui.server.web.FourGLWebSession#onSave
     */
    @Override
    public boolean onSave() {

        // Only the new password entries are saved, because their confirm partners share the same
        // keys and are checked inside the new entry's validate. Each save call handles its own
        // failure, so one invalid field does not stop the other fields from being attempted.
        save(m_fieldData.get(Field.NEW_APPLICATION_SERVER_PASSWORD));
        save(m_fieldData.get(Field.NEW_DEPLOYER_PASSWORD));
        save(m_fieldData.get(Field.APPLICATION_SERVER_ADDRESS));
        save(m_fieldData.get(Field.SERVER_LOGIN_NAME));
        save(m_fieldData.get(Field.PORT_NUMBER));

        // Read after the saves: a successful save clears a field's flag, and a failed one leaves
        // it set or sets it by blanking the value. Example: port "80x" fails parseInt and is
        // blanked to "", which differs from "80x", so the port field stays dirty and onSave
        // returns false.
        boolean dirty =  m_fieldData.get(Field.NEW_APPLICATION_SERVER_PASSWORD).isDirty()
                  || m_fieldData.get(Field.NEW_DEPLOYER_PASSWORD).isDirty()
                  || m_fieldData.get(Field.APPLICATION_SERVER_ADDRESS).isDirty()
                  || m_fieldData.get(Field.SERVER_LOGIN_NAME).isDirty()
                  || m_fieldData.get(Field.PORT_NUMBER).isDirty();

        switch (m_appServerType) {
        case WEBSPHERE: {
            save(m_fieldData.get(Field.CELL_NAME));
            save(m_fieldData.get(Field.NODE_NAME));
            save(m_fieldData.get(Field.SERVER_NAME));

            // The Websphere fields are always saved, but they only decide the result when every
            // generic field came out clean, since one dirty field is enough.
            if (!dirty) {
                dirty = m_fieldData.get(Field.CELL_NAME).isDirty()
                    ||  m_fieldData.get(Field.NODE_NAME).isDirty()
                    ||  m_fieldData.get(Field.SERVER_NAME).isDirty();
            }

            break;
        }
        default:
            break;
        }
        // Session dirtiness is replaced, not ORed, so a fully successful save turns Save off and
        // turns Test connection back on.
        setDirty(dirty);
        sendCommandUpdates(false);

        // True only when every saved field ended clean.
        return !dirty;
    }
    /** Saves the specified field to a properties file.
         * @param a_fieldData Data about the field to save.
         */
        private void save(final FieldData a_fieldData) {
            // Clean fields are skipped, so a field whose latest setValue did not change it is not
            // written.
            if (a_fieldData.isDirty()) {
                if (!a_fieldData.validate()) {
                    //Special hack case for the host address field
                    if (!a_fieldData.getKey().equals("workbenchdeployer/host")) {
                        a_fieldData.setValue("");
                    }
                    // For a password entry this empties the partner entry too; for the other
                    // fields it does nothing.
                    a_fieldData.updateCounterField(); //also clear the counter field when there's a failed save.
                    // Pushes the blanked values to the client before the error message is sent.
                    sendFieldUpdates();
                    sendMessage(Message.Severity.ERROR, a_fieldData.getErrorMessageKey(),
                        a_fieldData.getErrorMessageParameters());
                    return;
                } else {
                    ConfigManager configManager = getConfigManager();
                    // The lock taken here is released in the case's finally block, which passes
                    // doSave to tell the release whether the setter completed.
                    WebuiProperties properties = configManager.getAndLockProperties();
                    boolean doSave = false;
                    switch (a_fieldData.getServerType()) {
                    case WEBSPHERE: {
                        WebsphereSettings wsSettings = properties.getWebsphereSettings();
                        try {
                            // If setProperty throws, doSave stays false, the lock is still
                            // released and the field stays dirty.
                            wsSettings.setProperty(a_fieldData.getKey(), a_fieldData.getValue());
                            doSave = true;
                        } finally {
                            configManager.releasePropertiesLock(properties, doSave);
                            if (doSave) {
                                // The flag is cleared only after a completed set, so a field whose
                                // write fails stays dirty and onSave reports it.
                                a_fieldData.clear();
                            }
                            sendCommandUpdates(false);
                        }
                        break;
                    }
                    case GENERIC: {
                        GenericDeploymentSettings genSettings = properties.getGenericDeploymentSettings();
                        try {
                            // Passwords go through setPassword, and the other generic values go
                            // through setProperty.
                            if (a_fieldData.isPassword()) {
                                genSettings.setPassword(a_fieldData.getKey(), a_fieldData.getValue());
                            } else {
                                genSettings.setProperty(a_fieldData.getKey(), a_fieldData.getValue());
                            }
                            doSave = true;
                        }  finally {
                            configManager.releasePropertiesLock(properties, doSave);
                            // As in the Websphere case, the flag is cleared only when the setter
                            // completed.
                            if (doSave) {
                                a_fieldData.clear();
                            }
                            sendCommandUpdates(false);
                        }

                        break;
                    }
                    default:
                        break; //do nothing.
                    }
                }
            }
        }


    /** Sends the field updates to the client.
     */
    private void sendFieldUpdates() {

        TupleUpdate tuple = new TupleUpdate();
        // All field values travel in one tuple numbered 1.
        tuple.setNumber(1);

        // Each generic field is sent enabled with its current value and password flag, except LOG,
        // which is sent read-only.
        FieldUpdate fieldUpdate = getFieldUpdate(Field.NEW_DEPLOYER_PASSWORD, VisualState.ENABLED);
        tuple.addFieldUpdate(fieldUpdate);
        fieldUpdate = getFieldUpdate(Field.CONFIRM_DEPLOYER_PASSWORD, VisualState.ENABLED);
        tuple.addFieldUpdate(fieldUpdate);
        fieldUpdate = getFieldUpdate(Field.NEW_APPLICATION_SERVER_PASSWORD, VisualState.ENABLED);
        tuple.addFieldUpdate(fieldUpdate);
        fieldUpdate = getFieldUpdate(Field.CONFIRM_APPLICATION_SERVER_PASSWORD, VisualState.ENABLED);
        tuple.addFieldUpdate(fieldUpdate);
        fieldUpdate = getFieldUpdate(Field.APPLICATION_SERVER_ADDRESS, VisualState.ENABLED);
        tuple.addFieldUpdate(fieldUpdate);
        fieldUpdate = getFieldUpdate(Field.SERVER_LOGIN_NAME, VisualState.ENABLED);
        tuple.addFieldUpdate(fieldUpdate);
        fieldUpdate = getFieldUpdate(Field.PORT_NUMBER, VisualState.ENABLED);
        tuple.addFieldUpdate(fieldUpdate);
        fieldUpdate = getFieldUpdate(Field.LOG, VisualState.READONLY);
        tuple.addFieldUpdate(fieldUpdate);

        // APPLICATION_SERVER_ADDRESS is added a second time with a state chosen per type:
        // read-only for JBoss and enabled for Websphere and Tomcat. Websphere also adds its three
        // specific fields, and the other types add nothing more.
        switch (m_appServerType) {
        case WEBSPHERE: {
            fieldUpdate = getFieldUpdate(Field.APPLICATION_SERVER_ADDRESS, VisualState.ENABLED);
            tuple.addFieldUpdate(fieldUpdate);
            fieldUpdate = getFieldUpdate(Field.SERVER_NAME, VisualState.ENABLED);
            tuple.addFieldUpdate(fieldUpdate);
            fieldUpdate = getFieldUpdate(Field.NODE_NAME, VisualState.ENABLED);
            tuple.addFieldUpdate(fieldUpdate);
            fieldUpdate = getFieldUpdate(Field.CELL_NAME, VisualState.ENABLED);
            tuple.addFieldUpdate(fieldUpdate);
            break;
        }
        case TOMCAT: {
            fieldUpdate = getFieldUpdate(Field.APPLICATION_SERVER_ADDRESS, VisualState.ENABLED);
            tuple.addFieldUpdate(fieldUpdate);
            break;
        }
        case JBOSS: {
            fieldUpdate = getFieldUpdate(Field.APPLICATION_SERVER_ADDRESS, VisualState.READONLY);
            tuple.addFieldUpdate(fieldUpdate);
            break;
        }
        default:
            break;
        }


        // The tuple is queued on the session update, which also carries the form and command
        // updates.
        getSessionUpdate().addTupleUpdate(tuple);
    }

    /** Sends the command updates to the client.
     *  @param a_first true if first call to this function.
     */
    private void sendCommandUpdates(final boolean a_first) {

        SessionUpdate update = getSessionUpdate();
        CommandUpdate commandUpdate = new CommandUpdate();
        // Save and close and Close are always enabled; Save follows the session dirty flag.
        commandUpdate.setId(m_commandSaveAndClose.getCommandId());
        commandUpdate.setState(VisualState.ENABLED);
        update.addCommandUpdate(commandUpdate);
        commandUpdate = new CommandUpdate();
        commandUpdate.setId(m_commandSave.getCommandId());
        commandUpdate.setState(isDirty() ? VisualState.ENABLED : VisualState.DISABLED);
        update.addCommandUpdate(commandUpdate);
        commandUpdate = new CommandUpdate();
        commandUpdate.setId(m_commandClose.getCommandId());
        commandUpdate.setState(VisualState.ENABLED);
        update.addCommandUpdate(commandUpdate);
        // After the first call, Test connection is disabled while edits are unsaved. The admin
        // objects used in onFormCommand are built from the config manager rather than from the
        // form values.
        m_testConn.setEnabled(a_first ? true : !isDirty());
        update.addCommandUpdate(m_testConn.getCommandUpdate());
    }

    /** Creates the form to return to the client.
     * @return The form.
     */
    private Form createForm() {

        Form form = new Form();
        addRightToolbar(form);
        addLeftToolbar(form);

        // The model data is added to the form before the pages that show it.
        m_formDefinition.addModelDataToForm(form);

        // Websphere gets a second page for its specific fields, and the other types get one page.
        // A null or unlisted type leaves the form without pages.
        switch (m_appServerType) {
        case WEBSPHERE: {
            form.setPages(new Form.Page[] {
                new Form.Page(getLabel("label.wd.workbench.deployer"), m_formDefinition.createDetailsView(0), null),
                new Form.Page(getLabel("label.wd.specifics"), m_formDefinition.createDetailsView(1), null)});
            break;
        }
        case TOMCAT:
        case JBOSS:
        case GENERIC: {
            form.setPages(new Form.Page[] {
                new Form.Page(getLabel("label.wd.workbench.deployer"), m_formDefinition.createDetailsView(0), null)});
            break;
        }
        default:
            break;
        }

        return form;
    }

    /** Adds the left toolbar (save and close, save, close) to the form.
     * @param a_form The form to add to
     */
    private void addLeftToolbar(final Form a_form) {
        Form.ToolBar toolBar =
                new Form.ToolBar(new Form.ToolBar.Item[] {
                    new Form.ToolBar.Item(m_commandSaveAndClose.getCommandId(), null, null, true, false, false),
                    new Form.ToolBar.Item(m_commandSave.getCommandId(), null, null, true, false, false),
                    new Form.ToolBar.Item(m_commandClose.getCommandId(), null, null, true, false, false) }, false);
        a_form.addToolBar(false, toolBar);
    }

    /** Creates a new {@link FieldUpdate}.
     * @param a_field The field
     * @param a_visualState The visual state
     * @return The new field update
     */
    private FieldUpdate getFieldUpdate(final Field a_field, final VisualState a_visualState) {
        FieldUpdate fieldUpdate  = new FieldUpdate();
        fieldUpdate.setName(a_field.asName());
        fieldUpdate.setState(a_visualState);
        // The value and password flag come from the field's FieldData, so the update reflects what
        // is in memory, whether saved or not.
        fieldUpdate.setValue(m_fieldData.get(a_field).getValue());
        fieldUpdate.setPassword(m_fieldData.get(a_field).isPassword());
        return fieldUpdate;
    }

    /* (non-Javadoc)
     * @see com.branerix.gwtui.server.web.FourGLWebSession#onFormCommand(com.branerix.gwtui.shared.commands.FourGLCommand)
     */
    @Override
    public void onFormCommand(final FourGLCommand commandInfo) {

        CommandId commandId = commandInfo.getCommandId();

        // LOG is emptied and resent for any form command, before the command is checked, so
        // earlier test output is not left on screen.
        FieldData listView = m_fieldData.get(Field.LOG);
        listView.setValue("");
        sendFieldUpdates();

        // Required values are checked in this order: address, login, manager password, port. The
        // first empty one is named in the error and the test stops. These checks read the
        // in-memory values, while the admin objects below are created from the config manager.
        if (commandId.equals(m_testConn.getCommandId())) {
            if (m_fieldData.get(Field.APPLICATION_SERVER_ADDRESS).m_value.equals("")) {
                sendMessage(Message.Severity.ERROR, "mess.connection.missingdata",
                        Field.APPLICATION_SERVER_ADDRESS.asName());
                return;
            }
            if (m_fieldData.get(Field.SERVER_LOGIN_NAME).m_value.equals("")) {
                sendMessage(Message.Severity.ERROR, "mess.connection.missingdata",
                        Field.SERVER_LOGIN_NAME.asName());
                return;
            }
            if (m_fieldData.get(Field.NEW_APPLICATION_SERVER_PASSWORD).m_value.equals("")) {
                sendMessage(Message.Severity.ERROR, "mess.connection.missingdata",
                        Field.NEW_APPLICATION_SERVER_PASSWORD.asName());
                return;
            }
            if (m_fieldData.get(Field.PORT_NUMBER).m_value.equals("")) {
                sendMessage(Message.Severity.ERROR, "mess.connection.missingdata",
                        Field.PORT_NUMBER.asName());
                return;
            }
            switch (m_appServerType) {
            case WEBSPHERE: {
                try {
                    // Any exception from connecting or listing is caught and reported as a failed
                    // connection together with its message.
                    WebsphereAdmin wsAdmin = WebsphereAdmin.getInstance(getConfigManager());
                    wsAdmin.connect();
                    AppManagement appManagement = wsAdmin.getSOAPconnection();
                    if (appManagement != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(getLabel("label.wd.testconn.message"));
                        // Each name returned by getApplications goes on its own line after the
                        // heading label.
                        for (String app : wsAdmin.getApplications()) {
                            sb.append(NEW_LINE + app);
                        }
                         listView.setValue(sb.toString());
                         // Resends the fields so the client shows the new log text.
                         sendFieldUpdates();
                        // A connection can succeed while the node, cell or server name is still
                        // empty; in that case the message says the specifics are missing.
                        if (m_fieldData.get(Field.NODE_NAME).m_value.equals("")
                           || m_fieldData.get(Field.CELL_NAME).m_value.equals("")
                           || m_fieldData.get(Field.SERVER_NAME).m_value.equals("")) {
                            sendMessage(Message.Severity.INFO, "mess.connection.success.missingspec");
                        } else {
                            sendMessage(Message.Severity.INFO, "mess.connection.success");
                        }
                    } else {
                        sendMessage(Message.Severity.ERROR, "mess.connection.fail");
                    }
                } catch (Exception ex) {
                        sendMessage(Message.Severity.ERROR, "mess.connection.fail", ex.getMessage());
                }
                break;
            }
            case TOMCAT: {
                TomcatAdmin tomcatAdmin = TomcatAdmin.getInstance(getConfigManager());
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getLabel("label.wd.testconn.message"));
                    // The names returned by testConnection are listed under the heading, one per
                    // line.
                    for (String app : tomcatAdmin.testConnection()) {
                        sb.append(NEW_LINE + app);
                    }
                     listView.setValue(sb.toString());
                     sendFieldUpdates();
                    sendMessage(Message.Severity.INFO, "mess.connection.success");
                } catch (DeployerException ex) {
                    String errorMessage = "";
                    // SSLException and MalformedURLException are subclasses of IOException, so
                    // they are checked first inside the IOException branch. The remaining IO
                    // failures are told apart by the words connection, list and ping in the
                    // exception message.
                    if (ex.getCause() instanceof IOException) {
                        if (ex.getCause() instanceof SSLException) {
                            errorMessage = "mess.wd.ssl.fail";
                        } else if (ex.getCause() instanceof MalformedURLException) {
                            errorMessage = "mess.wd.malform.fail";
                        } else if (ex.getMessage().contains("connection")) {
                            errorMessage = "mess.wd.login.fail";
                        } else if (ex.getMessage().contains("list")) {
                            errorMessage = "mess.wd.list.fail";
                        } else if (ex.getMessage().contains("ping")) {
                            errorMessage = "mess.wd.ping.fail";
                        }
                    } else if (ex.getCause() instanceof KeyManagementException) {
                        errorMessage = "mess.wd.certificate.fail";
                    }
                    // When no case matched, the generic key is used and the raw exception message
                    // is passed as its parameter; a matched key carries no parameter.
                    if (errorMessage.isEmpty()) {
                        errorMessage = "mess.wd.fail.unknown";
                        sendMessage(Message.Severity.ERROR, errorMessage, ex.getMessage());
                    } else {
                        sendMessage(Message.Severity.ERROR, errorMessage);
                    }
                }
                break;
            }
            case JBOSS: {
                JBossAdmin jbossAdmin = JBossAdmin.getInstance(getConfigManager());
                try {
                    // On success only the message is sent; nothing is listed in LOG.
                    jbossAdmin.testConnection();
                    sendMessage(Message.Severity.INFO, "mess.connection.success");
                } catch (Exception ex) {
                        sendMessage(Message.Severity.ERROR, "mess.connection.jboss.fail");
                        Calendar calendar = Calendar.getInstance();
                        // The heading label is written when LOG is empty, and otherwise the line
                        // is appended. A line reads like 14:05:09 : followed by the exception
                        // message.
                        if (listView.getValue().equals("")) {
                            listView.setValue(getLabel("label.wd.testconn.jboss.message") + NEW_LINE
                                    + TIME_FORMAT.format(calendar.getTime()) + " : " + ex.getMessage());
                        } else {
                            listView.setValue(listView.getValue() + NEW_LINE
                                    + TIME_FORMAT.format(calendar.getTime()) + " : " + ex.getMessage());
                        }
                        sendFieldUpdates();
                }
                break;
            }
            default: break;
            }
        }
    }

    /** Set up data to be shown in the workbench deployer.
     */
    private void initializeData() {
        // For Tomcat and JBoss the admin instance is requested from the config manager here; the
        // returned object is not kept.
        if (m_appServerType == AppServerType.TOMCAT) {
            TomcatAdmin.getInstance(getConfigManager());
        } else if (m_appServerType == AppServerType.JBOSS) {
            JBossAdmin.getInstance(getConfigManager());
        }

        // Stored values go through setValue. Each field starts as "", so any non-empty stored
        // value marks its field dirty, while the session dirty flag is not touched.
        GenericDeploymentSettings genSettings =
                getConfigManager().getProperties().getGenericDeploymentSettings();

        String deployerPassword = genSettings.getDeployerPassword();
        m_fieldData.get(Field.NEW_DEPLOYER_PASSWORD).setValue(deployerPassword);
        // Both entries receive the stored password, so the pair validates until the user changes
        // one of them.
        m_fieldData.get(Field.CONFIRM_DEPLOYER_PASSWORD).setValue(deployerPassword);

        String applicationServerManagerPassword = genSettings.getManagerPassword();
        m_fieldData.get(Field.NEW_APPLICATION_SERVER_PASSWORD).setValue(applicationServerManagerPassword);
        m_fieldData.get(Field.CONFIRM_APPLICATION_SERVER_PASSWORD).setValue(applicationServerManagerPassword);

        String loginName = genSettings.getLoginName();
        m_fieldData.get(Field.SERVER_LOGIN_NAME).setValue(loginName);

        String hostAddress = genSettings.getHostAddress();
        m_fieldData.get(Field.APPLICATION_SERVER_ADDRESS).setValue(hostAddress);

        String soapPort = genSettings.getPort();
        m_fieldData.get(Field.PORT_NUMBER).setValue(soapPort);


        // The Websphere specifics are read from their own settings section only when that server
        // type was detected, matching the fields the constructor added.
        switch (m_appServerType) {
        case WEBSPHERE: {
            WebsphereSettings wsSettings =
                    getConfigManager().getProperties().getWebsphereSettings();

            String node = wsSettings.getNode();
            m_fieldData.get(Field.NODE_NAME).setValue(node);

            String cell = wsSettings.getCell();
            m_fieldData.get(Field.CELL_NAME).setValue(cell);

            String serverName = wsSettings.getServerName();
            m_fieldData.get(Field.SERVER_NAME).setValue(serverName);

            break;
        }
        default:
            break;
        }
    }
}
