/*
 * Stand-in for Windows integrated authentication (the Waffle negotiate filter, which runs on
 * Windows only). It authenticates the request with HTTP Basic against the users file
 * standin/iwa/users.properties (a Windows name such as DOMAIN\john, and its password) and passes
 * it on with that user as the remote user; without valid credentials it answers the challenge.
 */
package standin.iwa;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class WindowsAuthenticationFilter implements Filter
{
    private final Properties m_users = new Properties();

    @Override
    public void init(FilterConfig a_config) throws ServletException
    {
        try (InputStream in = WindowsAuthenticationFilter.class.getResourceAsStream("users.properties"))
        {
            m_users.load(in);
        }
        catch (IOException e)
        {
            throw new ServletException(e);
        }
    }

    @Override
    public void doFilter(ServletRequest a_request, ServletResponse a_response, FilterChain a_chain) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) a_request;
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Basic "))
        {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            final String user = colon < 0 ? credentials : credentials.substring(0, colon);
            if (colon > 0 && credentials.substring(colon + 1).equals(m_users.getProperty(user)))
            {
                a_chain.doFilter(new HttpServletRequestWrapper(request)
                {
                    @Override
                    public String getRemoteUser()
                    {
                        return user;
                    }
                }, a_response);
                return;
            }
        }
        HttpServletResponse response = (HttpServletResponse) a_response;
        response.setHeader("WWW-Authenticate", "Basic realm=\"Windows\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    public void destroy()
    {
    }
}
