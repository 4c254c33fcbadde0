/*
 * Stand-in for the identity federation service (IFS), which is not available here. A JAX-WS
 * server of its configuration service at /IFSServices/ConfigurationService.svc: it answers its
 * version, registers relying parties (the identifier of one is its application URL) and hands
 * out the metadata of the identity provider it is given the address of.
 *   java standin.ifs.IfsServer <port> <identity provider metadata URL>
 */
package standin.ifs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.Addressing;

import org.apache.commons.io.IOUtils;
import org.tempuri.IConfigurationService;

public class IfsServer
{
    static final String VERSION = "1.2";

    private final Endpoint m_configuration;
    private final String m_address;

    /** The registered relying parties: identifier, then name and description. */
    private final Map<String, String[]> m_relyingParties = new ConcurrentHashMap<String, String[]>();

    public IfsServer(int a_port, String a_idpMetadataUrl)
    {
        m_address = "http://localhost:" + a_port + "/IFSServices/ConfigurationService.svc";
        m_configuration = Endpoint.publish(m_address, new Configuration(a_idpMetadataUrl, m_relyingParties));
    }

    public static void main(String[] a_args)
    {
        IfsServer server = new IfsServer(Integer.parseInt(a_args[0]), a_args[1]);
        System.out.println("Identity federation service stand-in: " + server.getConfigurationAddress());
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
        m_configuration.stop();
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
}
