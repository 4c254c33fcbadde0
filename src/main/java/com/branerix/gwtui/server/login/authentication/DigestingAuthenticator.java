/*
 * Server side of HTTP Digest login. A caller makes a nonce with generateNonce, builds a
 * DigestHeader and calls handleDigestAuthentication for a request: the Authorization header is
 * parsed into a map, isValid checks the echoed fields against the challenge and recomputes the
 * response from the password the callback gives, and on any failure sendChallenge sets the 401
 * challenge.
 */
package com.branerix.gwtui.server.login.authentication;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * HTTP Digest authentication (RFC 2617) with quality of protection "auth".
 */
public final class DigestingAuthenticator
{
    private static final Logger LOG = ESAPI.getLogger(DigestingAuthenticator.class);
    /**
     * Matches name=value pairs: a quoted value lands in group 2 (possibly empty), an unquoted
     * token in group 3; for example username="bob", nc=00000001 gives bob and 00000001.
     */
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Gives the password of a user. */
    public interface AuthenticationCallback
    {
        /**
         * @return the password, null for an unknown user
         */
        String getPasswordForUser(String a_user);
    }

    private DigestingAuthenticator()
    {
    }

    /**
     * @return a new nonce: random bytes and a hash of them with the secret
     */
    public static String generateNonce(String a_secret)
    {
        // 16 random bytes are base64 encoded, joined with the MD5 of them and the secret, and the
        // whole is encoded again, so the secret itself never appears in the nonce.
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        String value = Base64.encodeBase64String(random);
        return Base64.encodeBase64String((value + ":" + DigestUtils.md5Hex(value + ":" + a_secret)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the Digest Authorization header of the request against the challenge and the user's
     * password.
     * @return true when it is valid; otherwise the response is the 401 challenge
     */
    public static boolean handleDigestAuthentication(HttpServletRequest a_request, HttpServletResponse a_response,
                                                     DigestHeader a_challenge, AuthenticationCallback a_callback)
    {
        String header = a_request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Digest ", 0, 7))
        {
            Map<String, String> parameters = new HashMap<String, String>();
            Matcher matcher = PARAMETER.matcher(header.substring(7));
            while (matcher.find())
            {
                // Names are lower-cased so Username and username match; a name given twice keeps
                // its last value.
                parameters.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
            if (isValid(parameters, a_request.getMethod(), a_challenge, a_callback))
            {
                return true;
            }
            // Only a Digest header that fails is logged; a request without one just receives the
            // challenge.
            LOG.warning(Logger.SECURITY_FAILURE, "Digest authentication failed for user " + parameters.get("username"));
        }
        sendChallenge(a_response, a_challenge);
        return false;
    }

    private static boolean isValid(Map<String, String> a_parameters, String a_method, DigestHeader a_challenge, AuthenticationCallback a_callback)
    {
        String user = a_parameters.get("username");
        String response = a_parameters.get("response");
        // Realm, nonce and qop must equal the challenge exactly; opaque is compared only when the
        // challenge has one.
        if (user == null || response == null || !a_challenge.getRealm().equals(a_parameters.get("realm"))
            || !a_challenge.getNonce().equals(a_parameters.get("nonce"))
            || (a_challenge.getOpaque() != null && !a_challenge.getOpaque().equals(a_parameters.get("opaque")))
            || !a_challenge.getQop().equals(a_parameters.get("qop")))
        {
            return false;
        }
        String password = a_callback.getPasswordForUser(user);
        if (password == null)
        {
            return false;
        }
        // RFC 2617 with qop auth: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), response
        // = MD5(HA1:nonce:nc:cnonce:qop:HA2); md5Hex yields lower-case hex, so the client's
        // response must be lower case to equal it.
        String ha1 = DigestUtils.md5Hex(user + ":" + a_challenge.getRealm() + ":" + password);
        String ha2 = DigestUtils.md5Hex(a_method + ":" + a_parameters.get("uri"));
        String expected = DigestUtils.md5Hex(ha1 + ":" + a_challenge.getNonce() + ":" + a_parameters.get("nc") + ":"
                + a_parameters.get("cnonce") + ":" + a_challenge.getQop() + ":" + ha2);
        return expected.equals(response);
    }

    private static void sendChallenge(HttpServletResponse a_response, DigestHeader a_challenge)
    {
        a_response.setHeader("WWW-Authenticate", "Digest realm=\"" + a_challenge.getRealm() + "\", qop=\"" + a_challenge.getQop()
                + "\", nonce=\"" + a_challenge.getNonce() + "\", opaque=\"" + a_challenge.getOpaque() + "\"");
        // Not committed, so that the caller may still send its own error page.
        a_response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
