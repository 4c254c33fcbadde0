/*
 * Runs an admin session for editing the attribute service settings: it shows the client keystore
 * certificate, takes a new keystore password, imports a properties file and runs a test user
 * lookup against the service. onSessionStart loads state from the stored configuration and builds
 * the two-page form. Change events, uploads and form commands then update the session's fields.
 * onSave writes the changes under the properties lock. The properties state, password state and
 * service client are always rebuilt together by initializeFromConfiguration, so save and revert
 * both drop any pending edits. Every handler ends by resending field and command updates so the
 * client reflects the new state.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.forms.IfsAttributeServiceForm;
import com.branerix.gwtui.server.admin.forms.IfsAttributeServiceForm.Field;
import com.branerix.gwtui.server.config.AttributeServiceSettings;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.ifs.AttrServiceFactory;
import com.branerix.gwtui.server.ifs.AttrServiceProperties;
import com.branerix.gwtui.server.ifs.AttrSvcClient;
import com.branerix.gwtui.server.ifs.HasAttrServiceConfig;
import com.branerix.gwtui.server.ifs.WebserviceException;
import com.branerix.gwtui.server.security.CertWrapper;
import com.branerix.gwtui.server.util.KeyStoreUtil;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Form.Page;
import com.branerix.gwtui.shared.Form.ToolBar;
import com.branerix.gwtui.shared.LookupUser;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Field and command changes reach the client only through the SessionUpdate returned by
 * getSessionUpdate, which sendFieldUpdates and sendCommandUpdates fill.
 */
public class IfsAttributeService extends FourGLWebSession
{
   private static final Logger LOG = ESAPI.getLogger(IfsAttributeService.class);

   private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
   private final ToolbarCommand m_commandSave = ToolbarCommand.createStandardCommand("file.save");
   private final ToolbarCommand m_commandRevertToSaved = ToolbarCommand.createStandardCommand("file.revert");
   /**
    * The import and invoke commands are form commands; onFormCommand tells them apart by comparing
    * CommandIds.
    */
   private final ToolbarCommand m_attrServiceImport = ToolbarCommand.createFormCommand(IfsAttributeServiceForm.Field.ATTR_IMPORT.asName());
   private final ToolbarCommand m_attrServiceInvoke = ToolbarCommand.createFormCommand(IfsAttributeServiceForm.Field.ATTR_CALL.asName());
   /**
    * The factory is chosen once, from the cloud-enabled flag the config manager reports at
    * construction.
    */
   private final AttrServiceFactory m_factory;
   private final ConfigManager m_configManager;

   /**
    * These two are replaced, not reset, by initializeFromConfiguration; they stay null until
    * onSessionStart runs it.
    */
   private AttrServicePropertiesState m_propertiesState;
   private PasswordState m_passwordState;
   private BasicForm m_form;
   private SingleFileUploader m_configFile;
   /**
    * Rebuilt from the stored settings on start, save and revert, and from the imported properties
    * after a successful upload, so a test lookup can use imported values before they are saved.
    */
   private AttrSvcClient m_attrService;
   /**
    * The test lookup fields start empty; only the first non-empty one of these three goes into a
    * lookup.
    */
   private String m_requestCName = "";
   private String m_requestEmail = "";
   private String m_requestId2 = "";
   private String m_result = "";
   /**
    * Starts null, so the invoke command stays disabled until a non-blank tenant is entered.
    */
   private String m_tenant;

   public IfsAttributeService(ApplicationState a_application, String a_code, String a_title)
   {
      super(a_application, a_code, a_title);

      m_configManager = a_application.getConfigManager();
      m_factory = AttrServiceFactory.getInstance(m_configManager.isCloudEnabled());
      m_commandSaveAndClose.setEnabled(true);
      // These initial states are overwritten by the first sendCommandUpdates, which derives them
      // from the password state and tenant.
      m_attrServiceImport.setEnabled(true);
      m_attrServiceInvoke.setEnabled(false);
   }

   @Override
   public void onSessionStart()
   {
      m_form = new IfsAttributeServiceForm(getApplicationState());

      SessionUpdate update = getSessionUpdate();

      update.setMode(SessionUpdate.SessionMode.DETAIL);
      update.setModal(false);

      // Must run before createForm and sendFieldUpdates, which read m_propertiesState and
      // m_passwordState.
      initializeFromConfiguration();

      final Form form = createForm();
      update.setForm(form);
      // Passing true also sends each field's initial visual state; later calls send values only.
      sendFieldUpdates(true);
      sendCommandUpdates();
   }

   @Override
   public boolean onSave()
   {
      // Stays false unless the locked write finishes; it decides both the lock release and the
      // dirty flag.
      boolean doSave = false;
      if (isDirty())
      {
         // An empty new password means the stored keystore password is kept.
         String newPassword = "";
         String error = "";
         // The password is checked only if a password field was edited. For example, new "abc"
         // with confirmation "abd" yields "mess.pwmatch.error", nothing is written and the session
         // stays dirty.
         if (m_passwordState.isDirty())
         {
            error = m_passwordState.checkChange();
            if (error.isEmpty())
            {
               newPassword = m_passwordState.get();
            }
         }
         if (error.isEmpty())
         {
            // The finally block releases the lock with doSave. If persist throws, doSave is still
            // false at release.
            final WebuiProperties properties = m_configManager.getAndLockProperties();
            try
            {
               final AttributeServiceSettings config = properties.getAttrServiceSettings();
               m_propertiesState.persist(config);
               if (!newPassword.isEmpty())
               {
                  config.setClientKeystorePassword(newPassword);
               }
               doSave = true;
            }
            finally
            {
               m_configManager.releasePropertiesLock(properties, doSave);
            }
         }
         else
         {
            sendMessage(Message.Severity.ERROR, error);
         }
         setDirty(!doSave);
      }
      if (doSave)
      {
         // Reloading gives a clean PasswordState, so the password fields clear and import is
         // enabled again.
         initializeFromConfiguration();
      }
      sendCommandUpdates();
      sendFieldUpdates(false);
      // Returns true even when validation failed; the error goes to the user as a message instead.
      return true;
   }

   @Override
   public void onRevert()
   {
      // Discards a pending password and any imported properties by reloading from the stored
      // settings, and shows the reloaded values.
      initializeFromConfiguration();
      setDirty(false);
      sendCommandUpdates();
      sendFieldUpdates(false);
   }

   @Override
   public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to)
   {
      // Fields that match none of the branches still cause updates to be resent.
      final Field field = Field.toEnum(a_changeInfo.getField());
      final String value = a_changeInfo.getValue();
      if (field == Field.ATTR_CNAME)
      {
         // Lookup inputs don't mark the session dirty because they are never persisted.
         m_requestCName = value;
      }
      else if (field == Field.ATTR_EMAIL)
      {
         m_requestEmail = value;
      }
      else if (field == Field.ATTR_ID2)
      {
         m_requestId2 = value;
      }
      else if (field == Field.ATTR_TENANT)
      {
         m_tenant = value;
      }
      else if (field == Field.ATTR_PASSWORD)
      {
         // Editing either password field marks the session dirty and, through PasswordState,
         // disables import until save or revert.
         m_passwordState.setNew(value);
         setDirty(true);
      }
      else if (field == Field.ATTR_PASSWORD_CONFIRM)
      {
         m_passwordState.setConfirmed(value);
         setDirty(true);
      }
      sendFieldUpdates(false);
      sendCommandUpdates();
      return true;
   }

   @Override
   public void onFormCommand(FourGLCommand commandInfo)
   {
      final CommandId commandId = commandInfo.getCommandId();

      if (commandId.equals(m_attrServiceImport.getCommandId()))
      {
         // A fresh uploader is created for each import, named after the import command; the
         // finished upload arrives later in onUploaded.
         m_configFile = SingleFileUploader.getInstance(getApplicationState(), m_attrServiceImport.getCommandId().getName());
         m_configFile.handleSessionUpdate(getSessionUpdate());
      }
      else if (commandId.equals(m_attrServiceInvoke.getCommandId()))
      {
         final List<LookupUser> query = new ArrayList<>();
         final LookupUser user = new LookupUser();

         // Only one identifier is sent, in the order common name, email, id2. With both common
         // name and email filled in, only the common name is used.
         if (!m_requestCName.isEmpty())
         {
            user.setCommonName(m_requestCName);
         }
         else if (!m_requestEmail.isEmpty())
         {
            user.setEmailAddress(m_requestEmail);
         }
         else if (!m_requestId2.isEmpty())
         {
            user.setIdentity2(m_requestId2);
         }
         // The tenant is always set, even when all three identifiers are empty.
         user.setTenant(m_tenant);
         query.add(user);
         try
         {
            // Cleared first so that, if getLastError is not empty, m_result shows only that error.
            m_result = "";
            // A WebserviceException is ignored here; the outcome is judged from getLastError
            // below.
            m_attrService.doLookup(query);
         }
         catch (final WebserviceException e)
         {
         }
         if (m_attrService.getLastError().isEmpty())
         {
            // The display is built from the same LookupUser object passed to doLookup, reading its
            // values after the call.
            final StringBuffer result = new StringBuffer();
            result.append("Common Name = ").append(query.get(0).getCommonName()).append('\n');
            result.append("Email Address = ").append(query.get(0).getEmailAddress()).append('\n');
            result.append("Identity2 = ").append(query.get(0).getIdentity2());
            m_result = result.toString();
         }
         else
         {
            m_result = m_attrService.getLastError();
         }
         sendFieldUpdates(false);
      }
   }

   @Override
   public void onUploaded(int handle)
   {
      // Handles for which uploadComplete returns false are ignored.
      if (m_configFile.uploadComplete(handle))
      {
         // Succeeds only if the loaded properties name a keystore that opens with the stored
         // password and yields a certificate.
         if (m_propertiesState.importFile(m_configFile))
         {
            m_attrService = m_factory.getClient(m_propertiesState);
            setDirty(true);
            sendFieldUpdates(false);
            sendCommandUpdates();
            sendMessage(Message.Severity.INFO, "mess.upload.done");
         }
         else
         {
            sendMessage(Message.Severity.ERROR, "mess.upload.error");
         }
      }
   }

   private Form createForm()
   {
      final Form form = new Form();
      addRightToolbar(form);
      addLeftToolbar(form);
      m_form.addModelDataToForm(form);

      // Page 0 holds the general settings and page 1 the test lookup, matching the view indexes
      // passed to createDetailsView.
      final Page[] pages = new Page[2];
      pages[0] = new Page(getLabel("label.details.general"), m_form.createDetailsView(0), null);
      pages[1] = new Page(getLabel("label.details.test"), m_form.createDetailsView(1), null);
      form.setPages(pages);
      return form;
   }

   private void addLeftToolbar(Form a_form)
   {
      final ToolBar toolBar = new ToolBar(new ToolBar.Item[]
         {
            new ToolBar.Item(m_commandSaveAndClose.getCommandId(), null, null, true, false, false),
            new ToolBar.Item(m_commandSave.getCommandId(), null, null, true, false, false),
            new ToolBar.Item(m_commandRevertToSaved.getCommandId(), null, null, true, false, false)
         }, false);
      a_form.addToolBar(false, toolBar);
   }

   /** this sends the field updates */
   private void sendFieldUpdates(boolean a_first)
   {
      final SessionUpdate update = getSessionUpdate();
      TupleUpdate tuple;
      FieldUpdate field;

      // All fields go in one tuple numbered 1.
      tuple = new TupleUpdate();
      tuple.setNumber(1);

      field = new FieldUpdate();
      field.setName(Field.ATTR_KEYSTORE_DETAIL.asName());
      if (a_first)
      {
         field.setState(VisualState.DISABLED);
      }
      // Shows "<undetermined>" when no certificate could be loaded.
      field.setValue(m_propertiesState.getClientCert().printDetails());
      tuple.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(Field.ATTR_PASSWORD.asName());
      if (a_first)
      {
         field.setState(VisualState.ENABLED);
         field.setPassword(true);
      }
      // The password fields echo the pending new and confirmed values, never the stored password.
      field.setValue(m_passwordState.getPassword());
      tuple.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(Field.ATTR_PASSWORD_CONFIRM.asName());
      if (a_first)
      {
         field.setState(VisualState.ENABLED);
         field.setPassword(true);
      }
      field.setValue(m_passwordState.getConfirmed());
      tuple.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(Field.ATTR_CNAME.asName());
      if (a_first)
      {
         field.setState(VisualState.ENABLED);
      }
      field.setValue(m_requestCName);
      tuple.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(Field.ATTR_EMAIL.asName());
      if (a_first)
      {
         field.setState(VisualState.ENABLED);
      }
      field.setValue(m_requestEmail);
      tuple.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(Field.ATTR_ID2.asName());
      if (a_first)
      {
         field.setState(VisualState.ENABLED);
      }
      field.setValue(m_requestId2);
      tuple.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(Field.ATTR_TENANT.asName());
      if (a_first)
      {
         field.setState(VisualState.ENABLED);
      }
      field.setValue(m_tenant);
      tuple.addFieldUpdate(field);

      field = new FieldUpdate();
      field.setName(Field.ATTR_RESULT.asName());
      if (a_first)
      {
         // The result field is read-only; only onFormCommand writes m_result.
         field.setState(VisualState.READONLY);
      }
      field.setValue(m_result);
      tuple.addFieldUpdate(field);

      update.addTupleUpdate(tuple);
   }

   private void sendCommandUpdates()
   {
      final SessionUpdate update = getSessionUpdate();
      update.addCommandUpdate(m_commandSaveAndClose.getCommandUpdate());
      // Save and revert are enabled only when the session is dirty; save-and-close keeps the state
      // set in the constructor.
      m_commandSave.setEnabled(isDirty());
      update.addCommandUpdate(m_commandSave.getCommandUpdate());
      m_commandRevertToSaved.setEnabled(isDirty());
      update.addCommandUpdate(m_commandRevertToSaved.getCommandUpdate());

      // Close has no ToolbarCommand field; its update is built fresh and always enabled.
      final CommandUpdate command = new CommandUpdate();
      command.setId(new CommandId(CommandId.Type.STANDARD, "file.close"));
      command.setState(VisualState.ENABLED);
      update.addCommandUpdate(command);
      // Import opens the keystore with the stored password, so it is enabled only while no
      // password edit is pending and a password is stored.
      m_attrServiceImport.setEnabled(m_passwordState.isValid());
      update.addCommandUpdate(m_attrServiceImport.getCommandUpdate());
      m_attrServiceInvoke.setEnabled(StringUtils.isNotBlank(m_tenant));
      update.addCommandUpdate(m_attrServiceInvoke.getCommandUpdate());
   }

   private void initializeFromConfiguration()
   {
      // Reads the properties without taking the lock used by onSave.
      final HasAttrServiceConfig config = getApplicationState().getConfigManager().getProperties().getAttrServiceSettings();
      m_attrService = m_factory.getClient(config);
      m_propertiesState = new AttrServicePropertiesState(config);
      m_passwordState = new PasswordState(config.getClientKeystorePassword());
   }

   /**
    * embedded classes
    */
   private static class AttrServicePropertiesState extends AttrServiceProperties
   {
      /**
       * Set only by a successful import; while false, persist writes nothing.
       */
      private boolean m_dirty;
      private DisplayCertificate m_clientCertificate = new DisplayCertificate();
      private HasAttrServiceConfig m_configuration;

      public AttrServicePropertiesState(HasAttrServiceConfig configuration)
      {
         m_configuration = configuration;
         // A keystore that fails to load is only logged, and the certificate display stays
         // undetermined.
         if (!getKeyStoreCertificate(configuration.getClientKeystore(), getClientKeystorePassword()))
         {
            LOG.error(Logger.EVENT_FAILURE, "Cannot load client keystore");
         }
      }

      /**
       * Always returns the stored configuration's password, not any value held by this object.
       */
      @Override
      public String getClientKeystorePassword()
      {
         return m_configuration.getClientKeystorePassword();
      }

      /**
       * Writes endpoint, WSDL and keystore only; onSave writes the password separately.
       */
      public void persist(AttributeServiceSettings writableSettings)
      {
         if (m_dirty)
         {
            writableSettings.setEndpoint(getEndpoint());
            writableSettings.setWsdl(getWsdl());
            writableSettings.setClientKeystore(getClientKeystore());
         }
      }


      public DisplayCertificate getClientCert()
      {
         return m_clientCertificate;
      }

      /**
       * load replaces this object's properties from the uploaded file before the certificate
       * check. An IOException returns false.
       */
      public boolean importFile(SingleFileUploader m_configFile)
      {
         boolean success = false;
         try
         {
            this.load(m_configFile.getFile());
            if (getKeyStoreCertificate(getClientKeystore(), m_configuration.getClientKeystorePassword()))
            {
               m_dirty = true;
               success = true;
            }
         }
         catch (final IOException e)
         {
         }
         return success;
      }

      /**
       * An empty keystore string returns false without loading. Otherwise the keystore is read as
       * PKCS#12, and the first key entry with a certificate chain supplies its first certificate
       * for display. m_clientCertificate changes only on success, so a failed check keeps the
       * previous display.
       */
      private boolean getKeyStoreCertificate(String stream, String password)
      {
         boolean success = false;
         if (!stream.isEmpty())
         {
            final KeyStore keyStore = KeyStoreUtil.getPkcs12(stream, password);
            if (keyStore != null)
            {
               try
               {
                  final Enumeration<String> aliases = keyStore.aliases();
                  alias_search: while (aliases.hasMoreElements())
                  {
                     String next = aliases.nextElement();
                     if (keyStore.isKeyEntry(next))
                     {
                        Certificate[] certs = keyStore.getCertificateChain(next);
                        if (certs != null)
                        {
                           m_clientCertificate = new DisplayCertificate(certs[0]);
                           success = true;
                           break alias_search;
                        }
                     }
                  }
               }
               catch (final GeneralSecurityException e)
               {
               }
            }
         }
         return success;
      }
   }

   /**
    * Wraps an optional certificate; the no-argument form leaves it null so details print as
    * "<undetermined>".
    */
   private static class DisplayCertificate
   {
      private CertWrapper m_certificate;

      public DisplayCertificate()
      {
         // intentionally empty
      }

      public DisplayCertificate(Certificate certificate)
      {
         m_certificate = new CertWrapper(certificate);
      }

      public String printDetails()
      {
         return m_certificate != null ? m_certificate.printDetails() : "<undetermined>";
      }
   }

   /**
    * Tracks a pending password change against the configured one. m_dirty is never cleared; a
    * clean state comes from a new instance.
    */
   private static class PasswordState
   {
      private boolean m_dirty;
      /**
       * A null configured password is kept as an empty string.
       */
      private String m_configured = "";
      private String m_new = "";
      private String m_confirmed = "";

      PasswordState(String configured)
      {
         if (configured != null)
         {
            m_configured = configured;
         }
      }

      /**
       * For example, with "secret" stored and neither field touched this is true; typing in either
       * field makes it false, and it is always false if nothing is stored.
       */
      public boolean isValid()
      {
         return !m_dirty && !m_configured.isEmpty();
      }

      /**
       * Returns the same value as getPassword.
       */
      public String get()
      {
         return m_new;
      }

      /**
       * Returns an empty string when the change is acceptable. An empty new password yields
       * "mess.pwempty.error" whatever the confirmation holds; otherwise a mismatch yields
       * "mess.pwmatch.error".
       */
      public String checkChange()
      {
         String error = "";
         if (!m_new.isEmpty())
         {
            if (!m_new.equals(m_confirmed))
            {
               error = "mess.pwmatch.error";
            }
         }
         else
         {
            error = "mess.pwempty.error";
         }
         return error;
      }

      public boolean isDirty()
      {
         return m_dirty;
      }

      public void setConfirmed(String a_confirmedPassword)
      {
         m_confirmed = a_confirmedPassword;
         m_dirty = true;
      }

      public void setNew(String a_newPassword)
      {
         m_new = a_newPassword;
         m_dirty = true;
      }

      public String getPassword()
      {
         return m_new;
      }

      public String getConfirmed()
      {
         return m_confirmed;
      }
   }
}
