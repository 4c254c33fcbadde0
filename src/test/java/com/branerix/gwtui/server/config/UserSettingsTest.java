/*
 * Exercises the user settings application end to end. Each test gets its own WebApp built from the
 * shipped configuration, logs in over HTTP with Basic credentials, and then drives session screens
 * through AppClient RPC calls (start, change, select, command) the way the browser does.
 * Assertions check two things: the session updates the server returns, and the side effects,
 * meaning XML files written under the app's config directory and the attributes of the latest ERP
 * login. The login history comes from the static WebApp.erp(), so each test triggers a fresh login
 * right before it reads lastLogin.
 */
package com.branerix.gwtui.server.config;

import static com.branerix.gwtui.server.AppClient.commandState;
import static com.branerix.gwtui.server.AppClient.session;
import static com.branerix.gwtui.server.AppClient.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The user settings application and the screens it runs on the server, driven through RPC as the
 * browser client does.
 */
public class UserSettingsTest
{
    private WebApp m_app;
    /**
     * Stays null until login runs, so every test must call login before any RPC.
     */
    private AppClient m_client;

    @Before
    public void startApp() throws Exception
    {
        m_app = new WebApp(WebApp.shippedConfig());
    }

    @After
    public void stop() throws Exception
    {
        m_app.stop();
    }

    private void login(String a_path) throws Exception
    {
        // The page body that the servlet returns for the GET seeds the client; credentials are
        // passed in user:password form.
        m_client = new AppClient(m_app, m_app.request("GET", a_path, "john:secret").body);
    }

    private static java.util.Map<String, String> lastLogin() throws Exception
    {
        // The list is shared across the JVM through the static WebApp.erp(), not owned by this app
        // instance.
        java.util.List<java.util.Map<String, String>> logins = WebApp.erp().getLogins();
        // Throws IndexOutOfBoundsException when no login was recorded yet, because size() - 1 is
        // then -1.
        return logins.get(logins.size() - 1);
    }

    private String file(String a_path) throws Exception
    {
        // The path is resolved against this app's config directory and decoded as UTF-8; a missing
        // file makes readAllBytes throw.
        return new String(Files.readAllBytes(new File(m_app.configDir, a_path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void menuAndUnknownSessionCode() throws Exception
    {
        login("/servlet/settings?startupArgument=dev");
        // The root folder's first child is the menu whose sessions are listed by getChildNodes;
        // each session entry pairs a code with its caption.
        FolderNode root = (FolderNode) m_client.rpc("getRootNodes", false, 1);
        assertEquals("usersettings", root.getCode());
        assertEquals("muigwt100", root.getChildren().get(0).getCode());
        FolderNode menu = (FolderNode) m_client.rpc("getChildNodes", root.getChildren().get(0));
        assertEquals("uigwt0101m000", menu.getSessions().get(0).getFirst());
        assertEquals("Environments", menu.getSessions().get(0).getSecond());

        // An unknown session code comes back as an error list rather than an exception; note the
        // trailing newline in the message.
        assertEquals(Arrays.asList("Failed to start session: uigwt9999m000\n"), m_client.start("uigwt9999m000").getErrors());
        // Commands addressed to a session id the server does not hold are rejected with this
        // message.
        assertEquals(Arrays.asList("Unknown session: nosuch"), m_client.command("nosuch", "file.save").getErrors());
    }

    @Test
    public void profilesAddChangeDefaultAndDelete() throws Exception
    {
        login("/servlet/settings?startupArgument=dev");
        // The session is started for the dev environment, and its profile list is empty before
        // anything is saved.
        SessionUpdate profiles = session(m_client.start("uigwt0102m000", "dev"));
        String id = profiles.getId();
        assertTrue(profiles.getTupleUpdates().isEmpty());
        assertEquals(3, profiles.getForm().getPages().length);

        m_client.command(id, "edit.new");
        m_client.change(id, 1, "profilename", "Fast");
        SessionUpdate changed = session(m_client.change(id, 1, "bshell", "bshell6"));
        // Save becomes enabled only after the new record has been changed.
        assertEquals(VisualState.ENABLED, commandState(changed, "file.save"));
        m_client.command(id, "file.save");
        // Each profile is written to its own file, named after profilename, under the user's
        // environment folder.
        assertTrue(file("users/john/dev/Fast.xml").contains("<bshell>bshell6</bshell>"));
        // saved without a default: the next ERP login uses the first profile
        m_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret");
        assertEquals("bshell6", lastLogin().get("bshell"));

        // Setting defprofile to "1" marks this profile as the default, and the value is echoed
        // back in the update.
        SessionUpdate saved = session(m_client.change(id, 1, "defprofile", "1"));
        assertEquals("1", value(saved, 1, "defprofile"));
        // Save-and-close both writes settings.xml and ends the session, so isActive is false
        // afterwards.
        assertTrue(session(m_client.command(id, "file.save_and_close")).isActive() == false);
        assertTrue(file("users/john/settings.xml").contains("Fast"));

        // the saved profile and default are used by the next ERP login
        WebApp.Response erp = m_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret");
        assertEquals(200, erp.status);
        assertEquals("bshell6", lastLogin().get("bshell"));

        // A second session reads the saved state back; selecting tuple 1 shows the profile stored
        // by the first session.
        String second = session(m_client.start("uigwt0102m000", "dev")).getId();
        assertEquals("Fast", value(session(m_client.select(second, 1)), 1, "profilename"));
        m_client.command(second, "edit.delete");
        m_client.command(second, "file.save");
        // Delete followed by save removes the profile's file from disk.
        assertFalse(new File(m_app.configDir, "users/john/dev/Fast.xml").exists());
    }

    @Test
    public void revertDiscardsChanges() throws Exception
    {
        login("/servlet/settings?startupArgument=dev");
        String id = session(m_client.start("uigwt0102m000", "dev")).getId();
        m_client.command(id, "edit.new");
        m_client.change(id, 1, "profilename", "Slow");
        // Revert drops the unsaved new record, leaving no tuples and a disabled save.
        SessionUpdate reverted = session(m_client.command(id, "file.revert"));
        assertTrue(reverted.getTupleUpdates().isEmpty());
        assertEquals(VisualState.DISABLED, commandState(reverted, "file.save"));
        m_client.command(id, "file.save");
        // The save after revert writes nothing, so no file for the discarded profile exists.
        assertFalse(new File(m_app.configDir, "users/john/dev/Slow.xml").exists());
    }

    @Test
    public void startupSessionsOfProfilesAndEnvironments() throws Exception
    {
        login("/servlet/profiles");
        // The profiles entry point opens uigwt0102m000 as its startup session, and a new record
        // there is preset to the dev environment.
        SessionUpdate profiles = session((UpdateList) m_client.rpc("getStartupSessions", "1"));
        assertTrue(profiles.getId().startsWith("uigwt0102m000"));
        assertEquals("dev", value(session(m_client.command(profiles.getId(), "edit.new")), 1, "envname"));

        // Clearing the cookie makes the next login start without the earlier HTTP session.
        m_app.cookie = null;
        login("/servlet/environments");
        SessionUpdate environments = session((UpdateList) m_client.rpc("getStartupSessions", "1"));
        assertEquals("dev", value(environments, 1, "envname"));
        // The environment shows defenv "2" before the change; setting it to "1" and saving records
        // dev as the default environment.
        assertEquals("2", value(environments, 1, "defenv"));
        m_client.change(environments.getId(), 1, "defenv", "1");
        m_client.command(environments.getId(), "file.save_and_close");
        assertTrue(file("users/john/settings.xml").contains("<defaultenvironment>dev</defaultenvironment>"));
    }

    @Test
    public void debugPortMakesTheErpLoginConnectBack() throws Exception
    {
        login("/servlet/settings?startupArgument=dev");
        String id = session(m_client.start("uigwt0105m000")).getId();
        // A non-numeric port is entered first and then replaced with the ERP's real port, and only
        // the last value is saved.
        m_client.change(id, 1, "port", "abc");
        m_client.change(id, 1, "port", String.valueOf(WebApp.erp().getPort()));
        m_client.command(id, "file.save_and_close");
        assertEquals(200, m_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret").status);
        // With a port saved, the ERP login uses socketout activation.
        assertEquals("socketout", lastLogin().get("activation"));

        id = session(m_client.start("uigwt0105m000")).getId();
        // Clearing the port and saving returns the next login to baanlogin activation.
        m_client.change(id, 1, "port", "");
        m_client.command(id, "file.save_and_close");
        m_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret");
        assertEquals("baanlogin", lastLogin().get("activation"));
    }
}
