/*
 * Looks up user attributes through a SOAP attribute service at a configured endpoint, sending a
 * tenant header per user. The constructor builds the proxy from a bundled WSDL, points it at the
 * endpoint and binds a header map into its request context. When a client keystore is configured,
 * it also sets up two-way TLS. doLookup then walks the users, resets the header for each user's
 * tenant, queries by one known field and copies the returned fields back onto the user.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.ssl.SslContext;
import com.branerix.gwtui.shared.LookupUser;
import com.branerix.ifs_ce.attributeservice.AttributeServiceNew;
import com.branerix.ifs_ce.attributeservice.IAttributeServiceNew;
import com.branerix.ifs_ce.attributeservice.IAttributeServiceNewGetUserByExampleSoapExceptionFaultFaultMessage;
import com.branerix.ifs_ce.attributeservice.ObjectFactory;
import com.branerix.ifs_ce.attributeservice.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class AttrServiceCloud implements AttrSvcClient {
    private static final Logger LOG = ESAPI.getLogger(AttrServiceCloud.class);

    private static final String WSDL = "AttributeServiceNew.wsdl";

    private final IAttributeServiceNew m_proxy;
    private final ObjectFactory m_factory;
    /**
     * Request headers for every call made through m_proxy; the constructor hands this same map to
     * the request context, so editing it changes what later calls send.
     */
    private final Map<String, List<String>> m_httpHeaders;
    /**
     * Message of the failure from the most recent doLookup, or an empty string before any lookup
     * and after one that finishes without error.
     */
    private String m_lastError;

    public AttrServiceCloud(HasAttrServiceConfig config) {
        m_lastError = "";
        m_factory = new ObjectFactory();
        AttributeServiceNew svc = new AttributeServiceNew(AttrServiceCloud.class
                .getResource(WSDL), new QName("http://tempuri.org/",
                "AttributeServiceNew"));
        m_proxy = svc.getWSHttpBindingIAttributeServiceNew();
        m_httpHeaders = new HashMap<String, List<String>>();
        Map<String, Object> context = ((BindingProvider) m_proxy)
                .getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                config.getEndpoint());
        context.put(MessageContext.HTTP_REQUEST_HEADERS, m_httpHeaders);
        // Two-way TLS is set up only when a client keystore value is present; an empty value
        // leaves the TLS settings untouched.
        if (!config.getClientKeystore().isEmpty()) {
            setTwoWaySSL(config.getClientKeystore(),
                    config.getClientKeystorePassword());
        }
        LOG.info(Logger.EVENT_SUCCESS, "Created for endpoint URL "
                + config.getEndpoint());
    }

    /**
     * Synchronized because every call rewrites the shared header map and the last error.
     */
    @Override
    public synchronized void doLookup(List<LookupUser> a_users)
            throws WebserviceException {
        LOG.info(Logger.EVENT_UNSPECIFIED, "Lookup for " + a_users.size()
                + " users");
        try {
            for (LookupUser user : a_users) {
                // Runs before each request is built so the tenant header matches this user; a null
                // or empty tenant removes a header left over from the previous user.
                updateHttpHeaderForTenant(user.getTenant());
                User request = new User();
                // Only one field is sent, chosen in this order: common name, then email, then
                // identity2. A user whose common name is empty but whose email is set sends only
                // the email, and a user with all three empty sends a request with no field set.
                if (!user.getCommonName().isEmpty()) {
                    request.setCommonName(m_factory.createUserCommonName(user
                            .getCommonName()));
                } else if (!user.getEmailAddress().isEmpty()) {
                    request.setEmailAddress(m_factory
                            .createUserEmailAddress(user.getEmailAddress()));
                } else if (!user.getIdentity2().isEmpty()) {
                    request.setIdentity2(m_factory.createUserIdentity2(user
                            .getIdentity2()));
                }
                User result = m_proxy.getUserByExample(request);
                // Only non-null fields of the reply overwrite the user, so fields the service
                // leaves out keep their values.
                if (result != null) {
                    if (result.getEmailAddress() != null) {
                        user.setEmailAddress(result.getEmailAddress().getValue());
                    }
                    if (result.getCommonName() != null) {
                        user.setCommonName(result.getCommonName().getValue());
                    }
                    if (result.getIdentity2() != null) {
                        user.setIdentity2(result.getIdentity2().getValue());
                    }
                }
            }
            m_lastError = "";
        } catch (IAttributeServiceNewGetUserByExampleSoapExceptionFaultFaultMessage
                    | WebServiceException e) {
            // A failure ends the loop: users already handled keep their updates and the rest stay
            // unchanged.
            m_lastError = e.getMessage();
            LOG.error(Logger.EVENT_FAILURE, "Lookup error", e);
            throw new WebserviceException("Lookup error", e);
        }
    }

    @Override
    public synchronized String getLastError() {
        return m_lastError;
    }

    private void setTwoWaySSL(String clientKeystore,
            String clientKeystorePassword) {
        SslContext sslContext = SslContext.getInstance();
        if (sslContext.setKeyStore(clientKeystore, clientKeystorePassword,
                "PKCS12")) {
            sslContext.setAsDefault();
            LOG.info(Logger.EVENT_SUCCESS, "Two way SSL set");
        } else {
            LOG.error(Logger.EVENT_FAILURE, "Failure to set two way SSL");
        }
    }

    private void updateHttpHeaderForTenant(String a_tenant) {
        if (a_tenant != null && !a_tenant.isEmpty()) {
            m_httpHeaders.put(HTTP_HEADER_TENANT_ID,
                    Collections.singletonList(a_tenant));
        } else {
            m_httpHeaders.remove(HTTP_HEADER_TENANT_ID);
        }
    }
}
