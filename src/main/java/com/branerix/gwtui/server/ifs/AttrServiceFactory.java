/*
 * Picks the attribute service client: a flag fixed at creation selects the cloud client, with
 * tenant headers and optional two-way TLS, or the on-premises one.
 */
package com.branerix.gwtui.server.ifs;

public class AttrServiceFactory {
    private final boolean m_forCloud;

    public static AttrServiceFactory getInstance(boolean a_forCloud) {
        return new AttrServiceFactory(a_forCloud);
    }

    public AttrSvcClient getClient(HasAttrServiceConfig config) {
        return m_forCloud ? new AttrServiceCloud(config)
                : new AttrServiceOnPrem(config);
    }

    private AttrServiceFactory(boolean a_forCloud) {
        m_forCloud = a_forCloud;
    }
}
