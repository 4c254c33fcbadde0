/*
 * Runs the admin session for the HTTPS key store form, turning client events into calls on a
 * KeyStoreConfigState and sending back field, command and message updates. onSessionStart must run
 * first: it builds the form definition and, only when the web server supports HTTPS, creates the
 * state with key generation allowed. The edit command makes the subject fields editable. The
 * create command asks an OK/Cancel question, and onOptionSelect commits on OK. The import commands
 * register an upload handle that onUploaded later matches and imports, and CSR generation hands a
 * download to the session update.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.forms.KeyStoreConfigurationForm;
import com.branerix.gwtui.server.io.WebServerUploadFile;
import com.branerix.gwtui.server.ln.KeystoreException;
import com.branerix.gwtui.server.util.Status;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.webserver.WebServer;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FileUploadInfo;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Input;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.Option;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import java.io.IOException;

public class KeyStoreConfiguration  extends FourGLWebSession  {

  /**
   * Ids of the two answers to the overwrite prompt; onOptionSelect acts only on OPTION_OK, so
   * choosing Cancel does nothing.
   */
  private static final String OPTION_OK = "OK";
  private static final String OPTION_CANCEL = "Cancel";

  /**
   * Toolbar commands named after form fields; onFormCommand matches incoming ids against them, and
   * sendCommandUpdates sends their enabled states.
   */
  private final ToolbarCommand m_editCertDetails = ToolbarCommand.createFormCommand(KeyStoreConfigurationForm.Field.KEYSTORE_DETAILS.asName());
  private final ToolbarCommand m_createHttpsCommand = ToolbarCommand.createFormCommand(KeyStoreConfigurationForm.Field.CREATE_HTTPS.asName());
  private final ToolbarCommand m_generateCsrCommand = ToolbarCommand.createFormCommand(KeyStoreConfigurationForm.Field.GENERATE_CSR.asName());
  private final ToolbarCommand m_importReplyCommand = ToolbarCommand.createFormCommand(KeyStoreConfigurationForm.Field.IMPORT_REPLY.asName());
  private final ToolbarCommand m_importCertCommand = ToolbarCommand.createFormCommand(KeyStoreConfigurationForm.Field.IMPORT_CERT.asName());

  /**
   * The application serves as the handle store, both for upload handles and for CSR downloads.
   */
  private final IsHandleStore m_handleStore;

  private KeyStoreConfigState m_keyStoreState;
  private WebServer m_webServer;
  private BasicForm m_formDefinition;

  public KeyStoreConfiguration(ApplicationState application, String code, String title) {
    super(application, code, title);
    m_handleStore = application;
  }

  @Override
  public void onSessionStart() {
    m_formDefinition = new KeyStoreConfigurationForm(getApplicationState());
    SessionUpdate update = getSessionUpdate();
    update.setMode(SessionUpdate.SessionMode.DETAIL);
    update.setModal(false);
    try {
      m_webServer = WebServer.getInstance();
      if (m_webServer.isHttpsSupported()) {
        // generate is true here, so if no configured, default or Tomcat key store loads, a new
        // default key store is built and editing starts enabled.
        m_keyStoreState = new KeyStoreConfigState(m_webServer.getKeyStore(), m_webServer.getType(), true);
        Form form = createForm();
        update.setForm(form);
        sendFieldUpdates();
        sendCommandUpdates();
      } else {
        // Without HTTPS support no form or key store state is created; only an info message is
        // sent.
        sendMessage(Message.Severity.INFO, "mess.tomcat.jboss.support");
      }
    } catch (ConfigurationException e) {
      sendMessage(Message.Severity.ERROR, "mess.config.read.failure", e.getMessage());
    }
  }

  @Override
  public void onFormCommand(FourGLCommand commandInfo) {
    CommandId commandId = commandInfo.getCommandId();
    try {
      // Edit turns on subject editing; the refreshed fields become editable, and the CSR and
      // import commands are disabled.
      if (commandId.equals(m_editCertDetails.getCommandId())) {
        m_keyStoreState.setEnabled(true);
        sendFieldUpdates();
        sendCommandUpdates();
      } else if (commandId.equals(m_createHttpsCommand.getCommandId())) {
        // Creating HTTPS does not commit directly. It asks a warning question with OK as the
        // default option, and the answer arrives in onOptionSelect.
        SessionUpdate update = getSessionUpdate();
        Input input = new Input();
        Message message = new Message();
        message.setSeverity(Message.Severity.WARNING);
        message.setText(getLabel("mess.keystore.prompt.overwrite"));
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
      } else  if (commandId.equals(m_generateCsrCommand.getCommandId())) {
        // The CSR is written into a downloader registered in the handle store, and
        // completeDownload then attaches it to the session update.
        SingleFileDownloader downloadFile = m_keyStoreState.createCsr(m_handleStore);
        downloadFile.completeDownload(getSessionUpdate());
      } else if (commandId.equals(m_importReplyCommand.getCommandId()) ||
                 commandId.equals(m_importCertCommand.getCommandId())) {
        // The upload is named after the command id, which is how KeyStoreConfigState later tells a
        // CA reply from a CA certificate. The handle is sent to the client and also recorded in
        // the state, so onUploaded can match it.
        WebServerUploadFile uploadFile = new WebServerUploadFile(commandId.getName());
        int handle = m_handleStore.createHandle(uploadFile);
        FileUploadInfo uploadInfo = new FileUploadInfo(handle, false);
        getSessionUpdate().setUploadFile(uploadInfo);
        m_keyStoreState.uploadFile(handle, uploadFile);
      }
    } catch (IOException e) {
      sendMessage(Message.Severity.ERROR, "mess.webserver.update.failure", e.getMessage());
    } catch (KeystoreException e) {
      sendMessage(Message.Severity.ERROR, "mess.webserver.update.failure", e.getMessage());
    }
  }

  @Override
  public void onOptionSelect(String option) {
    // On OK, commit rebuilds the key store only if editing was on. The session is then marked
    // clean and the fields and commands are refreshed. An IOException skips these steps and shows
    // an error, so the dirty flag stays as it was.
    if (OPTION_OK.equals(option)) {
      try {
        m_keyStoreState.commit();
        setDirty(false);
        sendMessage(Message.Severity.INFO, "mess.keystore.generation.sucess");
        sendFieldUpdates();
        sendCommandUpdates();
      } catch (IOException e) {
        sendMessage(Message.Severity.ERROR, "mess.webserver.update.failure", e.getMessage());
      }
    }
  }

  @Override
  public void onUploaded(int handle) {
    // An upload whose handle differs from the recorded one is ignored, with no message sent.
    if(m_keyStoreState.hasUpload(handle)) {
      Status importResult = m_keyStoreState.handleUpload(handle);
      // The import Status becomes an info or error message, and the fields are refreshed so the
      // certificate dates and self-signed flag reflect the import.
      sendMessage(importResult);
      sendFieldUpdates();
    }
  }

  @Override
  public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to) {
    // The client's field name is mapped to the form's field enum before being passed to the state.
    KeyStoreConfigurationForm.Field field = KeyStoreConfigurationForm.Field.toEnum(a_changeInfo.getField());
    boolean success = m_keyStoreState.handleChange(field, a_changeInfo.getValue());
    // An accepted change sets the dirty flag; a rejected one leaves earlier edits unsaved.
    setDirty(isDirty() || success);
    if(success) {
      sendFieldUpdates();
      sendCommandUpdates();
    }
    return success;
  }

  private Form createForm() {
    Form form = new Form();
    addRightToolbar(form);
    addLeftToolbar(form);
    m_formDefinition.addModelDataToForm(form);
    // The form has a single page holding the details view from the form definition.
    form.setPages(new Form.Page[] {new Form.Page("Form 1", m_formDefinition.createDetailsView(), null)});
    return form;
  }

  private void addLeftToolbar(Form form) {
    // Standard save-and-close and close commands, labelled OK and Cancel; sendCommandUpdates
    // enables both.
    CommandId cmdId1 = new CommandId(CommandId.Type.STANDARD, "file.save_and_close");
    CommandId cmdId2 = new CommandId(CommandId.Type.STANDARD, "file.close");
    Form.ToolBar.Item item1 = new Form.ToolBar.Item(cmdId1, null, getLabel("mess.ok"), false, false, false);
    Form.ToolBar.Item item2 = new Form.ToolBar.Item(cmdId2, null, getLabel("mess.cancel"), false, false, false);
    Form.ToolBar toolBar2 = new Form.ToolBar(new Form.ToolBar.Item[] {item1, item2}, false);
    form.addToolBar(false, toolBar2);
  }

  /**
   * Each refresh sends all ten form fields as tuple 1, whatever actually changed.
   */
  private void sendFieldUpdates() {
    SessionUpdate update = getSessionUpdate();
    TupleUpdate tuple = new TupleUpdate();
    tuple.setNumber(1);
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.KEYSTORE_PATH));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.CERT_CN));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.CERT_OU));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.CERT_O));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.CERT_L));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.CERT_S));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.CERT_C));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.CERT_FROM));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.CERT_UNTIL));
    tuple.addFieldUpdate(m_keyStoreState.getFieldUpdate(KeyStoreConfigurationForm.Field.SELF_SIGNED));
    update.addTupleUpdate(tuple);
  }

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
    // Edit and create are always enabled; CSR and both import commands are enabled only while
    // subject editing is off.
    m_editCertDetails.setEnabled(true);
    update.addCommandUpdate(m_editCertDetails.getCommandUpdate());
    m_createHttpsCommand.setEnabled(true);
    update.addCommandUpdate(m_createHttpsCommand.getCommandUpdate());
    m_generateCsrCommand.setEnabled(!m_keyStoreState.isEnabled());
    update.addCommandUpdate(m_generateCsrCommand.getCommandUpdate());
    m_importReplyCommand.setEnabled(!m_keyStoreState.isEnabled());
    update.addCommandUpdate(m_importReplyCommand.getCommandUpdate());
    m_importCertCommand.setEnabled(!m_keyStoreState.isEnabled());
    update.addCommandUpdate(m_importCertCommand.getCommandUpdate());
  }

  /**
   * Chooses the info or error message by the Status result and passes its description as the
   * message argument.
   */
  private void sendMessage(Status result) {
    if (result.isOk()) {
      sendMessage(Message.Severity.INFO, "mess.keystore.import.success", result.getDescription());
    } else {
      sendMessage(Message.Severity.ERROR, "mess.keystore.import.failure", result.getDescription());
    }
  }
}
