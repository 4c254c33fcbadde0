/*
 * Stand-in for the ERP application server, which is not available here. A small HTTP server that
 * speaks the protocol of the stand-in connector (com.branerix.erpln.jca.dllclient.BaanDLLCall):
 * it logs users in against the users file it is given and answers the DLL calls of the web UI.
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

    /** A logged-in user and the settings the connection gave. */
    static class Session
    {
        final Element user;
        final Map<String, String> properties;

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
            String body = read(a_exchange.getRequestBody());
            if (path.equals("/connect"))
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
        if (user == null || !user.getAttribute("password").equals(a_form.get("password")))
        {
            send(a_exchange, 403, "2 Login failed for user " + a_form.get("user"));
            return;
        }
        String id = UUID.randomUUID().toString();
        m_sessions.put(id, new Session(user, a_form));
        send(a_exchange, 200, id);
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
        else
        {
            throw new IllegalArgumentException("Unknown DLL function " + function);
        }
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(xml));
        return xml.toString();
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

    private static String read(InputStream a_in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = a_in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange a_exchange, int a_status, String a_body) throws IOException
    {
        byte[] bytes = a_body.getBytes(StandardCharsets.UTF_8);
        a_exchange.sendResponseHeaders(a_status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = a_exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
