package com.branerix.gwtui.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The web application in an embedded Tomcat 7, as the host deploys it: context path /webui, the
 * web.xml of the project, and the context parameter ConfigPath naming a config directory of the
 * test.
 */
public class WebApp
{
    public final File configDir;
    private final Tomcat m_tomcat = new Tomcat();

    public WebApp(String a_webuiProperties) throws Exception
    {
        File base = Files.createTempDirectory("webui").toFile();
        configDir = new File(base, "config");
        configDir.mkdirs();
        if (a_webuiProperties != null)
        {
            Files.write(new File(configDir, "webuiProperties.xml").toPath(), a_webuiProperties.getBytes(StandardCharsets.UTF_8));
        }
        m_tomcat.setBaseDir(base.getPath());
        m_tomcat.setPort(0);
        Context context = m_tomcat.addWebapp("/webui", new File("001_branerix/src/main/webapp").getAbsolutePath());
        context.addParameter("ConfigPath", configDir.getPath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        m_tomcat.start();
    }

    /** The shipped config with its one environment and logical id. */
    public static String shippedConfig() throws IOException
    {
        return new String(Files.readAllBytes(new File("config/webuiProperties.xml").toPath()), StandardCharsets.UTF_8);
    }

    public String url(String a_path)
    {
        return "http://localhost:" + m_tomcat.getConnector().getLocalPort() + "/webui" + a_path;
    }

    /** Status and body of a GET. */
    public Response get(String a_path) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(a_path)).openConnection();
        return new Response(connection);
    }

    public void stop() throws Exception
    {
        m_tomcat.stop();
        m_tomcat.destroy();
    }

    public static class Response
    {
        public final int status;
        public final String body;
        public final HttpURLConnection connection;

        Response(HttpURLConnection a_connection) throws IOException
        {
            connection = a_connection;
            status = a_connection.getResponseCode();
            InputStream in = status < 400 ? a_connection.getInputStream() : a_connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
