/*
 * Looks up user attributes through a SOAP attribute service at a configured endpoint, without
 * tenant headers or client certificates. The constructor builds the proxy from a bundled WSDL,
 * points it at the endpoint and binds an empty header map into its request context. doLookup
 * queries the service for each user by one known field and copies the returned fields back onto
 * the user. It records the last error for getLastError.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.shared.LookupUser;
import com.branerix.ifs.attributeservice.AttributeService;
import com.branerix.ifs.attributeservice.IAttributeService;
import com.branerix.ifs.attributeservice.IAttributeServiceGetUserByExampleSoapExceptionFaultFaultMessage;
import com.branerix.ifs.attributeservice.ObjectFactory;
import com.branerix.ifs.attributeservice.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class AttrServiceOnPrem implements AttrSvcClient {
    private static final Logger LOG = ESAPI.getLogger(AttrServiceOnPrem.class);

    private static final String WSDL = "AttributeService.wsdl";

    private final IAttributeService m_proxy;
    private final ObjectFactory m_factory;
    /**
     * Bound into the request context but never filled here, so calls go out with no extra headers.
     */
    private final Map<String, List<String>> m_httpHeaders;
    private String m_lastError;

    public AttrServiceOnPrem(HasAttrServiceConfig config) {
        m_lastError = "";
        m_factory = new ObjectFactory();
        AttributeService svc = new AttributeService(AttrServiceOnPrem.class.getResource(
                WSDL), new QName("http://tempuri.org/", "AttributeService"));
        // Uses the basic HTTP binding from the WSDL; the endpoint property set below overrides the
        // address given in the WSDL.
        m_proxy = svc.getBasicHttpBindingIAttributeService();
        m_httpHeaders = new HashMap<String, List<String>>();
        Map<String, Object> context = ((BindingProvider) m_proxy)
                .getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                config.getEndpoint());
        context.put(MessageContext.HTTP_REQUEST_HEADERS, m_httpHeaders);
        LOG.info(Logger.EVENT_SUCCESS, "Created for endpoint URL "
                + config.getEndpoint());
    }

    /**
     * Synchronized with getLastError so a caller reads the error of a finished lookup, not one
     * still in progress.
     */
    @Override
    public synchronized void doLookup(List<LookupUser> a_users)
            throws WebserviceException {
        LOG.info(Logger.EVENT_UNSPECIFIED, "Lookup for " + a_users.size()
                + " users");
        try {
            for (LookupUser user : a_users) {
                User request = new User();
                // Sends one field, in the order common name, email, identity2; if all three are
                // empty, the request has no field set.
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
                // Null reply fields leave the user's value as it was.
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
            // Reached only when every user was looked up, clearing any earlier error.
            m_lastError = "";
        } catch (IAttributeServiceGetUserByExampleSoapExceptionFaultFaultMessage e) {
            m_lastError = e.getMessage();
            LOG.error(Logger.EVENT_FAILURE, "Lookup error", e);
            throw new WebserviceException("Lookup error", e);
        } catch (WebServiceException e) {
            m_lastError = e.getMessage();
            LOG.error(Logger.EVENT_FAILURE, "Lookup error", e);
            throw new WebserviceException("Lookup error", e);
        }
    }

    @Override
    public synchronized String getLastError() {
        return m_lastError;
    }
}
