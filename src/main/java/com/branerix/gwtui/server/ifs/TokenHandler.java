/*
 * Builds an authenticated User from the SAML data stored in the HTTP session. The session
 * attribute "SamlMap" holds a map whose "attributeMap" entry maps claim types to sets of values
 * and whose "Response" entry holds the SAML Response. getInstance picks one of two variants that
 * differ in which claims fill the User: the cloud variant also requires a tenant claim. Every
 * missing session attribute, map entry or claim raises a LoginException with a message key rather
 * than returning a partial User.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.User;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.protocol.Response;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public abstract class TokenHandler
{

    private static final String SAML_MAP = "SamlMap";

    private static final String IDENTITY2_CLAIM = "http://schemas.branerix.com/claims/Identity2";

    private static final String IDENTITY_CLAIM = "http://schemas.branerix.com/claims/Identity";

    private static final String CNAME_CLAIM = "http://schemas.xmlsoap.org/claims/CommonName";

    private static final String TENANT_CLAIM = "http://schemas.branerix.com/claims/Tenant";

    private static final Logger LOG = ESAPI.getLogger(TokenHandler.class);

    public abstract User getUser(HttpSession session)
        throws LoginException;

    /**
     * Returns a new handler on every call; neither variant keeps any state.
     */
    public static TokenHandler getInstance(boolean inCloud)
    {
        return inCloud ? new MultiTenantTokenHandler()
                      : new DefaultTokenHandler();
    }

    private static class DefaultTokenHandler extends TokenHandler
    {
        @Override
        public User getUser(HttpSession session) throws LoginException
        {
            // Attributes are read before the response, so a session without "SamlMap" fails here
            // with "mess.ifs.saml".
            Map samlAttributes = getAttributes(session);

            User newUser =
                new User(
                    getValueByClaimType(samlAttributes,IDENTITY_CLAIM),
                    getValueByClaimType(samlAttributes,IDENTITY2_CLAIM));

            newUser.setResponse(getResponse(session));

            LOG.info(Logger.EVENT_SUCCESS,
                     "Authenticated: " + newUser + " (" + newUser.getDisplayName() + ")");

            return newUser;
        }
    }

    private static class MultiTenantTokenHandler extends TokenHandler
    {
        @Override
        public User getUser(HttpSession session) throws LoginException
        {
            Map samlAttributes = getAttributes(session);

            User newUser =
                new User(
                    getValueByClaimType(samlAttributes,IDENTITY2_CLAIM),
                    getValueByClaimType(samlAttributes,CNAME_CLAIM));

            newUser.setTenant(getValueByClaimType(samlAttributes,TENANT_CLAIM));
            newUser.setResponse(getResponse(session));

            LOG.info(Logger.EVENT_SUCCESS,
                     "Authenticated: " + newUser + " (" + newUser.getName() + ")");

            return newUser;
        }
    }

    private static Map getAttributes(HttpSession session) throws LoginException
    {
        Map tokenMap = getSamlMap(session);
        // Raw Map types are cast without checking. A non-Map value under "attributeMap" raises
        // ClassCastException, not LoginException.
        Map attributes = (Map)tokenMap.get("attributeMap");

        if(attributes == null)
            throw new LoginException("mess.ifs.claims");

        return attributes;
    }

    /**
     * Only the first value of the claim's set is used. When there are several, which one comes
     * first depends on the set's iteration order. A missing or empty claim or a blank first value
     * raises "mess.ifs.identity" with the claim type as argument.
     */
    private static String getValueByClaimType(Map a_tokens,String a_claimType)
        throws LoginException
    {
        String result = "";
        Set<String> set = (Set<String>) a_tokens.get(a_claimType);
        if( set == null || set.isEmpty() )
        {
            throw new LoginException("mess.ifs.identity",a_claimType);
        }

        result = set.iterator().next();
        if(StringUtils.isBlank(result))
            throw new LoginException("mess.ifs.identity",a_claimType);

        return result;
    }

    private static Map getSamlMap(HttpSession session) throws LoginException
    {
        // The map is read fresh from the session on each call. getResponse therefore looks it up a
        // second time after getAttributes has already checked it.
        Map samlTokenMap = (Map) session.getAttribute(SAML_MAP);

        if(samlTokenMap == null)
            throw new LoginException("mess.ifs.saml");

        return samlTokenMap;
    }

    /**
     * Serializes the stored SAML Response to XML. A SAML2Exception from serialization becomes
     * LoginException "mess.ifs.saml", the same key used when the session map is missing.
     */
    private static String getResponse(HttpSession session)
            throws LoginException
    {
        String responseXml = "";
        try
        {
            Response response = (Response) getSamlMap(session).get("Response");
            responseXml  = response.toXMLString();
        }
        catch (SAML2Exception e)
        {
            throw new LoginException("mess.ifs.saml");
        }

        return responseXml;
    }
}
