/*
 * Stand-in for the ERP connector library (com.branerix.erpln), which is not available here. A
 * connection to the ERP server that the connection spec names by host and port, over HTTP:
 * POST /connect (user and settings as form fields) answers a session id, or the reason of the
 * failure with status 403; POST /call?session=ID sends one DLL call as XML and answers its out
 * parameters; POST /putfile?session=ID&path=P stores a file on the server, POST
 * /getfile?session=ID&path=P answers one; POST /close?session=ID ends the session.
 */
package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.protocol.BaanConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.resource.ResourceException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaanDLLCall
{
    private final ConnectionSpecImpl m_spec;
    private String m_session;

    public BaanDLLCall(ConnectionSpecImpl a_spec)
    {
        m_spec = a_spec;
    }

    /**
     * Logs in to the ERP server.
     * @throws ResourceException whose cause is a {@link BaanConnectionException} with the reason
     */
    public synchronized void connect() throws ResourceException
    {
        StringBuilder form = new StringBuilder();
        try
        {
            form.append("user=").append(URLEncoder.encode(String.valueOf(m_spec.getUser()), "UTF-8"));
            for (Map.Entry<String, String> entry : m_spec.getProperties().entrySet())
            {
                if (entry.getValue() != null)
                {
                    form.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            m_session = new String(post("/connect", form.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded"),
                    StandardCharsets.UTF_8).trim();
        }
        catch (BaanConnectionException e)
        {
            throw connectionFailure(e);
        }
        catch (IOException | BaanDLLCallException e)
        {
            throw connectionFailure(new BaanConnectionException(1, "Cannot reach " + m_spec.getBackend() + ":" + m_spec.getPort() + ": " + e.getMessage()));
        }
    }

    /**
     * Runs a DLL function; the values of the out and inout parameters are set from the answer.
     */
    public synchronized void call(String a_dll, String a_function, String a_returnType, Parameter[] a_parameters) throws BaanDLLCallException
    {
        if (m_session == null)
        {
            throw new BaanDLLCallException("Not connected", connectionFailure(new BaanConnectionException(5, "Not connected")));
        }
        try
        {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element call = request.createElement("call");
            request.appendChild(call);
            call.setAttribute("dll", a_dll);
            call.setAttribute("function", a_function);
            call.setAttribute("returnType", a_returnType);
            for (Parameter parameter : a_parameters)
            {
                Element element = request.createElement("param");
                element.setAttribute("name", parameter.getName());
                element.setAttribute("direction", parameter.getDirection());
                element.setAttribute("type", parameter.getType());
                if (parameter.getXMLValue() != null && !"out".equals(parameter.getDirection()))
                {
                    element.appendChild(request.importNode(parameter.getXMLValue(), true));
                }
                call.appendChild(element);
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(xml));
            byte[] answer = post("/call?session=" + URLEncoder.encode(m_session, "UTF-8"),
                    xml.toString().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document result = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(answer));
            NodeList params = result.getDocumentElement().getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++)
            {
                Element param = (Element) params.item(i);
                for (Parameter parameter : a_parameters)
                {
                    if (parameter.getName().equals(param.getAttribute("name")))
                    {
                        parameter.setValue(firstElement(param));
                    }
                }
            }
        }
        catch (BaanConnectionException e)
        {
            if (e.getReason() >= 5)
            {
                m_session = null;
            }
            throw new BaanDLLCallException(e.getMessage(), connectionFailure(e));
        }
        catch (IOException e)
        {
            m_session = null;
            throw new BaanDLLCallException(e.getMessage(), connectionFailure(new BaanConnectionException(5, e.getMessage())));
        }
        catch (BaanDLLCallException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BaanDLLCallException("DLL call " + a_dll + "." + a_function + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Stores a file on the ERP server.
     */
    public synchronized void putFile(String a_remotePath, byte[] a_content) throws BaanDLLCallException
    {
        fileTransfer("/putfile", a_remotePath, a_content);
    }

    /**
     * @return the content of a file on the ERP server
     */
    public synchronized byte[] getFile(String a_remotePath) throws BaanDLLCallException
    {
        return fileTransfer("/getfile", a_remotePath, new byte[0]);
    }

    private byte[] fileTransfer(String a_path, String a_remotePath, byte[] a_content) throws BaanDLLCallException
    {
        try
        {
            return post(a_path + "?session=" + URLEncoder.encode(String.valueOf(m_session), "UTF-8") + "&path="
                    + URLEncoder.encode(a_remotePath, "UTF-8"), a_content, "application/octet-stream");
        }
        catch (IOException | BaanConnectionException e)
        {
            throw new BaanDLLCallException("File transfer " + a_remotePath + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Ends the session on the ERP server.
     */
    public synchronized void close()
    {
        if (m_session != null)
        {
            try
            {
                post("/close?session=" + URLEncoder.encode(m_session, "UTF-8"), new byte[0], "text/plain");
            }
            catch (IOException | BaanConnectionException | BaanDLLCallException e)
            {
                // the server ends the session anyway when it can't be reached
            }
            m_session = null;
        }
    }

    private static Element firstElement(Node a_node)
    {
        for (Node child = a_node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                return (Element) child;
            }
        }
        return null;
    }

    private static ResourceException connectionFailure(BaanConnectionException a_cause)
    {
        ResourceException exception = new ResourceException(a_cause.getMessage());
        exception.initCause(a_cause);
        return exception;
    }

    /**
     * @throws BaanConnectionException when the server refuses, with the reason it gives
     */
    private byte[] post(String a_path, byte[] a_body, String a_contentType) throws IOException, BaanConnectionException, BaanDLLCallException
    {
        URL url = new URL("http", m_spec.getBackend(), m_spec.getPort(), a_path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", a_contentType);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(a_body);
        }
        int status = connection.getResponseCode();
        byte[] answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        String body = new String(answer, StandardCharsets.UTF_8);
        if (status == 403 || status == 410)
        {
            int separator = body.indexOf(' ');
            int reason = Integer.parseInt(body.substring(0, separator < 0 ? body.length() : separator).trim());
            throw new BaanConnectionException(reason, separator < 0 ? "" : body.substring(separator + 1));
        }
        if (status != 200)
        {
            throw new BaanDLLCallException("ERP server answered " + status + ": " + body);
        }
        return answer;
    }

    private static byte[] read(InputStream a_in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (a_in != null)
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = a_in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
            a_in.close();
        }
        return out.toByteArray();
    }
}
