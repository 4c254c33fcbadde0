/*
 * Stand-in for the ERP application server, which is not available here. A small HTTP server that
 * speaks the protocol of the stand-in connector (com.branerix.erpln.jca.dllclient.BaanDLLCall):
 * it logs users in against the users file it is given (by password, by the SAML response of a
 * single sign-on whose subject is the user, or, over the activation baanlogin_ssl, whose server
 * trusts the web server, a known user without a password), answers the DLL calls of the web UI and
 * keeps the files that are uploaded to it. callbusinesslogic answers the session that the call
 * names with the CALLINFO it received as field "callinfo" of tuple 0; the commands stub.error,
 * stub.upload and stub.download make it answer an error that doesn't interrupt the user, ask for an
 * upload to /upload/<file>, or send the file /download/report.txt.
 *   java standin.erp.ErpServer <port> <users file>
 */
package standin.erp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ErpServer
{
    private final HttpServer m_server;
    private final Document m_users;
    private final Map<String, Session> m_sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, byte[]> m_files = new ConcurrentHashMap<String, byte[]>();
    private final List<Map<String, String>> m_logins = new CopyOnWriteArrayList<Map<String, String>>();

    /** A logged-in user and the settings the connection gave. */
    public static class Session
    {
        public final Element user;
        public final Map<String, String> properties;

        Session(Element a_user, Map<String, String> a_properties)
        {
            user = a_user;
            properties = a_properties;
        }
    }

    public ErpServer(int a_port, File a_usersFile) throws Exception
    {
        m_users = newBuilder().parse(a_usersFile);
        m_server = HttpServer.create(new InetSocketAddress("localhost", a_port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public static void main(String[] a_args) throws Exception
    {
        ErpServer server = new ErpServer(Integer.parseInt(a_args[0]), new File(a_args[1]));
        System.out.println("ERP server stand-in listening on port " + server.getPort());
    }

    public int getPort()
    {
        return m_server.getAddress().getPort();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    /** The sessions that are logged in now, for a check of what a connection sent. */
    public Map<String, Session> getSessions()
    {
        return m_sessions;
    }

    /** The settings of each accepted login, in order. */
    public List<Map<String, String>> getLogins()
    {
        return m_logins;
    }

    /** The files uploaded to the server, by path. */
    public Map<String, byte[]> getFiles()
    {
        return m_files;
    }

    static DocumentBuilder newBuilder() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    private void handle(HttpExchange a_exchange) throws IOException
    {
        try
        {
            String path = a_exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(a_exchange.getRequestURI().getRawQuery());
            byte[] content = read(a_exchange.getRequestBody());
            String body = new String(content, StandardCharsets.UTF_8);
            Session fileSession = m_sessions.get(String.valueOf(query.get("session")));
            if (path.equals("/putfile") && fileSession != null)
            {
                m_files.put(query.get("path"), content);
                send(a_exchange, 200, new byte[0]);
            }
            else if (path.equals("/getfile") && fileSession != null && m_files.containsKey(query.get("path")))
            {
                send(a_exchange, 200, m_files.get(query.get("path")));
            }
            else if (path.equals("/connect"))
            {
                connect(a_exchange, parseForm(body));
            }
            else if (path.equals("/call"))
            {
                Session session = m_sessions.get(String.valueOf(query.get("session")));
                if (session == null)
                {
                    send(a_exchange, 410, "5 Session not known to the server");
                }
                else
                {
                    send(a_exchange, 200, call(session, newBuilder().parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))));
                }
            }
            else if (path.equals("/close"))
            {
                m_sessions.remove(String.valueOf(query.get("session")));
                send(a_exchange, 200, "");
            }
            else
            {
                send(a_exchange, 404, "Not found");
            }
        }
        catch (Exception e)
        {
            send(a_exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private void connect(HttpExchange a_exchange, Map<String, String> a_form) throws IOException
    {
        Element user = findUser(a_form.get("user"));
        String password = a_form.get("password");
        if (user == null || !(user.getAttribute("password").equals(password) || isSignOnOf(password, a_form.get("user"))
                || (password == null || password.isEmpty()) && "baanlogin_ssl".equals(a_form.get("activation"))))
        {
            send(a_exchange, 403, "2 Login failed for user " + a_form.get("user"));
            return;
        }
        String id = UUID.randomUUID().toString();
        m_sessions.put(id, new Session(user, a_form));
        m_logins.add(a_form);
        System.out.println("login of " + a_form.get("user") + " with activation " + a_form.get("activation"));
        send(a_exchange, 200, id);
    }

    /** Whether the password is the SAML response of a single sign-on whose subject is the user. */
    private static boolean isSignOnOf(String a_password, String a_user)
    {
        try
        {
            Document response = newBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(a_password)));
            NodeList elements = response.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++)
            {
                if (elements.item(i).getNodeName().endsWith("NameID"))
                {
                    return elements.item(i).getTextContent().equals(a_user);
                }
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private Element findUser(String a_name)
    {
        NodeList users = m_users.getDocumentElement().getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++)
        {
            Element user = (Element) users.item(i);
            if (user.getAttribute("name").equals(a_name))
            {
                return user;
            }
        }
        return null;
    }

    /**
     * @return the answer to a DLL call: its out parameters
     */
    private String call(Session a_session, Document a_request) throws Exception
    {
        Element call = a_request.getDocumentElement();
        String function = call.getAttribute("dll") + "." + call.getAttribute("function");
        Document answer = newBuilder().newDocument();
        Element result = answer.createElement("result");
        answer.appendChild(result);
        if (function.equals("ottstptcintdll.getUserInfo"))
        {
            Element value = answer.createElement("result");
            Node info = a_session.user.getElementsByTagName("userinfo").item(0);
            value.appendChild(answer.importNode(info, true));
            addParam(result, "result", value);
        }
        else if (function.equals("ottstptcintdll.callbusinesslogic"))
        {
            Element callInfo = (Element) call.getElementsByTagName("CALLINFO").item(0);
            addParam(result, "callResult", callBusinessLogic(answer, callInfo, a_session));
        }
        else
        {
            throw new IllegalArgumentException("Unknown DLL function " + function);
        }
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(xml));
        return xml.toString();
    }

    /**
     * @return the updates for the session of the call
     */
    private Element callBusinessLogic(Document a_answer, Element a_callInfo, Session a_session) throws Exception
    {
        Element updates = a_answer.createElement("UPDATES");
        Element session = a_answer.createElement("SESSION");
        session.setAttribute("ID", a_callInfo.getAttribute("SESSIONID"));
        updates.appendChild(session);
        Element tuple = a_answer.createElement("TUPLE");
        tuple.setAttribute("NUMBER", "0");
        Element field = a_answer.createElement("FIELD");
        field.setAttribute("NAME", "callinfo");
        StringWriter xml = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(a_callInfo), new StreamResult(xml));
        field.setTextContent(xml.toString());
        tuple.appendChild(field);
        session.appendChild(tuple);

        NodeList commands = a_callInfo.getElementsByTagName("COMMAND");
        String command = commands.getLength() == 0 ? "" : ((Element) commands.item(0)).getAttribute("ID");
        if (command.equals("stub.error"))
        {
            Element error = a_answer.createElement("NONINTERRUPTINGERROR");
            error.setTextContent("Report of " + a_session.user.getAttribute("name") + " failed");
            updates.appendChild(error);
        }
        else if (command.equals("stub.upload"))
        {
            Element upload = a_answer.createElement("UPLOAD");
            upload.setAttribute("REMOTEFILE", "/upload");
            upload.setAttribute("MULTIPLE", "TRUE");
            session.appendChild(upload);
        }
        else if (command.equals("stub.download"))
        {
            m_files.put("/download/report.txt", ("Report of " + a_session.user.getAttribute("name") + "\n").getBytes(StandardCharsets.UTF_8));
            Element download = a_answer.createElement("DOWNLOAD");
            download.setAttribute("REMOTEFILE", "/download/report.txt");
            session.appendChild(download);
        }
        return updates;
    }

    private static void addParam(Element a_result, String a_name, Element a_value)
    {
        Element param = a_result.getOwnerDocument().createElement("param");
        param.setAttribute("name", a_name);
        param.appendChild(a_value);
        a_result.appendChild(param);
    }

    private static Map<String, String> parseForm(String a_form) throws IOException
    {
        Map<String, String> values = new HashMap<String, String>();
        if (a_form != null && !a_form.isEmpty())
        {
            for (String pair : a_form.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static byte[] read(InputStream a_in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = a_in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange a_exchange, int a_status, String a_body) throws IOException
    {
        send(a_exchange, a_status, a_body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange a_exchange, int a_status, byte[] bytes) throws IOException
    {
        a_exchange.sendResponseHeaders(a_status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = a_exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
