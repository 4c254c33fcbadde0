/*
 * Tests browser-style login against one WebApp with the shipped config, shared by all tests. The
 * main test runs a Basic auth challenge, opens a first and a second window of one application,
 * makes GWT RPC connect and ping calls, and checks that the session ends after every window is
 * closed or after logout. It then repeats the login for a second user through the standalone
 * servlet. The other tests cover request parameter validation, an unknown logical id, and an ERP
 * server that cannot be reached.
 */
package com.branerix.gwtui.server.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.GwtRpcClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.UserInfo;
import com.branerix.gwtui.shared.rpc.IBackendService;
import com.branerix.gwtui.shared.rpc.IPingService;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ERP login, second window, connect, ping, close and logout, as a browser and its client do them.
 */
public class ErpLoginTest
{
    /**
     * Its cookie field carries the session from request to request; a test that switches user
     * clears it first.
     */
    private static WebApp s_app;

    @BeforeClass
    public static void start() throws Exception
    {
        s_app = new WebApp(WebApp.shippedConfig());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_app.stop();
    }

    /**
     * Reads the first "name" : "value" pair for the given name from the start page; a value
     * containing a quote would not match, and a missing name fails the test and prints the page.
     */
    private static String param(String a_page, String a_name)
    {
        Matcher matcher = Pattern.compile("\"" + a_name + "\" : \"([^\"]*)\"").matcher(a_page);
        assertTrue(a_page, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void loginConnectPingCloseAndLogout() throws Exception
    {
        // Without credentials the servlet answers 401 with a Basic realm named after the startup
        // argument; a wrong password also gets 401.
        WebApp.Response challenge = s_app.request("GET", "/servlet/login?startupArgument=dev", null);
        assertEquals(401, challenge.status);
        assertEquals("Basic realm=\"dev\"", challenge.connection.getHeaderField("WWW-Authenticate"));
        assertEquals(401, s_app.request("GET", "/servlet/login?startupArgument=dev", "john:wrong").status);

        WebApp.Response start = s_app.request("GET", "/servlet/login?startupArgument=dev", "john:secret");
        assertEquals(200, start.status);
        assertTrue(start.body.contains("../gwtui/gwtui.nocache.js"));
        assertEquals("1", param(start.body, "windowId"));
        String applicationId = param(start.body, "applicationId");

        // No credentials are sent here: the session cookie from the first login lets the same
        // applicationId open window 2.
        WebApp.Response second = s_app.request("GET", "/servlet/login?startupArgument=dev&applicationId=" + applicationId, null);
        assertEquals(200, second.status);
        assertEquals(applicationId, param(second.body, "applicationId"));
        assertEquals("2", param(second.body, "windowId"));

        GwtRpcClient backend = new GwtRpcClient(s_app, "gwtui");
        // The unknown id 999 comes back as a ServerRPCException object in the result instead of
        // being thrown.
        ConnectResult result = (ConnectResult) backend.call("backend", IBackendService.class, "connect", s_app.cookie, applicationId, new ClientInfo());
        UserInfo userInfo = result.getUserInfo();
        assertEquals("English", userInfo.getLanguageDescription());
        assertEquals("100", userInfo.getCompany().getNumber());
        assertEquals("#336699", userInfo.getCompany().getColor());
        assertEquals("SALES", userInfo.getCurrentRole().getFirst());
        assertTrue(userInfo.isUnicode());
        assertTrue(backend.call("backend", IBackendService.class, "connect", s_app.cookie, "999", new ClientInfo()) instanceof ServerRPCException);

        GwtRpcClient ping = new GwtRpcClient(s_app, "gwtui");
        ping.call("ping", IPingService.class, "ping", s_app.cookie);
        ping.call("ping", IPingService.class, "setIncreasedTimeout", s_app.cookie, true);

        // Closing window 1 leaves window 2 open, so ping still works; closing window 2 as well
        // ends the session.
        s_app.request("POST", "/servlet/login?method=close&applicationId=" + applicationId + "&windowId=1", null);
        ping.call("ping", IPingService.class, "ping", s_app.cookie);
        s_app.request("POST", "/servlet/login?method=close&applicationId=" + applicationId + "&windowId=2", null);
        assertPingFails(ping);

        // Clearing the cookie starts a new session for marie through the standalone servlet, which
        // serves the shell module instead of gwtui.
        s_app.cookie = null;
        WebApp.Response again = s_app.request("GET", "/servlet/standalone?startupArgument=dev", "marie:geheim");
        assertTrue(again.body.contains("../shell/shell.nocache.js"));
        // marie has not logged in before: her empty last login date is skipped, the rest is read
        ConnectResult marie = (ConnectResult) backend.call("backend", IBackendService.class, "connect", s_app.cookie, param(again.body, "applicationId"), new ClientInfo());
        assertEquals(2, marie.getUserInfo().getFirstDayOfWeek());
        ping.call("ping", IPingService.class, "ping", s_app.cookie);
        // Logout ends marie's session, so the ping that follows fails.
        s_app.request("GET", "/servlet/logout", null);
        assertPingFails(ping);
    }

    /**
     * A failed ping shows up as an IOException that mentions status 500; a ping that succeeds
     * fails the test.
     */
    private static void assertPingFails(GwtRpcClient a_ping) throws Exception
    {
        try
        {
            a_ping.call("ping", IPingService.class, "ping", s_app.cookie);
            assertFalse("ping succeeded without a session", true);
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("500"));
        }
    }

    @Test
    public void invalidParametersAndUnknownLogicalId() throws Exception
    {
        // settings=yes does not pass request parameter validation.
        WebApp.Response invalid = s_app.request("GET", "/servlet/login?startupArgument=dev&settings=yes", "john:secret");
        assertTrue(invalid.body.contains("Validation failed for request parameter"));

        WebApp.Response unknown = s_app.request("GET", "/servlet/login?LogicalId=lid://unknown&applicationId=50", "john:secret");
        // The unknown logical id appears in the error page in escaped form.
        assertTrue(unknown.body, unknown.body.contains("The logical id lid&#x3a;&#x2f;&#x2f;unknown is not known."));
    }

    @Test
    public void unreachableErpServerIsAnErrorPageNotAChallenge() throws Exception
    {
        // Each port element is set to 1, so the ERP server cannot be reached; login must answer
        // 400 with a page about host name and port instead of a 401 challenge.
        WebApp app = new WebApp(WebApp.shippedConfig().replaceAll("<port>\\d+</port>", "<port>1</port>"));
        try
        {
            WebApp.Response response = app.request("GET", "/servlet/login?startupArgument=dev", "john:secret");
            assertEquals(400, response.status);
            assertTrue(response.body, response.body.contains("host name and port"));
        }
        finally
        {
            app.stop();
        }
    }
}
