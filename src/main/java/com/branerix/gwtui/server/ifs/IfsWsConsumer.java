package com.branerix.gwtui.server.ifs;

import java.io.PrintWriter;

import org.tempuri.IConfigurationService;

/**
 * Registers this server as a relying party with the IFS configuration service and fetches the metadata of the
 * identity provider, reporting each step.
 */
public class IfsWsConsumer
{
    private static final int MAJOR_VERSION = 1;

    private static final int MINIMAL_MINOR_VERSION = 0;

    private final String m_serviceUrl;

    private final PrintWriter m_report;

    public IfsWsConsumer(String a_serviceUrl, PrintWriter a_report)
    {
        m_serviceUrl = a_serviceUrl;
        m_report = a_report;
    }

    /**
     * Checks the service's version, registers the context's application and fills in its relying party id and
     * the identity provider's metadata.
     */
    public void execute(IfsContext a_context) throws WebserviceException
    {
        m_report.println("Connecting to the IFS configuration service " + m_serviceUrl);
        ConfigurationServiceProvider provider = new ConfigurationServiceProvider(m_serviceUrl)
        {
            @Override
            public int getMajorVersion()
            {
                return MAJOR_VERSION;
            }

            @Override
            public int getMinimalMinorVersion()
            {
                return MINIMAL_MINOR_VERSION;
            }
        };
        try
        {
            IConfigurationService service = provider.getService();
            m_report.println("Registering relying party " + a_context.getName() + " for " + a_context.getApplicationUrl());
            a_context.setRelyingPartyID(
                service.registerRelyingParty(a_context.getName(), a_context.getDescription(), a_context.getApplicationUrl()));
            m_report.println("Relying party id: " + a_context.getRelyingPartyID());
            a_context.setIdpContent(service.getIdpMetadata());
            m_report.println("Identity provider metadata received");
        }
        catch (RuntimeException e)
        {
            throw new WebserviceException(m_serviceUrl, e);
        }
    }
}
