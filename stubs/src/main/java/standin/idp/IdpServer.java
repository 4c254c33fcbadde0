/*
 * Stand-in for the SAML identity provider (an AD FS), which is not available here. A small HTTP
 * server with a signing key of its own and the users of a properties file:
 *   /idp.xml          its SAML metadata (entity id, signing certificate, sign-on, logout and
 *                     artifact resolution addresses)
 *   /idp.properties   the identity provider settings file that the cloud configuration screen imports
 *   /adfs/services/trust/13/usernamemixed
 *                     the WS-Trust issue request: a SAML 2.0 assertion for a known user and
 *                     password, a SOAP fault otherwise
 *   java standin.idp.IdpServer <port> <users file>
 */
package standin.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class IdpServer
{
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    private final HttpServer m_server;
    private final Properties m_users = new Properties();
    private final KeyPair m_keyPair;
    private final X509Certificate m_certificate;

    @SuppressWarnings("deprecation")
    public IdpServer(int a_port, File a_usersFile) throws Exception
    {
        try (InputStream in = new FileInputStream(a_usersFile))
        {
            m_users.load(in);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        m_keyPair = generator.generateKeyPair();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Identity provider stand-in");
        certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificate.setIssuerDN(name);
        certificate.setSubjectDN(name);
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        certificate.setPublicKey(m_keyPair.getPublic());
        certificate.setSignatureAlgorithm("SHA256withRSA");
        m_certificate = certificate.generate(m_keyPair.getPrivate());

        m_server = HttpServer.create(new InetSocketAddress("localhost", a_port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public static void main(String[] a_args) throws Exception
    {
        IdpServer server = new IdpServer(Integer.parseInt(a_args[0]), new File(a_args[1]));
        System.out.println("Identity provider stand-in listening on port " + server.getPort());
    }

    public int getPort()
    {
        return m_server.getAddress().getPort();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    public String getBaseUrl()
    {
        return "http://localhost:" + getPort();
    }

    public String getEntityId()
    {
        return getBaseUrl() + "/adfs/services/trust";
    }

    public X509Certificate getCertificate()
    {
        return m_certificate;
    }

    /** The SAML metadata of the identity provider. */
    public String getMetadata() throws Exception
    {
        String certificate = Base64.getEncoder().encodeToString(m_certificate.getEncoded());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + getEntityId() + "\">\n"
            + "  <IDPSSODescriptor WantAuthnRequestsSigned=\"false\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n"
            + "    <KeyDescriptor use=\"signing\"><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><X509Data><X509Certificate>"
            + certificate + "</X509Certificate></X509Data></KeyInfo></KeyDescriptor>\n"
            + "    <ArtifactResolutionService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:SOAP\" Location=\""
            + getEntityId() + "/artifactresolution\" index=\"0\"/>\n"
            + "    <SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\""
            + getBaseUrl() + "/adfs/ls/\"/>\n"
            + "    <NameIDFormat>urn:oasis:names:tc:SAML:2.0:nameid-format:transient</NameIDFormat>\n"
            + "    <SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\""
            + getBaseUrl() + "/adfs/ls/\"/>\n"
            + "  </IDPSSODescriptor>\n</EntityDescriptor>\n";
    }

    /** The settings file of the identity provider, as the cloud configuration imports it. */
    public String getSettings() throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("idp.saml.entityid", getEntityId());
        settings.setProperty("idp.saml.sso.url", getBaseUrl() + "/adfs/ls/");
        settings.setProperty("idp.saml.slo.url", getBaseUrl() + "/adfs/ls/?wa=wsignout1.0");
        settings.setProperty("idp.saml.metadata.xml.base64",
                Base64.getEncoder().encodeToString(getMetadata().getBytes(StandardCharsets.UTF_8)));
        settings.setProperty("idp.last.activity.cookie.name", "IdpLastActivity");
        settings.setProperty("idp.last.activity.domain.name", "localhost");
        StringWriter text = new StringWriter();
        settings.store(text, "Identity provider stand-in");
        return text.toString();
    }

    private void handle(HttpExchange a_exchange) throws IOException
    {
        try
        {
            String path = a_exchange.getRequestURI().getPath();
            if (path.equals("/idp.xml"))
            {
                send(a_exchange, 200, "application/xml", getMetadata());
            }
            else if (path.equals("/idp.properties"))
            {
                send(a_exchange, 200, "text/plain", getSettings());
            }
            else if (path.equals("/adfs/services/trust/13/usernamemixed"))
            {
                issue(a_exchange);
            }
            else
            {
                send(a_exchange, 404, "text/plain", "Not found: " + path);
            }
        }
        catch (Exception e)
        {
            send(a_exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Answers a WS-Trust issue request with a token for a known user and password. */
    private void issue(HttpExchange a_exchange) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document request = factory.newDocumentBuilder().parse(a_exchange.getRequestBody());
        String user = text(request, "Username");
        String password = text(request, "Password");
        if (user == null || password == null || !password.equals(m_users.getProperty(user + ".password")))
        {
            send(a_exchange, 500, "application/soap+xml", "<s:Envelope xmlns:s=\"" + SOAP12 + "\"><s:Body><s:Fault>"
                + "<s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value xmlns:a=\"" + WSSE
                + "\">a:FailedAuthentication</s:Value></s:Subcode></s:Code>"
                + "<s:Reason><s:Text xml:lang=\"en-US\">ID3242: The security token could not be authenticated or authorized."
                + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
            return;
        }
        String now = java.time.Instant.now().toString();
        send(a_exchange, 200, "application/soap+xml", "<s:Envelope xmlns:s=\"" + SOAP12 + "\"><s:Body>"
            + "<trust:RequestSecurityTokenResponseCollection xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
            + "<trust:RequestSecurityTokenResponse><trust:RequestedSecurityToken>"
            + "<Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\""
            + now + "\" Version=\"2.0\"><Issuer>" + getEntityId() + "</Issuer><Subject><NameID>" + user + "</NameID></Subject>"
            + "</Assertion></trust:RequestedSecurityToken>"
            + "<trust:TokenType>urn:oasis:names:tc:SAML:2.0:assertion</trust:TokenType>"
            + "</trust:RequestSecurityTokenResponse></trust:RequestSecurityTokenResponseCollection></s:Body></s:Envelope>");
    }

    private static String text(Document a_document, String a_localName)
    {
        NodeList nodes = a_document.getElementsByTagNameNS(WSSE, a_localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    static void send(HttpExchange a_exchange, int a_status, String a_type, String a_body) throws IOException
    {
        byte[] bytes = a_body.getBytes(StandardCharsets.UTF_8);
        a_exchange.getResponseHeaders().set("Content-Type", a_type + "; charset=utf-8");
        a_exchange.sendResponseHeaders(a_status, bytes.length);
        try (OutputStream out = a_exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
