/*
 * Starts the web application from src/main/webapp in an embedded Tomcat and gives tests HTTP
 * helpers to drive it. Each instance gets its own temporary base directory, whose config directory
 * reaches the application as the ConfigPath context parameter. The constructor copies the web
 * content, writes the GWT RPC policy and starts the server, so requests can be sent as soon as it
 * returns. request keeps the name=value part of the last Set-Cookie header in cookie and sends it
 * on later calls; digestGet and upload send it too, and messages passes it to the RPC call, so one
 * login gives one session. The ErpServer is created once and shared through a synchronized
 * accessor.
 */
package com.branerix.gwtui.server;

import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.rpc.IBackendService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;

import standin.erp.ErpServer;

/**
 * The web application in an embedded Tomcat 7, as the host deploys it: context path /webui, the
 * web.xml of the project, and the context parameter ConfigPath naming a config directory of the
 * test.
 */
public class WebApp
{
    /**
     * Tests read the files the application writes here, e.g. webuiProperties.xml after a save.
     */
    public final File configDir;
    /** The session cookie the web application set last. */
    public String cookie;
    /**
     * Static, so every WebApp in the same JVM talks to the same server and its port stays valid
     * across WebApp restarts.
     */
    private static ErpServer s_erp;
    private final Tomcat m_tomcat = new Tomcat();
    private final Context m_context;

    public WebApp(String a_webuiProperties) throws Exception
    {
        // A new temporary directory per instance, so successive applications share neither config
        // files nor Tomcat work files.
        File base = Files.createTempDirectory("webui").toFile();
        configDir = new File(base, "config");
        configDir.mkdirs();
        // With null the config directory is left empty.
        if (a_webuiProperties != null)
        {
            Files.write(new File(configDir, "webuiProperties.xml").toPath(), a_webuiProperties.getBytes(StandardCharsets.UTF_8));
        }
        m_tomcat.setBaseDir(base.getPath());
        // Port 0 lets the operating system pick a free port; url reads the real port from the
        // connector after start.
        m_tomcat.setPort(0);
        File webapp = new File(base, "webapp");
        // The content is copied so that the policy file written next lands in the temporary copy,
        // not in the project tree.
        copy(new File("src/main/webapp").toPath(), webapp.toPath());
        GwtRpcClient.writePolicy(webapp);
        m_context = m_tomcat.addWebapp("/webui", webapp.getAbsolutePath());
        // Added before start, because the context reads its parameters when it starts.
        m_context.addParameter("ConfigPath", configDir.getPath());
        ((StandardJarScanner) m_context.getJarScanner()).setScanClassPath(false);
        m_tomcat.start();
    }

    /**
     * Files.walk lists a directory before its contents, so each directory is created before the
     * files inside it are copied.
     */
    private static void copy(final Path a_from, final Path a_to) throws IOException
    {
        try (Stream<Path> paths = Files.walk(a_from))
        {
            for (Object path : paths.toArray())
            {
                // Resolving the relative path as a string avoids mixing Path objects of different
                // file system providers.
                Path target = a_to.resolve(a_from.relativize((Path) path).toString());
                if (Files.isDirectory((Path) path))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.copy((Path) path, target);
                }
            }
        }
    }

    /** The ERP server stand-in of the tests, with the users file of stubs/. */
    public static synchronized ErpServer erp() throws Exception
    {
        // Synchronized, so concurrent first calls still create only one server.
        if (s_erp == null)
        {
            s_erp = new ErpServer(0, new File("stubs/erp/users.xml"));
        }
        return s_erp;
    }

    /** The shipped config with its one environment and logical id, on the ERP stand-in. */
    public static String shippedConfig() throws Exception
    {
        // Points the shipped config at the running ErpServer; the replace matches the exact text,
        // so a port element written differently keeps its original port.
        return new String(Files.readAllBytes(new File("config/webuiProperties.xml").toPath()), StandardCharsets.UTF_8)
                .replace("<port>17150</port>", "<port>" + erp().getPort() + "</port>");
    }

    /**
     * A request; the session cookie of an earlier answer is sent with it.
     * @param a_user "user:password" for HTTP Basic authentication, or null
     */
    public Response request(String a_method, String a_path, String a_user) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(a_path)).openConnection();
        connection.setRequestMethod(a_method);
        // Redirects are not followed, so tests see 3xx statuses themselves.
        connection.setInstanceFollowRedirects(false);
        if (a_user != null)
        {
            // For example "john:secret" is sent as "Basic am9objpzZWNyZXQ=".
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(a_user.getBytes(StandardCharsets.UTF_8)));
        }
        if (cookie != null)
        {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Building the Response reads the status and body, which sends the request; the headers
        // are read only after that.
        Response response = new Response(connection);
        // getHeaderField returns the last value when several Set-Cookie headers are present.
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null)
        {
            // Keeps the text before the first ';', e.g. "JSESSIONID=ABC; Path=/webui; HttpOnly"
            // becomes "JSESSIONID=ABC".
            cookie = setCookie.substring(0, setCookie.indexOf(';'));
        }
        return response;
    }

    public String url(String a_path)
    {
        return "http://localhost:" + m_tomcat.getConnector().getLocalPort() + "/webui" + a_path;
    }

    /** The messages of an application of the session of the cookie, as its message viewer asks for them. */
    @SuppressWarnings("unchecked")
    public List<Message> messages(String a_applicationId) throws Exception
    {
        // Calls getMessages through GwtRpcClient for the "MessageViewer" module with the current
        // cookie and application id; the result cast is unchecked.
        return (List<Message>) new GwtRpcClient(this, "MessageViewer").call("backend", IBackendService.class, "getMessages", cookie, a_applicationId);
    }

    /**
     * A GET with HTTP Digest authentication (RFC 2617, qop auth): the challenge is answered once.
     */
    public Response digestGet(String a_path, String a_user, String a_password) throws IOException
    {
        // The unauthenticated first request also stores any session cookie, which the second
        // request sends, so the answer goes to the same session.
        Response challenge = request("GET", a_path, null);
        String header = challenge.connection.getHeaderField("WWW-Authenticate");
        // Anything but a 401 with a challenge is returned unchanged, e.g. a 200 when the session
        // is already authenticated.
        if (challenge.status != 401 || header == null)
        {
            return challenge;
        }
        java.util.Map<String, String> values = new java.util.HashMap<String, String>();
        // Collects every name="value" pair of the challenge; parameters whose values are not
        // quoted are not captured.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (matcher.find())
        {
            values.put(matcher.group(1), matcher.group(2));
        }
        // The digest uri is the path and query, e.g. "/webui/servlet/admin", and has to match the
        // request line.
        String uri = new URL(url(a_path)).getFile();
        // HA1 = MD5(user:realm:password), HA2 = MD5(GET:uri), response =
        // MD5(HA1:nonce:nc:cnonce:auth:HA2), with the nonce count fixed at 00000001 and the client
        // nonce fixed at abcdef, so each call answers the challenge once.
        String ha1 = DigestUtils.md5Hex(a_user + ":" + values.get("realm") + ":" + a_password);
        String ha2 = DigestUtils.md5Hex("GET:" + uri);
        String response = DigestUtils.md5Hex(ha1 + ":" + values.get("nonce") + ":00000001:abcdef:auth:" + ha2);
        HttpURLConnection connection = (HttpURLConnection) new URL(url(a_path)).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Authorization", "Digest username=\"" + a_user + "\", realm=\"" + values.get("realm")
                + "\", nonce=\"" + values.get("nonce") + "\", uri=\"" + uri + "\", qop=auth, nc=00000001, cnonce=\"abcdef\", response=\""
                + response + "\", opaque=\"" + values.get("opaque") + "\"");
        return new Response(connection);
    }

    /** Uploads a text file to /servlet/upload for an upload handle of an application, as the browser client does. */
    public String upload(String a_applicationId, String a_handle, String a_fileName, String a_content) throws IOException
    {
        // The application id and handle go into the query unencoded, so they have to be URL-safe.
        HttpURLConnection connection = (HttpURLConnection) new URL(url("/servlet/upload?applicationId=" + a_applicationId + "&file=" + a_handle)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", cookie);
        // The boundary XyZ must not occur in the uploaded content.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = connection.getOutputStream())
        {
            // One part named "file" with type text/plain, followed by the closing boundary
            // "--XyZ--".
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + a_fileName
                    + "\"\r\nContent-Type: text/plain\r\n\r\n" + a_content + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Only the body is returned, e.g. the JSON that tests check for "\"success\":true".
        return new Response(connection).body;
    }

    /** Status and body of a GET. */
    public Response get(String a_path) throws IOException
    {
        return request("GET", a_path, null);
    }

    public void stop() throws Exception
    {
        // destroy after stop releases the connector port and the context; the shared ErpServer
        // keeps running.
        m_tomcat.stop();
        m_tomcat.destroy();
    }

    /**
     * Reads everything in the constructor, so status and body are fixed once the object exists.
     */
    public static class Response
    {
        public final int status;
        public final String body;
        public final HttpURLConnection connection;

        public Response(HttpURLConnection a_connection) throws IOException
        {
            connection = a_connection;
            status = a_connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for statuses of 400 and above, so those
            // read getErrorStream, which is null when there is no body.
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
            // Decoded as UTF-8 whatever charset the response declares; an absent body gives "".
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
