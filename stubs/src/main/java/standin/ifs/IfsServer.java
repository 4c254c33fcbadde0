/*
 * Stand-in for the identity federation service (IFS), which is not available here. JAX-WS servers of
 *   /IFSServices/ConfigurationService.svc  its configuration service: it answers its version,
 *        registers relying parties (the identifier of one is its application URL) and hands out
 *        the metadata of the identity provider it is given the address of
 *   /IFSServices/AttributeService.svc, /IFSServices/AttributeServiceNew.svc  its attribute
 *        service on premise and in the cloud: GetUserByExample from a users file (in the cloud
 *        only the users of the tenant of the X-Infor-TenantId header), a fault for no match
 * and the attribute service settings files that the admin screen imports, with a client key store
 * (password "changeit"): /attributeservice.properties and /attributeservice-ce.properties.
 *   java standin.ifs.IfsServer <port> <identity provider metadata URL> [<users file>]
 */
package standin.ifs;

import com.branerix.ifs.attributeservice.IAttributeService;
import com.branerix.ifs.attributeservice.IAttributeServiceGetUserByExampleSoapExceptionFaultFaultMessage;
import com.branerix.ifs_ce.attributeservice.IAttributeServiceNew;
import com.branerix.ifs_ce.attributeservice.IAttributeServiceNewGetUserByExampleSoapExceptionFaultFaultMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.Addressing;


import org.apache.commons.io.IOUtils;
import org.tempuri.IConfigurationService;

import standin.idp.IdpServer;

public class IfsServer
{
    static final String VERSION = "1.2";

    private final HttpServer m_server;
    private final String m_address;
    private final Properties m_users = new Properties();

    /** The registered relying parties: identifier, then name and description. */
    private final Map<String, String[]> m_relyingParties = new ConcurrentHashMap<String, String[]>();

    public IfsServer(int a_port, String a_idpMetadataUrl) throws Exception
    {
        this(a_port, a_idpMetadataUrl, null);
    }

    public IfsServer(int a_port, String a_idpMetadataUrl, File a_usersFile) throws Exception
    {
        m_server = HttpServer.create(new InetSocketAddress("localhost", a_port), 0);
        String base = "http://localhost:" + m_server.getAddress().getPort() + "/IFSServices/";
        m_address = base + "ConfigurationService.svc";
        Endpoint.create(new Configuration(a_idpMetadataUrl, m_relyingParties))
            .publish(m_server.createContext("/IFSServices/ConfigurationService.svc"));
        if (a_usersFile != null)
        {
            try (InputStream in = new FileInputStream(a_usersFile))
            {
                m_users.load(in);
            }
        }
        Endpoint.create(new OnPremiseAttributes(m_users)).publish(m_server.createContext("/IFSServices/AttributeService.svc"));
        Endpoint.create(new CloudAttributes(m_users)).publish(m_server.createContext("/IFSServices/AttributeServiceNew.svc"));
        String keyStore = clientKeyStore();
        m_server.createContext("/attributeservice.properties",
            a_exchange -> sendSettings(a_exchange, base + "AttributeService.svc", keyStore));
        m_server.createContext("/attributeservice-ce.properties",
            a_exchange -> sendSettings(a_exchange, base + "AttributeServiceNew.svc", keyStore));
        m_server.start();
    }

    public static void main(String[] a_args) throws Exception
    {
        IfsServer server = new IfsServer(Integer.parseInt(a_args[0]), a_args[1], a_args.length > 2 ? new File(a_args[2]) : null);
        System.out.println("Identity federation service stand-in: " + server.getConfigurationAddress());
    }

    /** A PKCS12 key store with a client key and its certificate, base64 encoded. */
    private static String clientKeyStore() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", keyPair.getPrivate(), "changeit".toCharArray(),
            new Certificate[] {IdpServer.selfSigned("CN=Attribute service client", keyPair)});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, "changeit".toCharArray());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static void sendSettings(HttpExchange a_exchange, String a_endpoint, String a_keyStore) throws IOException
    {
        Properties settings = new Properties();
        settings.setProperty("ifs.attributeservice.url", a_endpoint);
        settings.setProperty("ifs.attributeservice.wsdl.url", a_endpoint + "?wsdl");
        settings.setProperty("ifs.attributeservice.client.certificate.base64", a_keyStore);
        StringWriter text = new StringWriter();
        settings.store(text, "Attribute service stand-in");
        byte[] bytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        a_exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = a_exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The user of the users file that matches the example, among those the filter takes. */
    static String[] find(Properties a_users, String a_commonName, String a_email, String a_identity2,
        java.util.function.Predicate<String> a_tenant)
    {
        for (String key : a_users.stringPropertyNames())
        {
            String[] user = a_users.getProperty(key).split("\\|", -1);
            if (a_tenant.test(user[0]) && (user[1].equals(a_commonName) || user[2].equals(a_email) || user[3].equals(a_identity2)))
            {
                return user;
            }
        }
        return null;
    }

    static String value(JAXBElement<String> a_element)
    {
        return a_element == null ? null : a_element.getValue();
    }

    public String getConfigurationAddress()
    {
        return m_address;
    }

    public Map<String, String[]> getRelyingParties()
    {
        return m_relyingParties;
    }

    public void stop()
    {
        m_server.stop(0);
    }

    @WebService(serviceName = "ConfigurationService", portName = "WSHttpBinding_IConfigurationService",
            targetNamespace = "http://tempuri.org/", endpointInterface = "org.tempuri.IConfigurationService")
    @Addressing(enabled = true, required = true)
    public static class Configuration implements IConfigurationService
    {
        private final String m_idpMetadataUrl;
        private final Map<String, String[]> m_relyingParties;

        Configuration(String a_idpMetadataUrl, Map<String, String[]> a_relyingParties)
        {
            m_idpMetadataUrl = a_idpMetadataUrl;
            m_relyingParties = a_relyingParties;
        }

        @Override
        public String getVersion()
        {
            return VERSION;
        }

        @Override
        public String registerRelyingParty(String a_name, String a_description, String a_applicationUrl)
        {
            m_relyingParties.put(a_applicationUrl, new String[] {a_name, a_description});
            return a_applicationUrl;
        }

        @Override
        public String getIdpMetadata()
        {
            try (InputStream in = new URL(m_idpMetadataUrl).openStream())
            {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Identity provider metadata not available: " + e.getMessage(), e);
            }
        }
    }

    @WebService(serviceName = "AttributeService", portName = "BasicHttpBinding_IAttributeService",
            targetNamespace = "http://tempuri.org/", endpointInterface = "com.branerix.ifs.attributeservice.IAttributeService")
    public static class OnPremiseAttributes implements IAttributeService
    {
        private final Properties m_users;

        OnPremiseAttributes(Properties a_users)
        {
            m_users = a_users;
        }

        @Override
        public com.branerix.ifs.attributeservice.User getUserByExample(com.branerix.ifs.attributeservice.User a_example)
            throws IAttributeServiceGetUserByExampleSoapExceptionFaultFaultMessage
        {
            String[] user = find(m_users, value(a_example.getCommonName()), value(a_example.getEmailAddress()),
                value(a_example.getIdentity2()), a_tenant -> true);
            if (user == null)
            {
                throw new IAttributeServiceGetUserByExampleSoapExceptionFaultFaultMessage("No user matches the example");
            }
            com.branerix.ifs.attributeservice.ObjectFactory factory = new com.branerix.ifs.attributeservice.ObjectFactory();
            com.branerix.ifs.attributeservice.User answer = new com.branerix.ifs.attributeservice.User();
            answer.setCommonName(factory.createUserCommonName(user[1]));
            answer.setEmailAddress(factory.createUserEmailAddress(user[2]));
            answer.setIdentity2(factory.createUserIdentity2(user[3]));
            return answer;
        }
    }

    @WebService(serviceName = "AttributeServiceNew", portName = "WSHttpBinding_IAttributeServiceNew",
            targetNamespace = "http://tempuri.org/", endpointInterface = "com.branerix.ifs_ce.attributeservice.IAttributeServiceNew")
    public static class CloudAttributes implements IAttributeServiceNew
    {
        private final Properties m_users;

        @Resource
        private WebServiceContext m_context;

        CloudAttributes(Properties a_users)
        {
            m_users = a_users;
        }

        @Override
        public com.branerix.ifs_ce.attributeservice.User getUserByExample(com.branerix.ifs_ce.attributeservice.User a_example)
            throws IAttributeServiceNewGetUserByExampleSoapExceptionFaultFaultMessage
        {
            String tenant = "";
            @SuppressWarnings("unchecked")
            Map<String, List<String>> headers = (Map<String, List<String>>) m_context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
            for (Map.Entry<String, List<String>> header : headers.entrySet())
            {
                if ("X-Infor-TenantId".equalsIgnoreCase(header.getKey()))
                {
                    tenant = header.getValue().get(0);
                }
            }
            String requested = tenant;
            String[] user = find(m_users, value(a_example.getCommonName()), value(a_example.getEmailAddress()),
                value(a_example.getIdentity2()), a_tenant -> a_tenant.equals(requested));
            if (user == null)
            {
                throw new IAttributeServiceNewGetUserByExampleSoapExceptionFaultFaultMessage(
                    "No user of tenant '" + tenant + "' matches the example");
            }
            com.branerix.ifs_ce.attributeservice.ObjectFactory factory = new com.branerix.ifs_ce.attributeservice.ObjectFactory();
            com.branerix.ifs_ce.attributeservice.User answer = new com.branerix.ifs_ce.attributeservice.User();
            answer.setCommonName(factory.createUserCommonName(user[1]));
            answer.setEmailAddress(factory.createUserEmailAddress(user[2]));
            answer.setIdentity2(factory.createUserIdentity2(user[3]));
            return answer;
        }
    }
}
