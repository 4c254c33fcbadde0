/*
 * Tests deployment of workbench web archives to an application server. startServer runs a local
 * com.sun HttpServer on a free port that demands Basic credentials manager/secret, records every
 * request into m_requests, and answers with fixed text. Configuration text comes from the shipped
 * config; settings patches in the server port, a WebSphere block and the encrypted manager
 * password. The Tomcat paths run through the WebApp servlets: the admin screen over digest auth,
 * and the deployer servlet over digest GETs and a cookie-carrying PUT. The JBoss and WebSphere
 * paths call ApplicationServer subclasses directly, after serverSide has initialised them with
 * proxy servlet objects.
 */
package com.branerix.gwtui.server.deployer;

import static com.branerix.gwtui.server.AppClient.commandState;
import static com.branerix.gwtui.server.AppClient.session;
import static com.branerix.gwtui.server.AppClient.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.component.shared.VisualState;
import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AppClient;
import com.branerix.gwtui.server.WebApp;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.webserver.WebsphereAdmin;
import com.branerix.gwtui.shared.SessionUpdate;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The workbench deployer screen and servlet with Tomcat's manager, and its JBoss and WebSphere paths.
 */
public class DeployerTest
{
    /**
     * Null in tests that never start the local server, which is why stop checks it.
     */
    private HttpServer m_server;
    /** Requests that the application server stand-in got: path and query, then the body. */
    private final List<String> m_requests = new ArrayList<String>();
    /**
     * Set only by the tests that need the web application; the WebSphere test leaves it null.
     */
    private WebApp m_app;

    @After
    public void stop() throws Exception
    {
        // The admin classes set a JVM-wide authenticator that would answer the other tests' challenges.
        Authenticator.setDefault(null);
        // Stopping the app before the server means nothing still running in the app can reach a
        // stopped endpoint.
        if (m_app != null)
        {
            m_app.stop();
        }
        if (m_server != null)
        {
            m_server.stop(0);
        }
    }

    /** An HTTP server with Basic login manager/secret that records each request and answers with the given text. */
    private int startServer(final String a_path, final String a_answer) throws IOException
    {
        // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
        m_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        HttpContext context = m_server.createContext(a_path, (HttpExchange a_exchange) -> {
            m_requests.add(a_exchange.getRequestURI().toString());
            // ISO-8859-1 maps every byte to exactly one char, so binary archive bodies survive and
            // entry names inside them stay searchable as text.
            m_requests.add(new String(IOUtils.toByteArray(a_exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
            byte[] answer = a_answer.getBytes(StandardCharsets.UTF_8);
            a_exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The exact body length has to be declared before the body is written; the handler
            // answers 200 no matter what the request asked for.
            a_exchange.sendResponseHeaders(200, answer.length);
            a_exchange.getResponseBody().write(answer);
            // Closing the exchange completes the response; without it the client would wait for
            // more data.
            a_exchange.close();
        });
        context.setAuthenticator(new BasicAuthenticator("manager")
        {
            @Override
            public boolean checkCredentials(String a_user, String a_password)
            {
                // A configured password other than "secret" therefore gets a 401, which the screen
                // reports as a failed login.
                return "manager".equals(a_user) && "secret".equals(a_password);
            }
        });
        m_server.start();
        // Returns the port actually bound, which the tests write into the configuration.
        return m_server.getAddress().getPort();
    }

    private static byte[] war() throws IOException
    {
        return war("index.html");
    }

    /**
     * Builds a one-entry zip in memory and uses the entry name verbatim, so a name such as
     * ../../../outside.txt can test path traversal.
     */
    private static byte[] war(String a_entry) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            zip.putNextEntry(new ZipEntry(a_entry));
            zip.write("<html>demo</html>".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String settings(int a_port) throws Exception
    {
        // Each replace takes effect only if the shipped text contains that exact string, so the
        // default port 18480 and the login element must match it character for character.
        return WebApp.shippedConfig().replace("<port>18480</port>", "<port>" + a_port + "</port>")
                .replace("<login>manager</login>", "<login>manager</login><websphere><node>n1</node><cell>c1</cell>"
                        + "<servername>server1</servername></websphere>")
                .replaceAll("<applicationservermanagerpassword>[^<]*", "<applicationservermanagerpassword>"
                        + PasswordEncryption.getEncryptionPassword("secret"));
    }

    @Test
    public void screenChecksSavesAndTestsTheConnection() throws Exception
    {
        // The answer mimics the manager's list format of path:state:sessions:name; the test later
        // expects only webui and manager in the log, not ROOT.
        int port = startServer("/manager/text/", "OK - Listed applications for virtual host localhost\n"
                + "/:running:0:ROOT\n/webui:running:1:webui\n/manager:running:0:manager\n");
        // Inserts an encrypted admin password so that the digest login below can use s3cret.
        m_app = new WebApp(WebApp.shippedConfig().replaceAll("<general>", "<general><adminpassword>"
                + PasswordEncryption.getEncryptionPassword("s3cret") + "</adminpassword>"));
        File serverXml = new File(System.getProperty("catalina.home"), "conf/server.xml");
        serverXml.getParentFile().mkdirs();
        // The screen runs with a server.xml in catalina.home's conf directory, copied from the
        // Tomcat unpacked under target.
        Files.copy(new File("target/tomcat/apache-tomcat-7.0.109/conf/server.xml").toPath(), serverXml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        AppClient admin = new AppClient(m_app, m_app.digestGet("/servlet/admin", "Administrator", "s3cret").body);
        String id = session(admin.start("uigwt0015m000")).getId();

        // A non-numeric port is reported on save, not on change.
        admin.change(id, 1, "port_number", "abc");
        admin.command(id, "file.save");
        assertEquals("Enter a number.", admin.lastMessage());
        admin.change(id, 1, "port_number", Integer.toString(port));
        // a field changed to the value it has leaves the edit before it to be saved
        assertEquals(VisualState.ENABLED, commandState(session(admin.change(id, 1, "server_login_name", "manager")), "file.save"));
        admin.change(id, 1, "application_server_address", "localhost");
        admin.command(id, "file.save");
        assertEquals("The address must start with http://.", admin.lastMessage());

        admin.change(id, 1, "application_server_address", "http://localhost");
        // The wrong password is saved first so that test_connection meets the local server's 401.
        admin.change(id, 1, "new_application_server_password", "wrong");
        admin.change(id, 1, "confirm_application_server_password", "wrong");
        admin.command(id, "file.save");
        admin.button(id, "test_connection");
        assertEquals("The login at the application server failed.", admin.lastMessage());

        admin.change(id, 1, "new_application_server_password", "secret");
        admin.change(id, 1, "confirm_application_server_password", "secret");
        admin.command(id, "file.save");
        String saved = new String(Files.readAllBytes(new File(m_app.configDir, "webuiProperties.xml").toPath()), StandardCharsets.UTF_8);
        // The saved file carries the new port but never the plain-text password.
        assertTrue(saved, saved.contains("<port>" + port + "</port>"));
        assertFalse(saved, saved.contains(">secret<"));
        // test_connection returns its listing in the log field of the session update.
        String log = value(session(admin.button(id, "test_connection")), 1, "log");
        assertEquals("The connection succeeded.", admin.lastMessage());
        // The log lines are joined with the platform line separator, so the expected text is built
        // the same way.
        assertEquals(String.join(System.lineSeparator(), "Applications on the application server:", "webui", "manager"), log);
    }

    @Test
    public void servletPreparesAndDeploysThroughTomcatsManager() throws Exception
    {
        // Every manager call is answered with this text, including the deploy call.
        int port = startServer("/manager/text/", "OK - done\n");
        m_app = new WebApp(settings(port));
        // The deployer servlet needs digest credentials; a wrong password gets 401, and the right
        // one gets a 302 carrying the ping header.
        assertEquals(401, m_app.digestGet("/servlet/deployer?target=demo&command=ping", "deployer", "wrong").status);
        WebApp.Response ping = m_app.digestGet("/servlet/deployer?target=demo&command=ping", "deployer", "deployer");
        assertEquals(302, ping.status);
        assertEquals("WBDEPLOYERSERVLET", ping.connection.getHeaderField("ping"));

        // An archive whose entry climbs out of the target folder is refused with 500, and nothing
        // is written outside workbenches.
        assertEquals(500, put("evil", war("../../../outside.txt")).getResponseCode());
        assertFalse(new File(m_app.configDir, "workbenches/outside.txt").exists());
        // The PUT carries the cookie that the earlier digest login left on m_app.
        HttpURLConnection put = put("demo", war());
        assertEquals(200, put.getResponseCode());
        assertEquals("Transferring Web Application Archive Completed.", put.getHeaderField("WorkbenchDeployer"));
        File web = new File(m_app.configDir, "workbenches/web/demo");
        assertTrue(new File(web, "index.html").isFile());
        // The folder is spelled META_INF here; the context file points at the workbench's own
        // config folder by absolute path.
        File context = new File(web, "META_INF/context.xml");
        String contextXml = new String(Files.readAllBytes(context.toPath()), StandardCharsets.UTF_8);
        assertTrue(contextXml, contextXml.contains("value=\"" + new File(m_app.configDir, "workbenches/demo").getAbsolutePath() + "\""));
        String log4j = new String(Files.readAllBytes(new File(m_app.configDir, "workbenches/demo/log4j.xml").toPath()), StandardCharsets.UTF_8);
        // The prepared log4j.xml logs to a file named after the target, under catalina.base.
        assertTrue(log4j, log4j.contains("value=\"${catalina.base}/logs/demo.txt\""));

        WebApp.Response deploy = m_app.get("/servlet/deployer?target=demo&command=deploy");
        assertEquals(200, deploy.status);
        // The deployer header echoes the manager's response code after its own message.
        assertEquals("Successfully deployed the application. - Response code: 200", deploy.connection.getHeaderField("WorkbenchDeployer"));
        // The deploy request passes config=file: followed by the context path with each slash
        // encoded as %2F, plus path=%2Fdemo and update=true.
        assertEquals("/manager/text/deploy?config=file:" + context.getAbsolutePath().replace("/", "%2F") + "&path=%2Fdemo&update=true",
                m_requests.get(m_requests.size() - 2));
        // No demo.war is left in the web folder after the deploy.
        assertFalse(new File(web, "demo.war").exists());
        // The redeploy command answers 500 here.
        assertEquals(500, m_app.get("/servlet/deployer?target=demo&command=redeploy").status);
    }

    private HttpURLConnection put(String a_target, byte[] a_archive) throws IOException
    {
        // The request is actually sent only when the caller reads the response code or a header.
        HttpURLConnection put = (HttpURLConnection) new URL(m_app.url("/servlet/deployer?target=" + a_target)).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Cookie", m_app.cookie);
        try (OutputStream out = put.getOutputStream())
        {
            out.write(a_archive);
        }
        return put;
    }

    /** The server's side of the deployer as its servlet starts it, with a request whose body is the archive. */
    private static ApplicationServer serverSide(ApplicationServer a_server, File a_configDir) throws Exception
    {
        // serverSide builds a ConfigManager on the given directory and hands it to the server
        // through two reflection proxies.
        ConfigManager config = new ConfigManager(null, a_configDir);
        // Every method of this ServletContext proxy returns the ConfigManager, whatever its name
        // or arguments.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(DeployerTest.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (a_proxy, a_method, a_args) -> config);
        // Every method of the ServletConfig proxy returns the context proxy, so getServletContext
        // yields it; a method expecting any other return type would fail with ClassCastException.
        a_server.init((ServletConfig) Proxy.newProxyInstance(DeployerTest.class.getClassLoader(),
                new Class<?>[] {ServletConfig.class}, (a_proxy, a_method, a_args) -> context));
        return a_server;
    }

    private static HttpServletRequest upload(byte[] a_body)
    {
        // One ByteArrayInputStream backs the whole request, so the body can be read only once.
        final InputStream in = new ByteArrayInputStream(a_body);
        // Every method of the proxy returns a new ServletInputStream over that same stream; a
        // second call continues from where the first stopped.
        return (HttpServletRequest) Proxy.newProxyInstance(DeployerTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (a_proxy, a_method, a_args) -> new ServletInputStream()
                {
                    @Override
                    public int read() throws IOException
                    {
                        return in.read();
                    }
                });
    }

    private static File configDir(String a_properties) throws IOException
    {
        // The temporary directory holds only webuiProperties.xml, and the test does not remove it.
        File dir = Files.createTempDirectory("deployer").toFile();
        Files.write(new File(dir, "webuiProperties.xml").toPath(), a_properties.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void jbossGetsThePreparedArchive() throws Exception
    {
        // HttpServer matches contexts by path prefix, so /management also receives the
        // /management-upload request.
        int port = startServer("/management", "{\"outcome\":\"success\"}");
        File home = Files.createTempDirectory("jboss").toFile();
        // The JBoss home is a new empty temporary folder, and the system property stays set after
        // the test.
        System.setProperty("jboss.home.dir", home.getPath());
        // Removing the host element leaves the configured address empty.
        String noAddress = settings(port).replace("<host>http://localhost</host>", "");
        ApplicationServer jboss = serverSide(new JBossApplicationServer(), configDir(noAddress));

        assertEquals(200, jboss.prepareArchive("demo", upload(war())).getResponseCode());
        ResponseMessage deployed = jboss.executeCommand("demo", Command.DEPLOY, null, null);
        assertEquals(deployed.getResponseMessage(), 200, deployed.getResponseCode());
        // The upload is the first recorded request, and its body is entry 1.
        assertEquals("/management-upload", m_requests.get(0));
        String body = m_requests.get(1);
        // The recorded body carries the add-deployment operation for demo.war together with the
        // archive's entries.
        assertTrue(body, body.contains("{\"operation\":\"add\",\"address\":[{\"deployment\":\"demo.war\"}]"));
        assertTrue(body, body.contains("configuration.properties") && body.contains("index.html"));
        // The temporary war folder under the JBoss home is gone after the deploy.
        assertFalse(new File(home, "temporaryWarFiles").exists());

        // the screen on this JBoss shows the address that JBossAdmin fills in, and tests the connection there
        m_app = new WebApp(noAddress);
        // setProperty returns the previous value, which the finally block puts back.
        String catalinaHome = System.setProperty("catalina.home", home.getPath());
        try
        {
            // This configuration sets no admin password, so the screen is reached with webui.
            AppClient admin = new AppClient(m_app, m_app.digestGet("/servlet/admin", "Administrator", "webui").body);
            SessionUpdate screen = session(admin.start("uigwt0015m000"));
            assertEquals("http://localhost", value(screen, 1, "application_server_address"));
            admin.button(screen.getId(), "test_connection");
            assertEquals("The connection succeeded.", admin.lastMessage());
            // The connection test is the second-to-last recorded request, a query for the
            // server-state attribute.
            assertEquals("/management?operation=attribute&name=server-state", m_requests.get(m_requests.size() - 2));
        }
        finally
        {
            System.setProperty("catalina.home", catalinaHome);
        }
    }

    @Test
    public void websphereInstallsAndStartsTheApplication() throws Exception
    {
        // This test starts no local HTTP server; the port in the settings is 8880.
        File configDir = configDir(settings(8880));
        // The keystore manager is initialised on this directory before the server object is
        // created.
        KeystoreManager.getInstance().init(configDir);
        ApplicationServer websphere = serverSide(new WebSphereApplicationServer(), configDir);

        assertEquals(200, websphere.prepareArchive("wsdemo", upload(war())).getResponseCode());
        // another client's archive, prepared meanwhile, stays for its own deploy
        assertEquals(200, websphere.prepareArchive("wsother", upload(war())).getResponseCode());
        ResponseMessage deployed = websphere.executeCommand("wsdemo", Command.DEPLOY, null, null);
        assertEquals("Application: wsdemo is deployed and succesfully started", deployed.getResponseMessage());
        assertEquals(200, deployed.getResponseCode());
        // cleanup reports true, and the archive prepared for the other target is still deployable
        // afterwards.
        assertTrue(websphere.cleanup());
        assertEquals(200, websphere.executeCommand("wsother", Command.DEPLOY, null, null).getResponseCode());

        WebsphereAdmin admin = WebsphereAdmin.getInstance(new ConfigManager(null, configDir));
        // A separate admin connection confirms that the application is installed before it is
        // started again.
        admin.connect();
        assertTrue(admin.getApplications().contains("wsdemo"));
        assertEquals("Succesfully started the application: wsdemo",
                websphere.executeCommand("wsdemo", Command.START, null, null).getResponseMessage());
    }
}
