/*
 * Tests identity federation setup and SAML sign-on against an IdpServer that is started once
 * before the class and stopped once after it, shared by all four tests. One test gives the
 * server's metadata straight to BasicStsClient. Two tests drive admin sessions of a WebApp through
 * AppClient, either importing identity provider settings or registering with an IfsServer, and
 * then inspect the files written to the ifs folder of the config directory. The last test builds
 * that folder with IfsConfigurationBuilder and posts SAML responses to the consumer servlet. Each
 * WebApp a test creates is stopped in a finally block, so a failing assertion does not leave it
 * running.
 */
package com.branerix.gwtui.server.ifs;

import static com.branerix.gwtui.server.AppClient.session;
import static com.branerix.gwtui.server.AppClient.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.answers.SimpleAnswer;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.idp.IdpServer;

/**
 * Identity provider configuration, SAML sign-on and the STS check against the identity provider stand-in.
 */
public class IfsTest
{
    /**
     * Shared by every test, so no test may stop it or rely on state that another test changes in
     * it.
     */
    private static IdpServer s_idp;

    @BeforeClass
    public static void startIdp() throws Exception
    {
        // Port 0 is passed together with the users file; the tests below expect john with password
        // secret to be accepted and any other password to be refused.
        s_idp = new IdpServer(0, new File("stubs/idp/users.properties"));
    }

    @AfterClass
    public static void stopIdp()
    {
        s_idp.stop();
    }

    /**
     * Builds the credentials given to the STS client; only the name and password are set.
     */
    private static User user(String a_name, String a_password)
    {
        User user = new User(a_name);
        user.setPassword(a_password);
        return user;
    }

    @Test
    public void stsAcceptsOnlyAKnownPassword() throws Exception
    {
        // The directory gets idp.xml written into it before BasicStsClient is constructed with it,
        // together with the relying party id.
        File dir = Files.createTempDirectory("ifs").toFile();
        Files.write(new File(dir, "idp.xml").toPath(), s_idp.getMetadata().getBytes(StandardCharsets.UTF_8));
        BasicStsClient sts = new BasicStsClient(dir, "urn:localhost_8443:ln");

        // A known password returns true and leaves no recorded exception; a wrong one returns
        // false and leaves getLastException non-null.
        assertTrue(sts.isAuthenticated(user("john", "secret")));
        assertNull(sts.getLastException());
        assertFalse(sts.isAuthenticated(user("john", "wrong")));
        assertNotNull(sts.getLastException());
        // metadata without the lower-case marker in its resolution location gives no service address
        Files.write(new File(dir, "idp.xml").toPath(), s_idp.getMetadata().replace("artifactresolution", "ArtifactResolution").getBytes(StandardCharsets.UTF_8));
        // A new client reads the rewritten file, and the same known password is now refused.
        assertFalse(new BasicStsClient(dir, "urn:localhost_8443:ln").isAuthenticated(user("john", "secret")));
    }

    /**
     * Fetches the admin servlet with HTTP digest credentials that match the password adminApp
     * stores, and wraps the returned start page in an AppClient.
     */
    private static AppClient admin(WebApp a_app) throws Exception
    {
        return new AppClient(a_app, a_app.digestGet("/servlet/admin", "Administrator", "s3cret").body);
    }

    /**
     * Puts an adminpassword element directly after the opening general tag of the shipped config,
     * holding the PasswordEncryption value of s3cret, so admin() can sign in.
     */
    private static WebApp adminApp() throws Exception
    {
        return new WebApp(WebApp.shippedConfig().replace("<general>", "<general><adminpassword>"
                + PasswordEncryption.getEncryptionPassword("s3cret") + "</adminpassword>"));
    }

    @Test
    public void cloudConfigurationImportsTheIdpAndHandsOutTheSpSettings() throws Exception
    {
        WebApp app = adminApp();
        try
        {
            AppClient admin = admin(app);
            // Every later button, upload and answer in this test goes to the session with this id.
            String id = session(admin.start("uigwt0016m000")).getId();
            // The upload button answers with an upload slot; the same handle must be used both for
            // the file upload and for the FileUploadAnswer.
            int handle = session(admin.button(id, "do_idp_upload")).getUploadFile().getHandle();
            admin.upload(handle, "idp.properties", s_idp.getSettings());
            // After the upload, the session asks a question with exactly two options, which the OK
            // answer below replies to.
            assertEquals(2, session(admin.send(new FileUploadAnswer(id, handle))).getInputMessage().getOptions().size());
            SimpleAnswer ok = new SimpleAnswer(id);
            ok.setCallType("OK");
            SessionUpdate configured = session(admin.send(ok));
            assertEquals("The identity provider configuration is done; restart the web server to use it.", admin.lastMessage());

            File ifs = new File(app.configDir, "ifs");
            String[] files = ifs.list();
            // File.list gives no fixed order, so the names are sorted before they are compared
            // with the expected list of key, store, federation, circle of trust and metadata
            // files.
            Arrays.sort(files);
            assertEquals(Arrays.asList(".keypass", ".storepass", "FederationConfig.properties", "fedlet.cot", "idp-extended.xml",
                    "idp.xml", "sp-extended.xml", "sp.xml"), Arrays.asList(files));
            // The screen shows the imported entity id, a generated service provider id matching
            // urn:name_digits:ln, and a non-empty validity date.
            assertEquals(s_idp.getEntityId(), value(configured, 1, "idp_entid"));
            String spEntityId = value(configured, 1, "sp_entid");
            assertTrue(spEntityId, spEntityId.matches("urn:.+_\\d+:ln"));
            assertTrue(value(configured, 1, "idp_valid_until").length() > 0);
            String saved = new String(Files.readAllBytes(new File(app.configDir, "webuiProperties.xml").toPath()), StandardCharsets.UTF_8);
            // The saved web UI properties file contains IdpLastActivity once the import has
            // finished.
            assertTrue(saved, saved.contains("IdpLastActivity"));

            // The download button yields file ids; the first one is fetched from the download
            // servlet with this application's id and parsed as properties.
            int download = session(admin.button(id, "do_sp_download")).getDownloadFiles().get(0);
            Properties sp = new Properties();
            sp.load(new StringReader(app.get("/servlet/download?applicationId=" + admin.applicationId + "&file=" + download).body));
            assertEquals(spEntityId, sp.getProperty("sp.entityid"));
            // The MIME decoder accepts line breaks in the base64 value; once decoded, the value
            // must equal the sp.xml on disk, so the handed-out settings match the service provider
            // metadata exactly.
            assertEquals(new String(Files.readAllBytes(new File(ifs, "sp.xml").toPath()), StandardCharsets.UTF_8),
                    new String(Base64.getMimeDecoder().decode(sp.getProperty("sp.saml.metadata.xml.base64")), StandardCharsets.UTF_8));
        }
        finally
        {
            app.stop();
        }
    }

    /** Presses the configure button and refreshes the screen until the action has ended; answers the report. */
    private static String configure(AppClient a_admin, String a_id) throws Exception
    {
        // The button returns before the action has ended, so the loop that follows refreshes the
        // screen and waits.
        a_admin.button(a_id, "do_configure");
        // At most 200 refreshes, 100 ms apart, or about 20 seconds in all; the action counts as
        // ended once the do_configure command is enabled again.
        for (int i = 0; i < 200; i++)
        {
            SessionUpdate update = session(a_admin.command(a_id, "file.refresh"));
            if (AppClient.commandState(update, "do_configure") == com.branerix.component.shared.VisualState.ENABLED)
            {
                return value(update, 1, "report");
            }
            Thread.sleep(100);
        }
        // Reached only when the command never becomes enabled again, so a stuck run fails the test
        // instead of hanging it.
        throw new AssertionError("The configuration did not end");
    }

    @Test
    public void onPremiseConfigurationRegistersWithTheIfsService() throws Exception
    {
        int port;
        // The socket on port 0 exists only to obtain a free port number; it is closed again before
        // IfsServer takes that port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // IfsServer is given the IdpServer metadata URL; the test later expects idp.xml to hold
        // that metadata byte for byte.
        standin.ifs.IfsServer ifsServer = new standin.ifs.IfsServer(port, s_idp.getBaseUrl() + "/idp.xml");
        WebApp app = adminApp();
        try
        {
            AppClient admin = admin(app);
            String id = session(admin.start("uigwt0017m000")).getId();
            // A first run with a service path that fails must report a WebserviceException and
            // show the unreachable message.
            admin.change(id, 1, "ifs_web_service", "http://localhost:" + port + "/IFSServices/Missing.svc");
            String failed = configure(admin, id);
            assertTrue(failed, failed.contains("WebserviceException"));
            assertEquals("The identity federation service could not be reached.", admin.lastMessage());

            // The second run uses the working configuration address and an application name, and
            // must end with the restart notice.
            admin.change(id, 1, "ifs_web_service", ifsServer.getConfigurationAddress());
            admin.change(id, 1, "application_name", "LN_UI_TEST");
            String report = configure(admin, id);
            assertTrue(report, report.trim().endsWith("IMPORTANT! The webserver must be restarted to activate the changed configuration"));
            assertEquals("The identity provider configuration is done; restart the web server to use it.", admin.lastMessage());
            // Takes the first registered relying party id; the server maps each id to an array
            // whose first element is the application name.
            String relyingParty = ifsServer.getRelyingParties().keySet().iterator().next();
            assertEquals("LN_UI_TEST", ifsServer.getRelyingParties().get(relyingParty)[0]);
            File ifs = new File(app.configDir, "ifs");
            assertEquals(s_idp.getMetadata(), new String(Files.readAllBytes(new File(ifs, "idp.xml").toPath()), StandardCharsets.UTF_8));
            Properties cot = new Properties();
            cot.load(new StringReader(new String(Files.readAllBytes(new File(ifs, "fedlet.cot").toPath()), StandardCharsets.UTF_8)));
            // The circle of trust lists the identity provider's entity id first, then the relying
            // party id, separated by a comma and a space.
            assertEquals(s_idp.getEntityId() + ", " + relyingParty, cot.getProperty("sun-fm-trusted-providers"));
            String saved = new String(Files.readAllBytes(new File(app.configDir, "webuiProperties.xml").toPath()), StandardCharsets.UTF_8);
            assertTrue(saved, saved.contains(relyingParty) && saved.contains("LN_UI_TEST"));
        }
        finally
        {
            app.stop();
            ifsServer.stop();
        }
    }

    /**
     * Sends the form a browser would post after sign-on: the SAML response, a RelayState back to
     * fslogin, and the session cookie.
     */
    private static WebApp.Response post(WebApp a_app, String a_path, String a_samlResponse) throws Exception
    {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(a_app.url(a_path)).openConnection();
        connection.setRequestMethod("POST");
        // Redirects are not followed, so the caller can check the 302 status and the Location
        // header itself.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", a_app.cookie);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (java.io.OutputStream out = connection.getOutputStream())
        {
            out.write(("SAMLResponse=" + java.net.URLEncoder.encode(a_samlResponse, "UTF-8") + "&RelayState="
                    + java.net.URLEncoder.encode("/webui/servlet/fslogin", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new WebApp.Response(connection);
    }

    @Test
    public void signOnAtTheIdentityProviderStartsTheApplication() throws Exception
    {
        // Switching the auth type to SSO_ADFS and the activation to the ssl variant makes fslogin
        // require a SAML sign-on.
        WebApp app = new WebApp(WebApp.shippedConfig().replace("<authtype>BACKEND</authtype>", "<authtype>SSO_ADFS</authtype>")
                .replace("<activation>baanlogin</activation>", "<activation>baanlogin_ssl</activation>"));
        try
        {
            // The context carries the IdP metadata, relying party id and application URL; the
            // builder writes the federation files into the ifs folder before any request arrives,
            // and its text output is thrown away.
            IfsContext context = new IfsContext();
            context.setIdpContent(s_idp.getMetadata());
            context.setRelyingPartyID("urn:localhost_8443:ln");
            context.setApplicationUrl("https://localhost:8443/webui");
            File ifs = new File(app.configDir, "ifs");
            IfsConfigurationBuilder.getInstanceForCE(ifs, new java.io.PrintWriter(new java.io.StringWriter())).build(context);
            String consumer = "https://localhost:8443/webui/servlet/consumeSAMLToken";

            // Before any SAML response has been consumed, fslogin shows the not-signed-on page
            // instead of starting the application.
            WebApp.Response unsigned = app.get("/servlet/fslogin");
            assertTrue(unsigned.body, unsigned.body.contains("You are not signed on at the identity provider."));

            String response = s_idp.createResponse("john", "urn:localhost_8443:ln", consumer);
            // Changes the e-mail value after the IdP has built the response; the consumer must not
            // answer this copy with a redirect.
            String tampered = Base64.getEncoder().encodeToString(response.replace(">john@example.com<", ">marie@example.com<")
                    .getBytes(StandardCharsets.UTF_8));
            WebApp.Response refused = post(app, "/servlet/consumeSAMLToken", tampered);
            assertFalse(refused.status == 302);

            // The unchanged response is accepted with a 302 to the RelayState, and from then on
            // fslogin starts the application.
            WebApp.Response consumed = post(app, "/servlet/consumeSAMLToken", Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)));
            assertEquals(consumed.body, 302, consumed.status);
            assertTrue(consumed.connection.getHeaderField("Location").endsWith("/webui/servlet/fslogin"));
            AppClient client = new AppClient(app, app.get("/servlet/fslogin").body);
            assertNotNull(client.applicationId);
            // The ERP login recorded for john must carry a password containing the e-mail address
            // taken from the assertion.
            assertTrue(String.valueOf(WebApp.erp().getLogins()), WebApp.erp().getLogins().stream().anyMatch(
                    a_login -> "john".equals(a_login.get("user")) && a_login.get("password").contains("john@example.com")));
        }
        finally
        {
            app.stop();
        }
    }
}
