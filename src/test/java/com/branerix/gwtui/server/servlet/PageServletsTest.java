/*
 * Tests the page servlets against one WebApp that shares its extra environments and logical id
 * across all tests. The tests cover environment list sorting and escaping, cloud mode hiding pages
 * with 404, the event log and message viewer for one application, log RPC paging, locale-specific
 * web parts, and the logical id start page. Several tests log in through the shared app, and the
 * cookie on the app decides whose session a request belongs to.
 */
package com.branerix.gwtui.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.GwtRpcClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.LogEntry;
import com.branerix.gwtui.shared.rpc.IBackendService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages: environment list, event log, message viewer, web parts and the LogicalId start.
 */
public class PageServletsTest
{
    private static WebApp s_app;

    @BeforeClass
    public static void start() throws Exception
    {
        String environments = "<environment><name>b</name><host>hb</host><bse>/b</bse></environment>"
                + "<environment><name>A&amp;'x</name><host>ha</host><bse>/a</bse></environment>";
        String logicalIds = "<logicalid><name>lid://a</name><environment>A&amp;'x</environment></logicalid>";
        s_app = new WebApp(WebApp.shippedConfig().replace("<environments>", "<environments>" + environments)
                .replace("<logicalids>", "<logicalids>" + logicalIds));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_app.stop();
    }

    @Test
    public void environmentListSortedWithLinksAndLogicalIds() throws Exception
    {
        WebApp.Response list = s_app.get("/servlet/list");
        assertEquals(200, list.status);
        String body = list.body;
        int a = body.indexOf("A&amp;&#x27;x</a>");
        int b = body.indexOf(">b</a>");
        int dev = body.indexOf(">dev</a>");
        // indexOf returns -1 when an entry is missing, so a > 0 also checks that A is present, and
        // the chained comparisons prove the order A, b, dev.
        assertTrue(body, a > 0 && a < b && b < dev);
        assertTrue(body.contains("<td>lid://a</td>"));
        assertTrue(body.contains("<td>lid://infor.ln.dev</td>"));
        assertTrue(body.contains("<a href='login?startupArgument=dev'>dev</a>"));
        assertTrue(body.contains("<a href='standalone?startupArgument=dev'>Standalone</a>"));
        assertTrue(body.contains("<a href='login?settings=true&startupSession=uigwt0102m000&startupArgument=dev'>User settings</a>"));
        assertTrue(body.contains("<title>Environments</title>"));
    }

    @Test
    public void cloudHidesEnvironmentListAndSettingsSessions() throws Exception
    {
        // With cloudEnabled set, the list page, the environments page and the settings session
        // start all answer 404.
        WebApp cloud = new WebApp(WebApp.shippedConfig().replace("<general>", "<general><cloudEnabled>true</cloudEnabled>"));
        try
        {
            assertEquals(404, cloud.get("/servlet/list").status);
            assertEquals(404, cloud.get("/servlet/environments").status);
            assertEquals(404, cloud.get("/servlet/login?startupSession=uigwt0105m000").status);
        }
        finally
        {
            cloud.stop();
        }
    }

    @Test
    public void eventLogAfterLoggingIsSwitchedOn() throws Exception
    {
        String page = s_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret").body;
        Matcher matcher = Pattern.compile("\"applicationId\" : \"(\\d+)\"").matcher(page);
        assertTrue(matcher.find());
        String id = matcher.group(1);
        GwtRpcClient rpc = new GwtRpcClient(s_app, "gwtui");
        rpc.call("backend", IBackendService.class, "connect", s_app.cookie, id, new ClientInfo());
        // Before enableLogging, the download for a connected application is empty.
        assertEquals("", s_app.get("/servlet/log?applicationId=" + id + "&download").body);

        rpc.call("backend", IBackendService.class, "enableLogging", s_app.cookie, id);
        // A second connect after enableLogging writes the user info line, which the download then
        // shows with level, timestamp and class in a log.txt attachment.
        rpc.call("backend", IBackendService.class, "connect", s_app.cookie, id, new ClientInfo());
        WebApp.Response log = s_app.get("/servlet/log?applicationId=" + id + "&download");
        assertEquals("attachment; filename=log.txt", log.connection.getHeaderField("Content-Disposition"));
        assertTrue(log.body, log.body.matches("(?s)INFO  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} "
                + "com\\.branerix\\.gwtui\\.server\\.erp\\.ERPApplicationState .*initUIConnection\\(\\): user info of john received.*"));
        assertTrue(s_app.get("/servlet/log?applicationId=" + id).body.contains("logviewer"));
        // For an unknown application id the log download is empty, while the message viewer
        // answers 500.
        assertEquals("", s_app.get("/servlet/log?applicationId=999&download").body);

        assertTrue(s_app.get("/servlet/messageviewer?applicationId=" + id).body.contains("MessageViewer"));
        assertEquals(500, s_app.get("/servlet/messageviewer?applicationId=999").status);
    }

    @Test
    public void viewersGetTheLogAndMessagesOfTheirApplicationOnly() throws Exception
    {
        String john = s_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret").body;
        AppClient client = new AppClient(s_app, john);
        client.rpc("enableLogging");
        client.rpc("connect", new ClientInfo());
        // The stub.error command on session s1 leads to a failure message that names john.
        client.command("s1", "stub.error");
        assertEquals("Report of john failed", client.lastMessage());
        GwtRpcClient viewer = new GwtRpcClient(s_app, "logviewer");
        String johnCookie = s_app.cookie;
        // John's log page is opened first; marie then logs in on a cleared cookie, and john's
        // cookie is restored so that the download returns john's log.
        s_app.get("/servlet/log?applicationId=" + client.applicationId);

        s_app.cookie = null;
        new AppClient(s_app, s_app.request("GET", "/servlet/login?startupArgument=dev", "marie:geheim").body).rpc("connect", new ClientInfo());
        s_app.cookie = johnCookie;
        String log = s_app.get("/servlet/log?applicationId=" + client.applicationId + "&download").body;
        // None of marie's login lines, which the thread served after john's log page.
        assertTrue(log, log.contains("user info of john") && !log.contains("LoginServlet"));

        int size = (Integer) viewer.call("backend", IBackendService.class, "getLogSize", johnCookie, client.applicationId);
        // getLogEntries takes a start and a count: 1,1 returns only the second entry, and 0,-1
        // returns all entries, as many as getLogSize reports.
        LogEntry[] page = (LogEntry[]) viewer.call("backend", IBackendService.class, "getLogEntries", johnCookie, client.applicationId, 1, 1);
        LogEntry[] all = (LogEntry[]) viewer.call("backend", IBackendService.class, "getLogEntries", johnCookie, client.applicationId, 0, -1);
        assertEquals(size, all.length);
        assertTrue(size > 1);
        assertEquals(all[1].getMessage(), page[0].getMessage());
        assertEquals(1, page.length);
        // clearLog empties the log, so the size drops to 0.
        viewer.call("backend", IBackendService.class, "clearLog", johnCookie, client.applicationId);
        assertEquals(0, viewer.call("backend", IBackendService.class, "getLogSize", johnCookie, client.applicationId));
    }

    @Test
    public void webPartsInTheRequestedLanguage() throws Exception
    {
        // The language parameter chooses the formats: de-DE gives dd.MM.yy and a comma as decimal
        // separator, en-US a point.
        String navigation = s_app.get("/servlet/navigation?inforCurrentLanguage=de-DE").body;
        assertTrue(navigation, navigation.contains("\"dateFormat\" : \"dd.MM.yy\""));
        assertTrue(navigation, navigation.contains("\"decimalSeparator\" : \",\""));
        assertTrue(s_app.get("/servlet/odm?inforCurrentLanguage=en-US").body.contains("\"decimalSeparator\" : \".\""));
    }

    @Test
    public void logicalIdStartHandsOutAnApplicationId() throws Exception
    {
        // Without credentials, the logical id start page hands out a numeric application id, a key
        // built from the escaped logical id, and a body whose onload calls doReLoad, which is
        // defined in the init-client script.
        String page = s_app.get("/servlet/fslogin?LogicalId=lid://infor.ln.dev").body;
        assertTrue(page, page.matches("(?s).*var startupParams = \\{\"applicationId\" : \"\\d+\",\"applicationKey\" : "
                + "\"applicationId\\\\x3Alid\\\\x3A\\\\x2F\\\\x2Finfor\\.ln\\.dev\"\\};.*<body onload='doReLoad\\(\\)'>.*"));
        assertTrue(s_app.get("/scripts/infor-init-client.js").body.contains("function doReLoad()"));
    }
}
