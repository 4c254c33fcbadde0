/*
 * A test helper that drives one application of the running web app over GWT RPC, the way the
 * browser does. The constructor takes the application id from the start page. rpc puts that id in
 * front of every call and sends it, with the web app's cookie, through GwtRpcClient. start opens a
 * screen through getFormFieldData, while send, command, button, change and select go through
 * sendCall, all on window 1. The static helpers pick a SessionUpdate out of a returned UpdateList
 * and read field values and command states from it.
 */
package com.branerix.gwtui.server;

import static org.junit.Assert.assertTrue;

import com.branerix.component.shared.VisualState;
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
import com.branerix.gwtui.shared.events.SelectEvent;
import com.branerix.gwtui.shared.rpc.IBackendService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The browser client of one application: its start page, and the RPC calls that start and drive
 * the screens of its first window.
 */
public class AppClient
{
    public final WebApp app;
    public final String applicationId;
    /**
     * This is bound to the gwtui module, so every call goes to /gwtui/backend.
     */
    private final GwtRpcClient m_rpc;

    /**
     * @param a_startPage the body of the application's start page
     */
    public AppClient(WebApp a_app, String a_startPage) throws Exception
    {
        app = a_app;
        // The pattern accepts only digits with exactly this spacing. For a page containing
        // "applicationId" : "42" the id becomes 42.
        Matcher matcher = Pattern.compile("\"applicationId\" : \"(\\d+)\"").matcher(a_startPage);
        // Fails the test, with the whole page as the message, when no id is found, before group(1)
        // could throw.
        assertTrue(a_startPage, matcher.find());
        applicationId = matcher.group(1);
        m_rpc = new GwtRpcClient(a_app, "gwtui");
    }

    public Object rpc(String a_method, Object... a_arguments) throws Exception
    {
        // Builds the id followed by the arguments. rpc("getLogSize") sends [id], and
        // rpc("getFormFieldData", call) sends [id, call], which matches the parameter order of
        // IBackendService.
        Object[] arguments = new Object[a_arguments.length + 1];
        arguments[0] = applicationId;
        System.arraycopy(a_arguments, 0, arguments, 1, a_arguments.length);
        // app.cookie is read at each call, not at construction, so a cookie that changes later is
        // picked up.
        return m_rpc.call("backend", IBackendService.class, a_method, app.cookie, arguments);
    }

    /** Starts a screen by its session code. */
    public UpdateList start(String a_code, String... a_arguments) throws Exception
    {
        // With no extra arguments the list is null, not empty. Otherwise a java.util.ArrayList
        // copy is sent, because the policy GwtRpcClient builds lists that class but not the list
        // class that Arrays.asList returns.
        GetFormFieldDataCallInfo call = new GetFormFieldDataCallInfo(null, a_code,
                a_arguments.length == 0 ? null : new ArrayList<String>(Arrays.asList(a_arguments)));
        // Every call made by this client targets window 1.
        call.setWindowId("1");
        return (UpdateList) rpc("getFormFieldData", call);
    }

    public UpdateList send(CallInfoBase a_call) throws Exception
    {
        // This overwrites any window id the call already had.
        a_call.setWindowId("1");
        return (UpdateList) rpc("sendCall", a_call);
    }

    /** A standard command. */
    public UpdateList command(String a_sessionId, String a_command) throws Exception
    {
        // The CommandId is built from the name alone; button uses the FORM type instead.
        return send(new FourGLCommand(a_sessionId, new CommandId(a_command)));
    }

    /** A form button. */
    public UpdateList button(String a_sessionId, String a_command) throws Exception
    {
        return send(new FourGLCommand(a_sessionId, new CommandId(CommandId.Type.FORM, a_command)));
    }

    public UpdateList change(String a_sessionId, int a_tuple, String a_field, String a_value) throws Exception
    {
        // Sends event id "change", no focus info, and the date flag false.
        return send(new ChangeEvent(a_sessionId, "change", new ChangeInfo(a_tuple, a_field, a_value, false), null));
    }

    public UpdateList select(String a_sessionId, int a_tuple) throws Exception
    {
        // Selects a single tuple with neither Shift nor Ctrl.
        return send(new SelectEvent(a_sessionId, "select", false, false, new int[] {a_tuple}));
    }

    /** Uploads a file for the upload handle of a screen, as the browser client does. */
    public String upload(int a_handle, String a_fileName, String a_content) throws Exception
    {
        // The handle is passed as its decimal string, so handle 7 is sent as "7".
        return app.upload(applicationId, String.valueOf(a_handle), a_fileName, a_content);
    }

    public static SessionUpdate session(UpdateList a_list)
    {
        // Returns the first SessionUpdate in list order; any later ones are ignored.
        for (Update update : a_list.getUpdates())
        {
            if (update instanceof SessionUpdate)
            {
                return (SessionUpdate) update;
            }
        }
        // When there is no SessionUpdate the test fails, and the message shows the list's errors.
        throw new AssertionError("no session update in " + a_list.getErrors());
    }

    /** The value of a field of a tuple, null when the update has none. */
    public static String value(SessionUpdate a_update, int a_tuple, String a_field)
    {
        // The last match wins: if two updates set field NAME on tuple 3, the value from the second
        // is returned. When nothing matches, the result is null.
        String value = null;
        for (TupleUpdate tuple : a_update.getTupleUpdates())
        {
            for (FieldUpdate field : tuple.getFieldUpdates())
            {
                // The tuple check sits inside the field loop, so every field of every tuple is
                // visited.
                if (tuple.getNumber() == a_tuple && field.getName().equals(a_field))
                {
                    value = field.getValue();
                }
            }
        }
        return value;
    }

    public static VisualState commandState(SessionUpdate a_update, String a_command)
    {
        // As in value, the last update for the command wins and null means none. Only the command
        // name is compared, not its CommandId type.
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

    /** The text of the last message of the application. */
    public String lastMessage() throws Exception
    {
        // Asks the web app for the messages of this application id. An empty list yields null;
        // otherwise the text of the last element is returned.
        java.util.List<com.branerix.gwtui.shared.Message> messages = app.messages(applicationId);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getText();
    }
}
