/*
 * Drives an admin detail screen for configuring the web server's HTTPS connector. On session start
 * it checks whether the web server supports HTTPS; if so, it builds an HttpsConnectorState from
 * the configured HTTPS port plus a keystore state, then puts the form, the field values and the
 * command states into the session update; otherwise it only sends an info message. The
 * create-connector toolbar command writes the port, and the keystore when both its path and
 * password are set, through HttpsConnectorState. It then refreshes the fields and commands.
 * onFormCommand relies on the state objects that onSessionStart builds.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.forms.HttpsConnectorForm;
import com.branerix.gwtui.server.ln.KeystoreException;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.webserver.WebServer;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;

/**
 * Session for the HTTPS connector configuration
 * 
 */
public class HttpsConnector extends FourGLWebSession {

    /**
     * Kept as a field so onFormCommand can match its command id and sendCommandUpdates can
     * recompute its enabled flag each time.
     */
    private final ToolbarCommand m_createConnectorCommand = ToolbarCommand
            .createFormCommand(HttpsConnectorForm.Field.CREATE_CONNECTOR.asName());
    private HttpsConnectorState m_connectorState;
    /**
     * Its path decides whether create-connector is enabled, and its path and password together
     * decide whether the keystore is committed.
     */
    private KeyStoreConfigState m_keyStoreState = null;
    private BasicForm m_formDefinition;
    private WebServer m_webServer;

    /**
     * Creates the session.
     */
    public HttpsConnector(ApplicationState a_application, String a_code, String a_title) {
        super(a_application, a_code, a_title);
    }

    /**
     * Session started.
     */
    @Override
    public void onSessionStart() {
        m_formDefinition = new HttpsConnectorForm(getApplicationState());

        SessionUpdate update = getSessionUpdate();
        update.setMode(SessionUpdate.SessionMode.DETAIL);

        // not modal
        update.setModal(false);

        try {
            m_webServer = WebServer.getInstance();

            if (m_webServer.isHttpsSupported()) {
                // The port is read once here; HttpsConnectorState stores it as final, so a later
                // commit writes this same value.
                int httpsPort = getApplicationState().getConfigManager().getProperties().getLoginSettings().getHttpsPort();

                // initialize state
                m_connectorState = new HttpsConnectorState(httpsPort, m_webServer);
                m_keyStoreState = new KeyStoreConfigState(m_webServer.getKeyStore(), m_webServer.getType(), false);

                // The form, the values for tuple 1 and the command states all go into the same
                // session update.
                Form form = createForm();
                update.setForm(form);
                sendFieldUpdates();
                sendCommandUpdates();
            } else {
                // Without HTTPS support no form is sent, and the state fields stay unset.
                sendMessage(Message.Severity.INFO, "mess.tomcat.jboss.support");
            }
        } catch (ConfigurationException e) {
            // A failure anywhere in the try block, including one after the form was set, is
            // reported with the exception text.
            sendMessage(Message.Severity.ERROR, "mess.config.read.failure", e.getMessage());
        }
    }

    /**
     * Create the web form.
     */
    private Form createForm() {
        Form form = new Form();
        addRightToolbar(form);
        addLeftToolbar(form);
        m_formDefinition.addModelDataToForm(form);

        form.setPages(new Form.Page[] { new Form.Page("Form 1", m_formDefinition.createDetailsView(), null) });
        return form;
    }

    private void addLeftToolbar(Form form) {
        CommandId cmdId1 = new CommandId(CommandId.Type.STANDARD, "file.save_and_close");
        CommandId cmdId2 = new CommandId(CommandId.Type.STANDARD, "file.close");
        Form.ToolBar.Item item1 = new Form.ToolBar.Item(cmdId1, null, getLabel("mess.ok"), false, false, false);
        Form.ToolBar.Item item2 = new Form.ToolBar.Item(cmdId2, null, getLabel("mess.cancel"), false, false, false);

        Form.ToolBar toolBar2 = new Form.ToolBar(new Form.ToolBar.Item[] { item1, item2 }, false);
        form.addToolBar(false, toolBar2);
    }

    /**
     * Send the current field values to the model.
     */
    private void sendFieldUpdates() {
        SessionUpdate update = getSessionUpdate();

        TupleUpdate tuple = new TupleUpdate();
        // Tuple number 1 addresses the single record shown by the detail form.
        tuple.setNumber(1);

        // Each value is read from the web server when this runs, so calling it after a commit
        // shows the saved paths and ports.
        tuple.addFieldUpdate(m_connectorState.getFieldUpdate(HttpsConnectorForm.Field.FILE_PATH));
        tuple.addFieldUpdate(m_connectorState.getFieldUpdate(HttpsConnectorForm.Field.KEYSTORE_PATH));
        tuple.addFieldUpdate(m_connectorState.getFieldUpdate(HttpsConnectorForm.Field.HTTPS_PORT));
        tuple.addFieldUpdate(m_connectorState.getFieldUpdate(HttpsConnectorForm.Field.CONNECTOR_PORT));

        update.addTupleUpdate(tuple);
    }

    /**
     * Update the status of the commands.
     */
    private void sendCommandUpdates() {

        SessionUpdate update = getSessionUpdate();

        CommandUpdate command = new CommandUpdate();
        command.setId(new CommandId(CommandId.Type.STANDARD, "file.save_and_close"));
        command.setState(VisualState.ENABLED);
        update.addCommandUpdate(command);

        command = new CommandUpdate();
        command.setId(new CommandId(CommandId.Type.STANDARD, "file.close"));
        command.setState(VisualState.ENABLED);
        update.addCommandUpdate(command);

        // For example, a null keystore path disables create-connector, while any non-null path
        // enables it.
        m_createConnectorCommand.setEnabled(m_keyStoreState.getPath() != null);
        update.addCommandUpdate(m_createConnectorCommand.getCommandUpdate());

    }

    /**
     * Called when someone presses a toolbar button
     * 
     * @param commandInfo
     *            the command info.
     */
    @Override
    public void onFormCommand(FourGLCommand commandInfo) {

        CommandId commandId = commandInfo.getCommandId();

        try {
            // Any other command id falls through without action here.
            if (commandId.equals(m_createConnectorCommand.getCommandId())) {

                // The port is written first; if this throws, the keystore is not written and no
                // success message is sent.
                m_connectorState.commitHttpsPort();

                // If either the path or the password is null, only the port is saved, yet success
                // is still reported.
                if ((m_keyStoreState.getPath() != null) && (m_keyStoreState.getPassword() != null)) {
                    m_connectorState.commitKeystore(m_keyStoreState.getPath(), m_keyStoreState.getPassword());
                }

                // The dirty flag is cleared only after every write in this branch has returned
                // without an exception.
                setDirty(false);
                sendMessage(Message.Severity.INFO, "mess.connector.config.success");

                // refresh fields and commands
                sendFieldUpdates();
                sendCommandUpdates();
            }

        } catch (ConfigurationException e) {
            // On a failure the dirty flag is left as it was, and the fields are not refreshed.
            sendMessage(Message.Severity.ERROR, "mess.connector.update.failure", e.getMessage());
        } catch (KeystoreException e) {
            sendMessage(Message.Severity.ERROR, "mess.connector.update.failure", e.getMessage());
        }
    }
}
