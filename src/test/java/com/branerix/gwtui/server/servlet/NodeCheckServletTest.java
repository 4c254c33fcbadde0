/*
 * Checks the nodecheck servlet: it answers 200 with body OK for the shipped config, and 500 with
 * body ERROR when either the logicalids section or the environments section has been removed.
 */
package com.branerix.gwtui.server.servlet;

import static org.junit.Assert.assertEquals;

import com.branerix.gwtui.server.WebApp;

import org.junit.Test;

public class NodeCheckServletTest
{
    @Test
    public void healthyWithTheShippedConfig() throws Exception
    {
        WebApp app = new WebApp(WebApp.shippedConfig());
        try
        {
            WebApp.Response response = app.get("/servlet/nodecheck");
            assertEquals(200, response.status);
            assertEquals("OK", response.body);
        }
        finally
        {
            app.stop();
        }
    }

    @Test
    public void errorWithoutLogicalIdOrEnvironment() throws Exception
    {
        // The (?s) flag lets .* run across line breaks, and the greedy match removes everything
        // from the first opening tag to the last closing tag.
        String noLogicalId = WebApp.shippedConfig().replaceAll("(?s)<logicalids>.*</logicalids>", "");
        String noEnvironment = WebApp.shippedConfig().replaceAll("(?s)<environments>.*</environments>", "");
        for (String config : new String[] {noLogicalId, noEnvironment})
        {
            // Each broken config gets its own WebApp, which is stopped even when an assertion
            // fails.
            WebApp app = new WebApp(config);
            try
            {
                WebApp.Response response = app.get("/servlet/nodecheck");
                assertEquals(500, response.status);
                assertEquals("ERROR", response.body);
            }
            finally
            {
                app.stop();
            }
        }
    }
}
