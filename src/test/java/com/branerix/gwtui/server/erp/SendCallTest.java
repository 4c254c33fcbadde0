/*
 * Tests how ERP session traffic passes through the backend service. All tests share one WebApp and
 * one login, set up once in @BeforeClass. start logs in, pulls the numeric applicationId out of
 * the returned page with a regex, and connects the backend over GWT RPC. send then stamps window 1
 * on a CallInfoBase and passes it to sendCall. The ERP side reflects the CALLINFO XML it received
 * as the first field of the first tuple in the session update, so tests assert on the XML
 * generated for commands, events and answers. Upload and download handles also arrive in session
 * updates and are then used through the upload and download servlets.
 */
package com.branerix.gwtui.server.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.GwtRpcClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.ApplicationUpdate;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.Update;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusEvent;
import com.branerix.gwtui.shared.events.FocusInfo;
import com.branerix.gwtui.shared.rpc.IBackendService;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Commands, events and answers for ERP sessions, and the files the ERP server asks for or sends.
 */
public class SendCallTest
{
    private static WebApp s_app;
    private static GwtRpcClient s_rpc;
    private static String s_applicationId;

    @BeforeClass
    public static void start() throws Exception
    {
        s_app = new WebApp(WebApp.shippedConfig());
        String page = s_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret").body;
        // The pattern needs the exact spacing around the colon and a digits-only id; if the page
        // differs, find fails the setup.
        Matcher matcher = Pattern.compile("\"applicationId\" : \"(\\d+)\"").matcher(page);
        assertTrue(matcher.find());
        s_applicationId = matcher.group(1);
        s_rpc = new GwtRpcClient(s_app, "gwtui");
        // connect must run before any sendCall for this applicationId.
        s_rpc.call("backend", IBackendService.class, "connect", s_app.cookie, s_applicationId, new ClientInfo());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_app.stop();
    }

    private static UpdateList send(CallInfoBase a_call) throws Exception
    {
        // Mutates the passed call, giving every call window 1.
        a_call.setWindowId("1");
        return (UpdateList) s_rpc.call("backend", IBackendService.class, "sendCall", s_app.cookie, s_applicationId, a_call);
    }

    private static SessionUpdate session(UpdateList a_list)
    {
        // Returns the first SessionUpdate in list order and ignores any later ones.
        for (Update update : a_list.getUpdates())
        {
            if (update instanceof SessionUpdate)
            {
                return (SessionUpdate) update;
            }
        }
        // Fails the test rather than returning null when the list holds no session update.
        throw new AssertionError("no session update");
    }

    /** The CALLINFO that the ERP stand-in received, as it reflects it. */
    private static String callInfo(UpdateList a_list)
    {
        // Throws if the session update has no tuple or no field.
        return session(a_list).getTupleUpdates().get(0).getFieldUpdates().get(0).getValue();
    }

    @Test
    public void commandsAndEventsReachTheErpServer() throws Exception
    {
        UpdateList command = send(new FourGLCommand("s1", new CommandId("file.save")));
        assertEquals("s1", session(command).getId());
        // A plain command is wrapped in CALLINFO with the session id and version 1.1.
        assertTrue(callInfo(command), callInfo(command).contains("<CALLINFO SESSIONID=\"s1\" VERSION=\"1.1\"><COMMAND ID=\"file.save\"/></CALLINFO>"));

        // The focus-to flags (true, false, false) must come out as DIR="FORWARD" TABBING="TRUE".
        ChangeEvent change = new ChangeEvent("s1", "field.change", new ChangeInfo(3, "item", "A&B", false),
                new FocusInfo("s1", 3, "qty", true, false, false));
        String changeXml = callInfo(send(change));
        // The value A&B must arrive escaped as A&amp;B, and the tuple number 3 becomes the NUMBER
        // attribute.
        assertTrue(changeXml, changeXml.contains("<EVENT ID=\"field.change\"><TUPLE NUMBER=\"3\"><item>A&amp;B</item></TUPLE>"
                + "<FOCUSTO DIR=\"FORWARD\" TABBING=\"TRUE\"><TUPLE NUMBER=\"3\"><qty/></TUPLE></FOCUSTO></EVENT>"));

        // Here the flags (false, false, true) produce PENDING="TRUE" TABBING="FALSE", and
        // focus-from lists only the field name.
        FocusEvent focus = new FocusEvent("s1", "focus", new FocusInfo("s1", 1, "item", false, false, false),
                new FocusInfo("s2", 2, "qty", false, false, true));
        String focusXml = callInfo(send(focus));
        assertTrue(focusXml, focusXml.contains("<FOCUSFROM><TUPLE NUMBER=\"1\"><item/></TUPLE></FOCUSFROM>"
                + "<FOCUSTO PENDING=\"TRUE\" TABBING=\"FALSE\"><TUPLE NUMBER=\"2\"><qty/></TUPLE></FOCUSTO>"));
    }

    @Test
    public void firstWindowOfAWebuiSessionSendsItsId() throws Exception
    {
        // A wpsession parameter in the login URL is what puts WEBUIID on the first window's
        // command.
        AppClient client = new AppClient(s_app, s_app.request("GET", "/servlet/login?startupArgument=dev&wpsession=ws_1", "john:secret").body);
        client.rpc("connect", new ClientInfo());
        // This client has its own login and connection, separate from the shared s_rpc.
        String command = callInfo(client.command("s1", "file.save"));
        assertTrue(command, command.contains("WEBUIID=\"ws_1\""));
    }

    @Test
    public void nonInterruptingErrorBecomesOneMessageFlag() throws Exception
    {
        // stub.error must yield exactly one application update flagged with a non-interrupting
        // message, not one per update.
        UpdateList list = send(new FourGLCommand("s1", new CommandId("stub.error")));
        int flags = 0;
        for (Update update : list.getUpdates())
        {
            if (update instanceof ApplicationUpdate && ((ApplicationUpdate) update).hasNonIntMessage())
            {
                flags++;
            }
        }
        assertEquals(1, flags);
    }

    @Test
    public void uploadRequestedByTheErpServer() throws Exception
    {
        // stub.upload makes the ERP request a file, and the handle identifies that request in the
        // upload servlet.
        int handle = session(send(new FourGLCommand("s1", new CommandId("stub.upload")))).getUploadFile().getHandle();

        assertEquals("{ \"success\":true, \"message\":\"orders.csv\"}", s_app.upload(s_applicationId, String.valueOf(handle), "orders.csv", "1;2;3"));
        // The uploaded bytes reach the ERP files under /upload plus the original file name.
        assertEquals("1;2;3", new String(WebApp.erp().getFiles().get("/upload/orders.csv"), StandardCharsets.UTF_8));

        String answer = callInfo(send(new FileUploadAnswer("s1", handle)));
        // The answer reports the local name, a MIME type of text/plain and the remote path.
        assertTrue(answer, answer.contains("<ANSWER><FILE LOCALFILE=\"orders.csv\" MIME=\"text/plain\" REMOTEFILE=\"/upload/orders.csv\"/></ANSWER>"));

        // Once the answer has been sent, the same handle no longer accepts uploads; a non-numeric
        // handle is refused too.
        assertTrue(s_app.upload(s_applicationId, String.valueOf(handle), "late.csv", "x").startsWith("{ \"success\":false"));
        assertTrue(s_app.upload(s_applicationId, "abc", "x.csv", "x").startsWith("{ \"success\":false"));
    }

    @Test
    public void fileSentByTheErpServerIsDownloaded() throws Exception
    {
        // stub.download makes the ERP send a file, and its handle is read from the first download
        // entry.
        int handle = session(send(new FourGLCommand("s1", new CommandId("stub.download")))).getDownloadFiles().get(0);
        WebApp.Response download = s_app.request("GET", "/servlet/download?applicationId=" + s_applicationId + "&file=" + handle, null);
        assertEquals(200, download.status);
        assertEquals("Report of john\n", download.body);
        // The file is offered as an attachment under the name the ERP gave it.
        assertEquals("attachment; filename=\"report.txt\"", download.connection.getHeaderField("Content-Disposition"));
        // An unknown handle such as 999 is answered with 404.
        assertEquals(404, s_app.request("GET", "/servlet/download?applicationId=" + s_applicationId + "&file=999", null).status);
    }
}
