package com.branerix.gwtui.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.GwtRpcClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.Update;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.navigation.FolderNode;
import com.branerix.gwtui.shared.rpc.IBackendService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private GwtRpcClient m_rpc;
    private String m_applicationId;

    @Before
    public void start() throws Exception
    {
        m_app = new WebApp(WebApp.shippedConfig());
        m_rpc = new GwtRpcClient(m_app, "gwtui");
    }

    @After
    public void stop() throws Exception
    {
        m_app.stop();
    }

    private void login(String a_path) throws Exception
    {
        String page = m_app.request("GET", a_path, "john:secret").body;
        Matcher matcher = Pattern.compile("\"applicationId\" : \"(\\d+)\"").matcher(page);
        assertTrue(page, matcher.find());
        m_applicationId = matcher.group(1);
    }

    private Object rpc(String a_method, Object... a_arguments) throws Exception
    {
        Object[] arguments = new Object[a_arguments.length + 1];
        arguments[0] = m_applicationId;
        System.arraycopy(a_arguments, 0, arguments, 1, a_arguments.length);
        return m_rpc.call("backend", IBackendService.class, a_method, m_app.cookie, arguments);
    }

    private UpdateList start(String a_code, String... a_arguments) throws Exception
    {
        GetFormFieldDataCallInfo call = new GetFormFieldDataCallInfo(null, a_code,
                a_arguments.length == 0 ? null : new ArrayList<String>(Arrays.asList(a_arguments)));
        call.setWindowId("1");
        return (UpdateList) rpc("getFormFieldData", call);
    }

    private UpdateList send(CallInfoBase a_call) throws Exception
    {
        a_call.setWindowId("1");
        return (UpdateList) rpc("sendCall", a_call);
    }

    private UpdateList command(String a_sessionId, String a_command) throws Exception
    {
        return send(new FourGLCommand(a_sessionId, new CommandId(a_command)));
    }

    private UpdateList change(String a_sessionId, int a_tuple, String a_field, String a_value) throws Exception
    {
        return send(new ChangeEvent(a_sessionId, "change", new ChangeInfo(a_tuple, a_field, a_value, false), null));
    }

    private static SessionUpdate session(UpdateList a_list)
    {
        for (Update update : a_list.getUpdates())
        {
            if (update instanceof SessionUpdate)
            {
                return (SessionUpdate) update;
            }
        }
        throw new AssertionError("no session update in " + a_list.getErrors());
    }

    private static String value(SessionUpdate a_update, int a_tuple, String a_field)
    {
        for (TupleUpdate tuple : a_update.getTupleUpdates())
        {
            if (tuple.getNumber() == a_tuple)
            {
                for (FieldUpdate field : tuple.getFieldUpdates())
                {
                    if (field.getName().equals(a_field))
                    {
                        return field.getValue();
                    }
                }
            }
        }
        return null;
    }

    private static VisualState commandState(SessionUpdate a_update, String a_command)
    {
        VisualState state = null;
        for (CommandUpdate command : a_update.getCommandUpdates())
        {
            if (command.getId().getName().equals(a_command))
            {
                state = command.getState();
            }
        }
        return state;
    }

    private String file(String a_path) throws Exception
    {
        return new String(Files.readAllBytes(new File(m_app.configDir, a_path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void menuAndUnknownSessionCode() throws Exception
    {
        login("/servlet/settings?startupArgument=dev");
        FolderNode root = (FolderNode) rpc("getRootNodes", false, 1);
        assertEquals("usersettings", root.getCode());
        assertEquals("muigwt100", root.getChildren().get(0).getCode());
        FolderNode menu = (FolderNode) rpc("getChildNodes", root.getChildren().get(0));
        assertEquals("uigwt0101m000", menu.getSessions().get(0).getFirst());
        assertEquals("Environments", menu.getSessions().get(0).getSecond());

        assertEquals(Arrays.asList("Failed to start session: uigwt9999m000\n"), start("uigwt9999m000").getErrors());
        assertEquals(Arrays.asList("Unknown session: nosuch"), command("nosuch", "file.save").getErrors());
    }

    @Test
    public void profilesAddChangeDefaultAndDelete() throws Exception
    {
        login("/servlet/settings?startupArgument=dev");
        SessionUpdate profiles = session(start("uigwt0102m000", "dev"));
        String id = profiles.getId();
        assertTrue(profiles.getTupleUpdates().isEmpty());
        assertEquals(3, profiles.getForm().getPages().length);

        command(id, "edit.new");
        change(id, 1, "profilename", "Fast");
        SessionUpdate changed = session(change(id, 1, "bshell", "bshell6"));
        assertEquals(VisualState.ENABLED, commandState(changed, "file.save"));
        command(id, "file.save");
        assertTrue(file("users/john/dev/Fast.xml").contains("<bshell>bshell6</bshell>"));

        SessionUpdate saved = session(change(id, 1, "defprofile", "1"));
        assertEquals("1", value(saved, 1, "defprofile"));
        assertTrue(session(command(id, "file.save_and_close")).isActive() == false);
        assertTrue(file("users/john/settings.xml").contains("Fast"));

        // the saved profile and default are used by the next ERP login
        WebApp.Response erp = m_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret");
        assertEquals(200, erp.status);
        assertTrue(WebApp.erp().getSessions().values().stream().anyMatch(s -> "bshell6".equals(s.properties.get("bshell"))));

        String second = session(start("uigwt0102m000", "dev")).getId();
        assertEquals("Fast", value(session(send(new com.branerix.gwtui.shared.events.SelectEvent(second, "select", false, false, new int[] {1}))), 1, "profilename"));
        command(second, "edit.delete");
        command(second, "file.save");
        assertFalse(new File(m_app.configDir, "users/john/dev/Fast.xml").exists());
    }

    @Test
    public void revertDiscardsChanges() throws Exception
    {
        login("/servlet/settings?startupArgument=dev");
        String id = session(start("uigwt0102m000", "dev")).getId();
        command(id, "edit.new");
        change(id, 1, "profilename", "Slow");
        SessionUpdate reverted = session(command(id, "file.revert"));
        assertTrue(reverted.getTupleUpdates().isEmpty());
        assertEquals(VisualState.DISABLED, commandState(reverted, "file.save"));
        command(id, "file.save");
        assertFalse(new File(m_app.configDir, "users/john/dev/Slow.xml").exists());
    }

    @Test
    public void startupSessionsOfProfilesAndEnvironments() throws Exception
    {
        login("/servlet/profiles");
        SessionUpdate profiles = session((UpdateList) rpc("getStartupSessions", "1"));
        assertTrue(profiles.getId().startsWith("uigwt0102m000"));
        assertEquals("dev", value(session(command(profiles.getId(), "edit.new")), 1, "envname"));

        m_app.cookie = null;
        login("/servlet/environments");
        SessionUpdate environments = session((UpdateList) rpc("getStartupSessions", "1"));
        assertEquals("dev", value(environments, 1, "envname"));
        assertEquals("2", value(environments, 1, "defenv"));
        change(environments.getId(), 1, "defenv", "1");
        command(environments.getId(), "file.save_and_close");
        assertTrue(file("users/john/settings.xml").contains("<defaultenvironment>dev</defaultenvironment>"));
    }

    @Test
    public void debugPortMakesTheErpLoginConnectBack() throws Exception
    {
        login("/servlet/settings?startupArgument=dev");
        String id = session(start("uigwt0105m000")).getId();
        change(id, 1, "port", "abc");
        change(id, 1, "port", String.valueOf(WebApp.erp().getPort()));
        command(id, "file.save_and_close");
        WebApp.erp().getSessions().clear();
        assertEquals(200, m_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret").status);
        assertEquals("socketout", WebApp.erp().getSessions().values().iterator().next().properties.get("activation"));

        id = session(start("uigwt0105m000")).getId();
        change(id, 1, "port", "");
        command(id, "file.save_and_close");
        WebApp.erp().getSessions().clear();
        m_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret");
        assertEquals("baanlogin", WebApp.erp().getSessions().values().iterator().next().properties.get("activation"));
    }
}
