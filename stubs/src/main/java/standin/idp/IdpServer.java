/*
 * Stand-in for the SAML identity provider (an AD FS), which is not available here. A small HTTP
 * server with a signing key of its own and the users of a properties file:
 *   /idp.xml          its SAML metadata (entity id, signing certificate, sign-on, logout and
 *                     artifact resolution addresses)
 *   /idp.properties   the identity provider settings file that the cloud configuration screen imports
 *   /adfs/services/trust/13/usernamemixed
 *                     the WS-Trust issue request: a SAML 2.0 assertion for a known user and
 *                     password, a SOAP fault otherwise
 *   /adfs/ls/?user=&password=&audience=&consumer=&RelayState=
 *                     sign-on: for a known user and password, a page that posts a signed SAML
 *                     response with the user's claims for the service provider (audience) to its
 *                     assertion consumer URL
 *   java standin.idp.IdpServer <port> <users file> [<key store that keeps its signing key>]
 */
package standin.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IdpServer
{
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    private final HttpServer m_server;
    private final Properties m_users = new Properties();
    private final KeyPair m_keyPair;
    private final X509Certificate m_certificate;

    public IdpServer(int a_port, File a_usersFile) throws Exception
    {
        this(a_port, a_usersFile, null);
    }

    /**
     * @param a_keyStore where the signing key is kept across starts (PKCS12, password "changeit"); null for a new
     *            key each start
     */
    public IdpServer(int a_port, File a_usersFile, File a_keyStore) throws Exception
    {
        try (InputStream in = new FileInputStream(a_usersFile))
        {
            m_users.load(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        if (a_keyStore != null && a_keyStore.isFile())
        {
            try (InputStream in = new FileInputStream(a_keyStore))
            {
                keyStore.load(in, password);
            }
            m_certificate = (X509Certificate) keyStore.getCertificate("idp");
            m_keyPair = new KeyPair(m_certificate.getPublicKey(), (PrivateKey) keyStore.getKey("idp", password));
            m_server = start(a_port);
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        m_keyPair = generator.generateKeyPair();
        m_certificate = selfSigned("CN=Identity provider stand-in", m_keyPair);
        if (a_keyStore != null)
        {
            keyStore.load(null, password);
            keyStore.setKeyEntry("idp", m_keyPair.getPrivate(), password, new Certificate[] {m_certificate});
            try (OutputStream out = new FileOutputStream(a_keyStore))
            {
                keyStore.store(out, password);
            }
        }
        m_server = start(a_port);
    }

    /** A certificate for the key pair, signed by itself, valid for a year. */
    @SuppressWarnings("deprecation")
    public static X509Certificate selfSigned(String a_name, KeyPair a_keyPair) throws Exception
    {
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal(a_name);
        certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificate.setIssuerDN(name);
        certificate.setSubjectDN(name);
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        certificate.setPublicKey(a_keyPair.getPublic());
        certificate.setSignatureAlgorithm("SHA256withRSA");
        return certificate.generate(a_keyPair.getPrivate());
    }

    private HttpServer start(int a_port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", a_port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    public static void main(String[] a_args) throws Exception
    {
        IdpServer server = new IdpServer(Integer.parseInt(a_args[0]), new File(a_args[1]),
                a_args.length > 2 ? new File(a_args[2]) : null);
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
                // Metadata for this stub lists an artifact resolution address under the entity id
                // and a logout address at /adfs/ls/, but handle serves neither as a real identity
                // provider would: the artifact resolution path falls to the 404 branch, and a
                // logout request reaches signOn, which answers 403 when it has no user and
                // password.
                send(a_exchange, 200, "application/xml", getMetadata());
            }
            else if (path.equals("/idp.properties"))
            {
                send(a_exchange, 200, "text/plain", getSettings());
            }
            else if (path.equals("/adfs/ls/"))
            {
                signOn(a_exchange);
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
            // Only the user and password are checked against the users file, so the fault is the
            // only failure this stub returns. Any parse error in the request body reaches handle's
            // catch and comes back as a plain-text 500, not a SOAP fault.
            send(a_exchange, 500, "application/soap+xml", "<s:Envelope xmlns:s=\"" + SOAP12 + "\"><s:Body><s:Fault>"
                + "<s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value xmlns:a=\"" + WSSE
                + "\">a:FailedAuthentication</s:Value></s:Subcode></s:Code>"
                + "<s:Reason><s:Text xml:lang=\"en-US\">ID3242: The security token could not be authenticated or authorized."
                + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
            return;
        }
        String now = java.time.Instant.now().toString();
        // The assertion returned here carries no signature, conditions, lifetime or attribute
        // statements, unlike the signed tokens a real identity provider issues over WS-Trust. A
        // client that validates the token's signature or reads claims from it will fail against
        // this stub.
        send(a_exchange, 200, "application/soap+xml", "<s:Envelope xmlns:s=\"" + SOAP12 + "\"><s:Body>"
            + "<trust:RequestSecurityTokenResponseCollection xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
            + "<trust:RequestSecurityTokenResponse><trust:RequestedSecurityToken>"
            + "<Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\""
            + now + "\" Version=\"2.0\"><Issuer>" + getEntityId() + "</Issuer><Subject><NameID>" + user + "</NameID></Subject>"
            + "</Assertion></trust:RequestedSecurityToken>"
            + "<trust:TokenType>urn:oasis:names:tc:SAML:2.0:assertion</trust:TokenType>"
            + "</trust:RequestSecurityTokenResponse></trust:RequestSecurityTokenResponseCollection></s:Body></s:Envelope>");
    }

    /** Answers a page that posts a signed SAML response for a known user and password to the consumer. */
    private void signOn(HttpExchange a_exchange) throws Exception
    {
        Map<String, String> query = new HashMap<String, String>();
        String raw = a_exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, Math.max(equals, 0)), "UTF-8"),
                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        String user = query.get("user");
        // Sign-on here takes the user and password straight from the query string and reads no
        // SAML AuthnRequest. A real identity provider receives a SAMLRequest at this address and
        // signs the user in interactively. A wrong or missing password gives a plain 403 page, not
        // a SAML response with an error status.
        if (user == null || !String.valueOf(query.get("password")).equals(m_users.getProperty(user + ".password")))
        {
            send(a_exchange, 403, "text/plain", "Sign-on failed");
            return;
        }
        String response = Base64.getEncoder().encodeToString(
                createResponse(user, query.get("audience"), query.get("consumer")).getBytes(StandardCharsets.UTF_8));
        String relayState = String.valueOf(query.get("RelayState"));
        send(a_exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
            + xml(query.get("consumer")) + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/>"
            + "<input type=\"hidden\" name=\"RelayState\" value=\"" + xml(relayState) + "\"/></form></body></html>");
    }

    /** A SAML response whose assertion, signed with the key of this identity provider, carries the user's claims. */
    public String createResponse(String a_user, String a_audience, String a_consumer) throws Exception
    {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String assertionId = "_" + UUID.randomUUID();
        StringBuilder claims = new StringBuilder();
        String[][] claimTypes = {{"http://schemas.branerix.com/claims/Identity", a_user},
            {"http://schemas.branerix.com/claims/Identity2", m_users.getProperty(a_user + ".identity2")},
            {"http://schemas.xmlsoap.org/claims/CommonName", m_users.getProperty(a_user + ".commonname")},
            {"http://schemas.branerix.com/claims/Tenant", m_users.getProperty(a_user + ".tenant")}};
        for (String[] claim : claimTypes)
        {
            if (claim[1] != null)
            {
                claims.append("<saml:Attribute Name=\"").append(claim[0]).append("\"><saml:AttributeValue>")
                    .append(xml(claim[1])).append("</saml:AttributeValue></saml:Attribute>");
            }
        }
        // Because no AuthnRequest is read, the response and its subject confirmation carry no
        // InResponseTo attribute, and only the assertion is signed, not the response around it.
        String text = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + SAML
            + "\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + xml(a_consumer) + "\">"
            + "<saml:Issuer>" + getEntityId() + "</saml:Issuer>"
            + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
            + "<saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
            + "<saml:Issuer>" + getEntityId() + "</saml:Issuer>"
            + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:2.0:nameid-format:transient\">" + xml(a_user) + "</saml:NameID>"
            + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\""
            + now.plusSeconds(300) + "\" Recipient=\"" + xml(a_consumer) + "\"/></saml:SubjectConfirmation></saml:Subject>"
            + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\">"
            + "<saml:AudienceRestriction><saml:Audience>" + xml(a_audience) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
            + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"" + assertionId + "\"><saml:AuthnContext>"
            + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef>"
            + "</saml:AuthnContext></saml:AuthnStatement>"
            + "<saml:AttributeStatement>" + claims + "</saml:AttributeStatement></saml:Assertion></samlp:Response>";

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        Element assertion = (Element) document.getElementsByTagNameNS(SAML, "Assertion").item(0);
        assertion.setIdAttribute("ID", true);
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        Reference reference = signatures.newReference("#" + assertionId,
                signatures.newDigestMethod(DigestMethod.SHA256, null),
                Arrays.asList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = signatures.newSignedInfo(
                signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(reference));
        KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfos.newKeyInfo(Collections.singletonList(keyInfos.newX509Data(Collections.singletonList(m_certificate))));
        // The signature follows the assertion's Issuer, as the schema orders it.
        DOMSignContext context = new DOMSignContext(m_keyPair.getPrivate(), assertion,
                document.getElementsByTagNameNS(SAML, "Subject").item(0));
        signatures.newXMLSignature(signedInfo, keyInfo).sign(context);
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private static String xml(String a_text)
    {
        return StringEscapeUtils.escapeXml(String.valueOf(a_text));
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
