/*
 * Tests the fslogin servlet in two configurations, each with its own WebApp. With SSO_IWA, the
 * user the container authenticates, given with a domain prefix, starts the application, and a
 * second request with the same application id opens window 2. With the shipped BACKEND config,
 * fslogin falls back to the same Basic challenge that the login servlet sends.
 */
package com.branerix.gwtui.server.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.UserInfo;

import org.junit.Test;

/**
 * Windows integrated login: the user that the container authenticated starts the application.
 */
public class WindowsLoginTest
{
    @Test
    public void windowsUserStartsTheApplicationOnce() throws Exception
    {
        // replace changes every BACKEND in the shipped config into SSO_IWA, not only the auth type
        // element.
        WebApp app = new WebApp(WebApp.shippedConfig().replace("BACKEND", "SSO_IWA").replace("<activation>baanlogin", "<activation>baanlogin_ssl"));
        try
        {
            // Without credentials the container answers 401; the domain-qualified user DOMAIN\john
            // is then accepted.
            WebApp.Response challenge = app.request("GET", "/servlet/fslogin?startupArgument=dev", null);
            assertEquals(401, challenge.status);

            WebApp.Response start = app.request("GET", "/servlet/fslogin?startupArgument=dev", "DOMAIN\\john:secret");
            assertEquals(200, start.status);
            assertTrue(start.body.contains("\"windowId\" : \"1\""));
            AppClient client = new AppClient(app, start.body);
            String applicationId = client.applicationId;
            UserInfo userInfo = ((ConnectResult) client.rpc("connect", new ClientInfo())).getUserInfo();
            assertEquals("English", userInfo.getLanguageDescription());
            assertEquals("100", userInfo.getCompany().getNumber());
            WebApp.Response second = app.request("GET", "/servlet/fslogin?startupArgument=dev&applicationId=" + applicationId, "DOMAIN\\john:secret");
            // Checks the exact order of the start parameters: the same application id and key,
            // with window id 2.
            assertTrue(second.body.contains("\"applicationId\" : \"" + applicationId + "\",\"applicationKey\" : \"applicationId\",\"windowId\" : \"2\""));
        }
        finally
        {
            app.stop();
        }
    }

    @Test
    public void backendConfigurationUsesTheBackendLogin() throws Exception
    {
        WebApp app = new WebApp(WebApp.shippedConfig());
        try
        {
            // With the BACKEND config, fslogin sends a Basic challenge whose realm is the startup
            // argument.
            WebApp.Response challenge = app.request("GET", "/servlet/fslogin?startupArgument=dev", null);
            assertEquals("Basic realm=\"dev\"", challenge.connection.getHeaderField("WWW-Authenticate"));
        }
        finally
        {
            app.stop();
        }
    }
}
