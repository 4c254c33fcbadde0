/*
 * Tests the attribute service admin screen uigwt0020m000 against an IfsServer that each test
 * starts on a free port; the same server also serves the properties files to import. The helpers
 * follow the screen's order of steps. screen sets and saves the client key store password, and
 * importFile uploads properties text through the handle the import button returns and then answers
 * it. lookUp fills email and tenant and reads attr_result. app builds a WebApp whose admin
 * password is s3cret and appends extra general settings, which switch on cloud mode in one test.
 */
package com.branerix.gwtui.server.ifs;

import static com.branerix.gwtui.server.AppClient.session;
import static com.branerix.gwtui.server.AppClient.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ifs.IfsServer;

/**
 * The attribute service screen against the identity federation service stand-in, on premise and in the cloud.
 */
public class AttributeServiceTest
{
    private IfsServer m_ifs;
    private int m_port;

    @Before
    public void startIfs() throws Exception
    {
        // Binding a socket to port 0 and closing it yields a free port number for the IFS server.
        try (ServerSocket socket = new ServerSocket(0))
        {
            m_port = socket.getLocalPort();
        }
        m_ifs = new IfsServer(m_port, "http://localhost:1/idp.xml", new File("stubs/ifs/users.properties"));
    }

    @After
    public void stopIfs()
    {
        m_ifs.stop();
    }

    private String settings(String a_file) throws Exception
    {
        // The properties text is fetched from the IFS server by file name and decoded as
        // ISO-8859-1, the encoding of Java properties files.
        try (InputStream in = new URL("http://localhost:" + m_port + "/" + a_file).openStream())
        {
            return IOUtils.toString(in, StandardCharsets.ISO_8859_1);
        }
    }

    /** The admin screen of the attribute service, its client key store password set to the stand-in's. */
    private static String screen(AppClient a_admin) throws Exception
    {
        String id = session(a_admin.start("uigwt0020m000")).getId();
        // The password is entered twice; save accepts it only when both fields match.
        a_admin.change(id, 1, "attr_password", "changeit");
        a_admin.change(id, 1, "attr_password_confirm", "changeit");
        a_admin.command(id, "file.save");
        return id;
    }

    private static void importFile(AppClient a_admin, String a_id, String a_content) throws Exception
    {
        // The order matters: the button yields the upload handle, the upload stores the text under
        // it, and the answer makes the screen read it.
        int handle = session(a_admin.button(a_id, "attr_import")).getUploadFile().getHandle();
        a_admin.upload(handle, "attributeservice.properties", a_content);
        a_admin.send(new FileUploadAnswer(a_id, handle));
    }

    private static String lookUp(AppClient a_admin, String a_id, String a_email, String a_tenant) throws Exception
    {
        a_admin.change(a_id, 1, "attr_email", a_email);
        a_admin.change(a_id, 1, "attr_tenant", a_tenant);
        // The lookup result is read from the session update that the call button returns.
        return value(session(a_admin.button(a_id, "attr_call")), 1, "attr_result");
    }

    private static WebApp app(String a_general) throws Exception
    {
        // replace acts on every <general> occurrence in the shipped text, and a_general lands
        // right after the admin password.
        return new WebApp(WebApp.shippedConfig().replace("<general>", "<general><adminpassword>"
                + PasswordEncryption.getEncryptionPassword("s3cret") + "</adminpassword>" + a_general));
    }

    @Test
    public void onPremiseSettingsAreImportedAndUsersLookedUp() throws Exception
    {
        WebApp app = app("");
        try
        {
            AppClient admin = new AppClient(app, app.digestGet("/servlet/admin", "Administrator", "s3cret").body);
            String id = session(admin.start("uigwt0020m000")).getId();
            admin.change(id, 1, "attr_password", "changeit");
            // A mismatched confirmation is refused on save, and revert then clears the password
            // field to an empty string.
            admin.change(id, 1, "attr_password_confirm", "other");
            admin.command(id, "file.save");
            assertEquals("The passwords don't match.", admin.lastMessage());
            assertEquals("", value(session(admin.command(id, "file.revert")), 1, "attr_password"));
            id = screen(admin);
            File properties = new File(app.configDir, "webuiProperties.xml");
            String saved = new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8);
            // The saved key store password is stored in a form other than the plain text.
            assertTrue(saved, saved.contains("<client.keystore.passwd>") && !saved.contains(">changeit<"));

            // A file holding only the service URL is refused; the full file from the server is
            // accepted.
            importFile(admin, id, "ifs.attributeservice.url=http://localhost:" + m_port + "/IFSServices/AttributeService.svc\n");
            assertEquals("The file could not be uploaded.", admin.lastMessage());
            importFile(admin, id, settings("attributeservice.properties"));
            assertEquals("The file was uploaded.", admin.lastMessage());
            admin.command(id, "file.save");
            saved = new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8);
            // After the import, save writes the endpoint, the WSDL and the client key store into
            // the properties file.
            assertTrue(saved, saved.contains("<endpoint>http://localhost:" + m_port + "/IFSServices/AttributeService.svc</endpoint>")
                    && saved.contains("<wsdl>") && saved.contains("<client.keystore>"));
            // A newly started screen shows the key store's certificate subject in its detail
            // field.
            String detail = value(session(admin.start("uigwt0020m000")), 1, "attr_keystore_detail");
            assertTrue(detail, detail.contains("CN=Attribute service client"));

            // The result lists one Name = value line per attribute, separated by newlines.
            assertEquals("Common Name = John Smith\nEmail Address = john@example.com\nIdentity2 = john", lookUp(admin, id, "john@example.com", "ACME_PRD"));
            String unknown = lookUp(admin, id, "nobody@example.com", "ACME_PRD");
            assertTrue(unknown, unknown.contains("No user matches the example"));
            // With the IFS server stopped, the lookup yields neither a user nor an empty result.
            m_ifs.stop();
            String down = lookUp(admin, id, "john@example.com", "ACME_PRD");
            assertFalse(down, down.startsWith("Common Name") || down.isEmpty());
        }
        finally
        {
            app.stop();
        }
    }

    @Test
    public void cloudLooksUsersUpPerTenant() throws Exception
    {
        // In cloud mode, lookups are scoped by tenant.
        WebApp app = app("<cloudEnabled>true</cloudEnabled>");
        try
        {
            AppClient admin = new AppClient(app, app.digestGet("/servlet/admin", "Administrator", "s3cret").body);
            String id = screen(admin);
            importFile(admin, id, settings("attributeservice-ce.properties"));
            assertEquals("The file was uploaded.", admin.lastMessage());
            assertEquals("Common Name = Marie Test\nEmail Address = marie@acme.example\nIdentity2 = marie.test",
                    lookUp(admin, id, "marie@acme.example", "ACME_TST"));
            String otherTenant = lookUp(admin, id, "john@example.com", "ACME_PRD");
            // An address that is known only in another tenant is reported as unmatched, naming the
            // tenant asked for.
            assertTrue(otherTenant, otherTenant.contains("No user of tenant 'ACME_PRD' matches the example"));
        }
        finally
        {
            app.stop();
        }
    }
}
