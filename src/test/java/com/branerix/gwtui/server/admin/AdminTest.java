/*
 * Checks the admin interface end to end against the project config with an admin password added.
 * Before each test, login starts a fresh WebApp, authenticates with HTTP Digest and hands the
 * start page to an AppClient, which then opens admin sessions by their codes and changes fields,
 * commands and buttons. Outcomes are checked through the files the application writes into its
 * config directory, the root logger level and the last message the client saw. After each test the
 * root logger is set back to INFO and the server is stopped, so a logging change made in one test
 * does not reach the next.
 */
package com.branerix.gwtui.server.admin;

import static com.branerix.gwtui.server.AppClient.session;
import static com.branerix.gwtui.server.AppClient.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.server.util.HostUtil;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Admin login (HTTP Digest) and the admin screens: environments, logging configuration and user
 * overview.
 */
public class AdminTest
{
    private WebApp m_app;
    private AppClient m_admin;

    @Before
    public void login() throws Exception
    {
        // Puts the encrypted password first inside the general element; the same plain password is
        // used in the digest login below.
        m_app = new WebApp(WebApp.shippedConfig().replace("<general>",
                "<general><adminpassword>" + PasswordEncryption.getEncryptionPassword("s3cret") + "</adminpassword>"));
        WebApp.Response start = m_app.digestGet("/servlet/admin", "Administrator", "s3cret");
        assertEquals(200, start.status);
        // The start page of a successful login carries the application key; AppClient reads its
        // session data from this body.
        assertTrue(start.body.contains("\"applicationKey\" : \"adminkey\""));
        m_admin = new AppClient(m_app, start.body);
    }

    @After
    public void stop() throws Exception
    {
        // Needed because loggingLevelDirectoryTraceAndDetailLevel sets the root logger to DEBUG.
        Logger.getRootLogger().setLevel(Level.INFO);
        m_app.stop();
    }

    private String file(String a_name) throws Exception
    {
        return new String(Files.readAllBytes(new File(m_app.configDir, a_name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void digestChallengeAndWrongPassword() throws Exception
    {
        // Dropping the cookie of the login makes the admin servlet challenge again.
        m_app.cookie = null;
        WebApp.Response challenge = m_app.get("/servlet/admin");
        assertEquals(401, challenge.status);
        String header = challenge.connection.getHeaderField("WWW-Authenticate");
        // The realm ends in the local host name, and the challenge has to end with the opaque
        // value.
        assertTrue(header, header.startsWith("Digest realm=\"Administrator@" + HostUtil.getLocalHostName() + "\", qop=\"auth\""));
        assertTrue(header, header.endsWith("opaque=\"htmlui\""));
        // Cleared again so that a cookie set by the challenge answer does not carry over to the
        // wrong-password attempt.
        m_app.cookie = null;
        assertEquals(401, m_app.digestGet("/servlet/admin", "Administrator", "wrong").status);
    }

    @Test
    public void menuListsTheAdminScreens() throws Exception
    {
        // The first child of the root folder holds the admin screens; each entry pairs a session
        // code with its title.
        FolderNode root = (FolderNode) m_admin.rpc("getRootNodes", false, 1);
        FolderNode menu = (FolderNode) m_admin.rpc("getChildNodes", root.getChildren().get(0));
        assertEquals("uigwt0010m000", menu.getSessions().get(0).getFirst());
        assertEquals("Logging configuration", menu.getSessions().get(1).getSecond());
    }

    @Test
    public void environmentsAddTestAndDelete() throws Exception
    {
        String id = session(m_admin.start("uigwt0010m000")).getId();
        m_admin.command(id, "edit.new");
        // "dev" exists in the shipped config already, so the name is rejected with a message.
        m_admin.change(id, 2, "name", "dev");
        assertEquals("The environment name \"dev\" is empty or used already.", m_admin.lastMessage());
        m_admin.change(id, 2, "name", "qa");
        m_admin.change(id, 2, "host", "localhost");
        // Pointing at the ErpServer lets the connection test below log in.
        m_admin.change(id, 2, "port", String.valueOf(WebApp.erp().getPort()));
        m_admin.change(id, 2, "bse", "/qa");
        m_admin.command(id, "file.save");
        assertTrue(file("webuiProperties.xml").contains("<name>qa</name>"));
        // /servlet/list lists environments as links, so the saved one shows without a restart.
        assertTrue(m_app.get("/servlet/list").body.contains(">qa</a>"));

        // Row 2 is the new environment; it is selected before the connection test.
        m_admin.select(id, 2);
        m_admin.change(id, 2, "test_user", "john");
        m_admin.change(id, 2, "test_password", "secret");
        // With john/secret the test login succeeds; the wrong password below gives the login error
        // in the message.
        m_admin.button(id, "DO_CONNECTION");
        assertEquals("The connection succeeded.", m_admin.lastMessage());
        m_admin.change(id, 2, "test_password", "wrong");
        m_admin.button(id, "DO_CONNECTION");
        assertEquals("The connection failed: The user name or password is wrong.", m_admin.lastMessage());

        // Deletes the selected row; save_and_close writes a file without it.
        m_admin.command(id, "edit.delete");
        m_admin.command(id, "file.save_and_close");
        assertFalse(file("webuiProperties.xml").contains("<name>qa</name>"));
    }

    @Test
    public void sslKeyStoreOfAnEnvironmentIsCreatedThenKept() throws Exception
    {
        String id = session(m_admin.start("uigwt0010m000")).getId();
        // Row 1 is the dev environment of the shipped config.
        m_admin.select(id, 1);
        String created = value(session(m_admin.button(id, "DO_KEYSTORES")), 1, "KEYSTORES_LOG");
        File file = new File(m_app.configDir, "keystores/dev.jks");
        assertTrue(created, created.startsWith("Key store " + file.getPath() + " created.\nSubject: CN="));
        long written = file.lastModified();
        // A second press finds keystores/dev.jks current and does not rewrite it, shown by the
        // unchanged lastModified.
        String kept = value(session(m_admin.button(id, "DO_KEYSTORES")), 1, "KEYSTORES_LOG");
        assertTrue(kept, kept.startsWith("Key store " + file.getPath() + " is up to date."));
        assertEquals(written, file.lastModified());
    }

    @Test
    public void loggingLevelDirectoryTraceAndDetailLevel() throws Exception
    {
        String id = session(m_admin.start("uigwt0011m000")).getId();
        m_admin.change(id, 1, "LOG_ACTIVATE_TRACE_MODE", "1");
        m_admin.change(id, 1, "DETAIL_LEVEL", "1");
        // a rejected directory after them keeps the trace and detail level changes to be saved
        m_admin.change(id, 1, "LOG_FILE", "/no/such/dir");
        assertEquals("The directory /no/such/dir does not exist.", m_admin.lastMessage());
        m_admin.command(id, "file.save");
        assertTrue(file("webuiProperties.xml").contains("<trace>true</trace>"));
        assertTrue(file("webuiProperties.xml").contains("<messageDetailLevel>VERBOSE</messageDetailLevel>"));
        // Choice 1 is written to log4j.xml as DEBUG and applied to the running root logger as
        // well.
        m_admin.change(id, 1, "LOG_LEVEL", "1");
        m_admin.command(id, "file.save");
        assertTrue(file("log4j.xml").contains("<priority value=\"DEBUG\"/>"));
        assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
    }

    @Test
    public void userOverviewListsUsersWithProfilesSorted() throws Exception
    {
        // Each subdirectory of users is one user profile; they are created out of order to show
        // the overview sorts names.
        new File(m_app.configDir, "users/zoe").mkdirs();
        new File(m_app.configDir, "users/adam").mkdirs();
        SessionUpdate overview = session(m_admin.start("uigwt0012m000"));
        assertEquals("adam", value(overview, 1, "userName"));
        assertEquals("zoe", value(overview, 2, "userName"));
    }
}
