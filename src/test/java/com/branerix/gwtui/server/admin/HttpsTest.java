/*
 * Checks the admin screens for the HTTPS key store and connector, and the trust store, against a
 * web app with an admin password. login also copies a Tomcat server.xml into conf under the
 * catalina.home system property, which the connector screen edits, so each test starts from the
 * same file. The key store test reads what the screens wrote back with java.security.KeyStore and
 * BouncyCastle; the trust store test calls TruststoreImpl directly through KeystoreManager. pem
 * turns a certificate into PEM text for uploads and files, and fieldState finds a field's visual
 * state in a session update.
 */
package com.branerix.gwtui.server.admin;

import static com.branerix.gwtui.server.AppClient.session;
import static com.branerix.gwtui.server.AppClient.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.component.shared.VisualState;
import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.ln.StoreEntry;
import com.branerix.gwtui.server.security.TruststoreImpl;
import com.branerix.gwtui.server.util.HostUtil;
import com.branerix.gwtui.server.webserver.HttpsKeyStore;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.answers.SimpleAnswer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The key store and HTTPS connector screens, and the trust store.
 */
public class HttpsTest
{
    private WebApp m_app;
    private AppClient m_admin;
    private File m_serverXml;

    @Before
    public void login() throws Exception
    {
        m_app = new WebApp(WebApp.shippedConfig().replace("<general>",
                "<general><adminpassword>" + PasswordEncryption.getEncryptionPassword("s3cret") + "</adminpassword>"));
        // If catalina.home is unset the parent is null and the path resolves against the working
        // directory.
        m_serverXml = new File(System.getProperty("catalina.home"), "conf/server.xml");
        m_serverXml.getParentFile().mkdirs();
        // REPLACE_EXISTING restores the file for each test, dropping a connector written by an
        // earlier one.
        Files.copy(new File("target/tomcat/apache-tomcat-7.0.109/conf/server.xml").toPath(), m_serverXml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        m_admin = new AppClient(m_app, m_app.digestGet("/servlet/admin", "Administrator", "s3cret").body);
    }

    @After
    public void stop() throws Exception
    {
        m_app.stop();
    }

    private static String pem(X509Certificate a_certificate) throws Exception
    {
        // The MIME encoder breaks the base64 text into lines of 76 characters, as PEM expects.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(a_certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * Returns the state of the first field with that name in any tuple, or null when no tuple has
     * it.
     */
    private static VisualState fieldState(SessionUpdate a_update, String a_field)
    {
        for (TupleUpdate tuple : a_update.getTupleUpdates())
        {
            for (FieldUpdate field : tuple.getFieldUpdates())
            {
                if (field.getName().equals(a_field))
                {
                    return field.getState();
                }
            }
        }
        return null;
    }

    @Test
    public void keyPairCsrAndCaCertificateImport() throws Exception
    {
        SessionUpdate start = session(m_admin.start("uigwt0013m000"));
        String id = start.getId();
        assertEquals(VisualState.ENABLED, fieldState(start, "cert_cn"));
        m_admin.change(id, 1, "cert_cn", "webui.example.com");
        m_admin.change(id, 1, "cert_o", "Example");
        // The create button asks a question with two options; answering OK below creates the key
        // pair.
        assertEquals(2, session(m_admin.button(id, "create_https")).getInputMessage().getOptions().size());
        SimpleAnswer ok = new SimpleAnswer(id);
        ok.setCallType("OK");
        m_admin.send(ok);

        // The key store is named after the local host and lives in the KeystoreManager base
        // directory.
        File file = new File(KeystoreManager.getInstance().getBasedir(), HostUtil.getLocalHostName() + "_https.jks");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(file))
        {
            keyStore.load(in, "changeit".toCharArray());
        }
        // The first alias has to be a key entry, i.e. it holds the private key along with the
        // certificate.
        String alias = keyStore.aliases().nextElement();
        assertTrue(keyStore.isKeyEntry(alias));
        assertEquals("CN=webui.example.com,O=Example", ((X509Certificate) keyStore.getCertificate(alias)).getSubjectX500Principal().getName());

        // The CSR button gives a download handle; the file is fetched through /servlet/download
        // with the application id.
        int csrHandle = session(m_admin.button(id, "generate_csr")).getDownloadFiles().get(0);
        String csr = m_app.get("/servlet/download?applicationId=" + m_admin.applicationId + "&file=" + csrHandle).body;
        assertTrue(csr, csr.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        // Strips the PEM header and footer; the MIME decoder ignores the line breaks.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(
                csr.replaceAll("-----[A-Z ]+-----", "")));
        // verify checks the request's signature with the public key it contains.
        assertTrue(request.verify());
        // BouncyCastle prints the same subject with O before CN.
        assertEquals("O=Example,CN=webui.example.com", request.getCertificationRequestInfo().getSubject().toString());

        // A separately built CA whose certificate is uploaded as PEM.
        HttpsKeyStore ca = new HttpsKeyStore("Test CA", new File(m_app.configDir, "ca.jks"), "changeit");
        ca.build();
        // import_cert answers with an upload handle; the file is posted to /servlet/upload and
        // FileUploadAnswer then tells the session the upload is complete.
        int handle = session(m_admin.button(id, "import_cert")).getUploadFile().getHandle();
        assertTrue(m_admin.upload(handle, "ca.pem", pem(ca.getKey().getCertificate())).contains("\"success\":true"));
        m_admin.send(new FileUploadAnswer(id, handle));
        assertTrue(m_admin.lastMessage(), m_admin.lastMessage().startsWith("The import succeeded: Subject: CN=Test CA"));

        handle = session(m_admin.button(id, "import_cert")).getUploadFile().getHandle();
        // Text without a certificate makes the import fail with a message.
        m_admin.upload(handle, "ca.pem", "no certificate");
        m_admin.send(new FileUploadAnswer(id, handle));
        assertEquals("The import failed: Certificate not found", m_admin.lastMessage());
    }

    @Test
    public void connectorIsWrittenOnceIntoServerXml() throws Exception
    {
        // The host's HTTPS key store is built and committed directly, named by the fully qualified
        // host name, so the connector screen has one to refer to.
        HttpsKeyStore keyStore = new HttpsKeyStore(HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName()),
                new File(KeystoreManager.getInstance().getBasedir(), HostUtil.getLocalHostName() + "_https.jks"), "changeit");
        keyStore.build();
        keyStore.commit();
        String id = session(m_admin.start("uigwt0014m000")).getId();
        // Pressing twice has to give the same message and still leave one connector.
        for (int i = 0; i < 2; i++)
        {
            m_admin.button(id, "create_connector");
            assertEquals("The HTTPS connector is configured; restart the web server to use it.", m_admin.lastMessage());
        }
        String serverXml = new String(Files.readAllBytes(m_serverXml.toPath()), StandardCharsets.UTF_8);
        // With limit -1 split keeps trailing empty pieces, so pieces minus one counts occurrences:
        // one occurrence gives two pieces.
        assertEquals(serverXml, 1, serverXml.split("secure=\"true\"", -1).length - 1);
        // (?s) lets .* span lines; port and secure have to sit in the same Connector tag, port
        // first.
        assertTrue(serverXml, serverXml.matches("(?s).*<Connector[^>]*port=\"8445\"[^>]*secure=\"true\".*"));
        assertTrue(serverXml.contains("keystoreFile=\"" + keyStore.getPath() + "\""));
        assertTrue(serverXml, serverXml.contains("keystorePass=\"changeit\""));
        // A newly started screen reads the port back from server.xml.
        SessionUpdate refreshed = session(m_admin.start("uigwt0014m000"));
        assertEquals("8445", value(refreshed, 1, "connector_port"));
    }

    @Test
    public void trustStoreImportListDelete() throws Exception
    {
        HttpsKeyStore ca = new HttpsKeyStore("Trusted CA", new File(m_app.configDir, "ca.jks"), "changeit");
        ca.build();
        File pem = new File(m_app.configDir, "ca.pem");
        Files.write(pem.toPath(), pem(ca.getKey().getCertificate()).getBytes(StandardCharsets.UTF_8));
        TruststoreImpl trust = KeystoreManager.getInstance().getTruststoreImpl();
        assertTrue(trust.importCertificate(pem).isOk());
        StoreEntry entry = trust.getAllEntries().get(0);
        // The alias is the CN of the certificate in lower case.
        assertEquals("trusted ca", entry.getAlias());
        assertTrue(trust.deleteCaCertificate(entry).isOk());
        // A newly obtained trust store shows the deletion was stored.
        assertFalse(KeystoreManager.getInstance().getTruststoreImpl().getAllEntries().iterator().hasNext());

        // an import through a fresh trust store adds to the certificates of the file
        assertTrue(KeystoreManager.getInstance().getTruststoreImpl().importCertificate(pem).isOk());
        HttpsKeyStore other = new HttpsKeyStore("Other CA", new File(m_app.configDir, "other.jks"), "changeit");
        other.build();
        // Overwrites the PEM file with the second certificate before importing it.
        Files.write(pem.toPath(), pem(other.getKey().getCertificate()).getBytes(StandardCharsets.UTF_8));
        assertTrue(KeystoreManager.getInstance().getTruststoreImpl().importCertificate(pem).isOk());
        // Two entries: the first certificate was kept when the second was added.
        assertEquals(2, KeystoreManager.getInstance().getTruststoreImpl().getAllEntries().size());
    }
}
