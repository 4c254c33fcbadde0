/*
 * Holds the server-side state behind the key store configuration form: the HTTPS key store in use,
 * the editable certificate subject, whether editing is on, and a pending uploaded file. The
 * constructor picks the first key store that loads. getFieldUpdate renders form fields from this
 * state, handleChange writes edits into the subject only, and commit rebuilds and saves the key
 * store from that subject. An upload takes two steps: uploadFile records a handle and file, then
 * hasUpload and handleUpload check the handle, import the file and clear the handle.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.server.admin.forms.KeyStoreConfigurationForm;
import com.branerix.gwtui.server.io.WebServerUploadFile;
import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.security.CertPrincipal;
import com.branerix.gwtui.server.util.DateUtil;
import com.branerix.gwtui.server.util.HostUtil;
import com.branerix.gwtui.server.util.Status;
import com.branerix.gwtui.server.webserver.HttpsKeyStore;
import com.branerix.gwtui.server.webserver.WebServer;
import com.branerix.gwtui.shared.FieldUpdate;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

public class KeyStoreConfigState {
  
  private HttpsKeyStore m_keyStore = null;
  
  /**
   * Edited certificate subject, copied from the chosen key's subject in the constructor and used
   * by commit to rebuild the key store; it stays an empty principal when no key store was found.
   */
  private CertPrincipal m_subject = new CertPrincipal();
  
  /**
   * True while the subject fields are editable; commit rebuilds and saves the key store only when
   * this is set.
   */
  private boolean m_enabled = false;
  
  /**
   * When false, the KEYSTORE_PATH field shows an empty string instead of the key store path.
   */
  private boolean m_showPath = true;
  
  /**
   * Handle of the pending upload, where 0 means none; handleUpload resets it to 0, so a second
   * import with the same handle fails.
   */
  private int m_uploadHandle = 0;
  
  private WebServerUploadFile m_uploadFile;

  /**
   * Uses the configured key store, then the default one, then (for Tomcat) the host specific one;
   * if none of them loads and generate is set, a new default key store is built.
   */
  public KeyStoreConfigState(HttpsKeyStore configuredKeyStore,
                             WebServer.WebserverType type,
                             boolean generate) {
    // isValid also loads the candidate, so any key store stored here is already loaded.
    if (isValid(configuredKeyStore)) {
      m_keyStore = configuredKeyStore;
    }
    if (m_keyStore == null) {
      HttpsKeyStore defaultKeyStore = WebServer.getDefaultKeyStore();
      if (isValid(defaultKeyStore)) {
        m_keyStore = defaultKeyStore;
      }
    }
    // The Tomcat fallback is the file "<local host name>_tomcat.jks" in the key store manager's
    // base directory, e.g. "web1_tomcat.jks" for host web1.
    if (m_keyStore == null && type.equals(WebServer.WebserverType.TOMCAT)) {
      HttpsKeyStore fallbackKeyStore = WebServer.getKeyStore(new File(KeystoreManager.getInstance().getBasedir(),
                                                                      HostUtil.getLocalHostName() + "_tomcat.jks"));
      if (isValid(fallbackKeyStore)) {
        m_keyStore = fallbackKeyStore;
      }
    }
    // Only a key store generated here starts with editing enabled. A key store found by any
    // earlier step starts read-only, even when generate is set.
    if (m_keyStore == null && generate) {
      m_keyStore = WebServer.getDefaultKeyStore();
      m_keyStore.build();
      m_enabled = true;
    } else {
      m_enabled = false;
    }
    if (m_keyStore != null) {
      m_subject = m_keyStore.getKey().getSubject();
      m_showPath = true;
    } else {
      m_showPath = false;
    }
  }

  /**
   * A candidate counts only if it is non-null and its load() succeeds; loading is a side effect of
   * the check.
   */
  private static boolean isValid(HttpsKeyStore keyStore) {
    return keyStore != null && keyStore.load();
  }
  
  public String getPath() {
    if (m_keyStore != null) {
      return m_keyStore.getPath();
    }
    return null;
  }
  
  public String getPassword() {
    if (m_keyStore != null) {
      return m_keyStore.getPassword();
    }
    return null;
  }
  
  public boolean hasUpload(int handle) {
    boolean exists = false;
    // Only the handle recorded by uploadFile is matched; any other handle returns false without
    // looking at the file.
    if (handle == m_uploadHandle) {
      File uploadFile = new File(m_uploadFile.getPath());
      exists =  uploadFile.exists();
    }
    return exists;
  }

  public Status handleUpload(int handle) {
    Status status = new Status();
    if (handle == m_uploadHandle) {
      // The upload's id is the name of the command that started it. An IMPORT_REPLY upload is
      // imported as a CA reply, and any other upload as a CA certificate.
      if (m_uploadFile.getId().equals(KeyStoreConfigurationForm.Field.IMPORT_REPLY.asName())) {
        status = m_keyStore.importCaReply(new File(m_uploadFile.getPath()));
      } else {
        status = m_keyStore.importCaCertificate(new File(m_uploadFile.getPath()));
      }
      // The handle is cleared after either import, whatever the returned status says.
      m_uploadHandle = 0;
    } else {
      status.setFailure("Upload failed");
    }
    return status;
  }

  public void uploadFile(int handle, WebServerUploadFile file) {
    m_uploadHandle  = handle;
    m_uploadFile = file;
  }

  public SingleFileDownloader createCsr(IsHandleStore a_handleStore) throws IOException {
    // The CSR file name is the key alias with dots turned into underscores, e.g. alias
    // "host.domain" gives "host_domain.csr".
    SingleFileDownloader csrDownloadFile = SingleFileDownloader.getInstance(a_handleStore,
                                                                            m_keyStore.getKey().getAlias().replace('.', '_') + ".csr");
    m_keyStore.createCsr(csrDownloadFile.getWriter());
    return csrDownloadFile;
  }

  /**
   * When editing is on, rebuilds the key from the edited subject and saves the key store. Editing
   * is switched off in either case, which re-enables the CSR and import commands.
   */
  public void commit() throws IOException {
    if (m_enabled) {
      m_keyStore.build(m_subject);
      m_keyStore.commit();
      m_showPath = true;
    }
    setEnabled(false);
  }
  
  public FieldUpdate getFieldUpdate(KeyStoreConfigurationForm.Field fieldName) {
    FieldUpdate update = new FieldUpdate();
    update.setName(fieldName.asName());
    // The certificate is read before the switch; without a key store the certificate fields are
    // empty.
    X509Certificate certificate = m_keyStore == null ? null : m_keyStore.getKey().getCertificate();
    switch (fieldName) {
      case KEYSTORE_PATH:
        // Read-only path field; it is blank when m_showPath is false.
        update.setValue(m_showPath ? m_keyStore.getPath() : "");
        update.setState(VisualState.READONLY);
        break;
      case CERT_CN:
        update.setValue(m_subject.getCommonName());
        // The six subject fields are editable only while m_enabled is set; otherwise they are
        // read-only.
        update.setState(m_enabled ? VisualState.ENABLED : VisualState.READONLY);
        break;
      case CERT_OU:
        update.setValue(m_subject.getOrganizationalUnit());
        update.setState(m_enabled ? VisualState.ENABLED : VisualState.READONLY);
        break;
      case CERT_O:
        update.setValue(m_subject.getOrganization());
        update.setState(m_enabled ? VisualState.ENABLED : VisualState.READONLY);
        break;
      case CERT_L:
        update.setValue(m_subject.getLocality());
        update.setState(m_enabled ? VisualState.ENABLED : VisualState.READONLY);
        break;
      case CERT_S:
        update.setValue(m_subject.getState());
        update.setState(m_enabled ? VisualState.ENABLED : VisualState.READONLY);
        break;
      case CERT_C:
        update.setValue(m_subject.getCountry());
        update.setState(m_enabled ? VisualState.ENABLED : VisualState.READONLY);
        break;
      case CERT_FROM:
        update.setValue(DateUtil.printDate(certificate == null ? null : certificate.getNotBefore()));
        update.setState(VisualState.READONLY);
        break;
      case CERT_UNTIL:
        update.setValue(DateUtil.printDate(certificate == null ? null : certificate.getNotAfter()));
        update.setState(VisualState.READONLY);
        break;
      case SELF_SIGNED:
        // A certificate counts as self-signed when its subject DN equals its issuer DN; with no
        // certificate the field shows the "no" value.
        update.setValue(String.valueOf(YesOrNo.valueOf(certificate != null && isSelfSigned(certificate)).enumValue()));
        update.setState(VisualState.DISABLED);
        break;
      default:
        break;
    }
    return update;
  }

  private boolean isSelfSigned(X509Certificate a_certificate) {
    return a_certificate.getSubjectDN().equals(a_certificate.getIssuerDN());
  }
  
  /**
   * Only the six subject fields accept a value. Any other field returns false and changes nothing.
   * Accepted edits touch only m_subject, not the key store, until commit.
   */
  public boolean handleChange(KeyStoreConfigurationForm.Field fieldName, String value) {
    boolean success = true;
    switch (fieldName) {
      case CERT_CN:
        m_subject.setCommonName(value);
        break;
      case CERT_OU:
        m_subject.setOrganizationalUnit(value);
        break;
      case CERT_O:
        m_subject.setOrganization(value);
        break;
      case CERT_L:
        m_subject.setLocality(value);
        break;
      case CERT_S:
        m_subject.setState(value);
        break;
      case CERT_C:
        m_subject.setCountry(value);
        break;
      default:
        success = false;
        break;
    }
    return success;
  }
  
  public void setEnabled(boolean enable) {
    m_enabled = enable;
  }

  public boolean isEnabled() {
    return m_enabled;
  }
}
