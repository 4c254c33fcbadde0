/*
 * A test-side GWT RPC client. It builds a serialization policy from a fixed list of JDK types plus
 * every compiled class under a shared package, then uses GWT's server-side stream writer and
 * reader for both directions. call finds the method by name and argument count, writes the
 * request, and rewrites it from the server's JavaScript-array format into the pipe-separated
 * client format. It then POSTs the request with the permutation and module base headers and
 * decodes the reply the same way. writePolicy stores the same policy text under STRONG_NAME in
 * each module folder, so the server and this client agree on the serializable types.
 */
package com.branerix.gwtui.server;

import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Calls the GWT RPC services of the web application as the browser client does. The serialization
 * policy that the GWT compiler writes for the client is made here from the shared classes.
 */
public class GwtRpcClient
{
    /**
     * A fixed permutation name used in the X-GWT-Permutation header, in the policy file name and
     * in the strong name slot of each payload.
     */
    public static final String STRONG_NAME = "0123456789ABCDEF0123456789ABCDEF";

    private final WebApp m_app;
    private final String m_module;
    private final SerializationPolicy m_policy;

    /**
     * @param a_module the client module, such as "gwtui" or "shell"
     */
    public GwtRpcClient(WebApp a_app, String a_module) throws Exception
    {
        m_app = a_app;
        m_module = a_module;
        // Parses the same text that writePolicy stores, so this client and the server use one
        // policy. The text is rebuilt from target/classes for each new client.
        m_policy = SerializationPolicyLoader.loadFromStream(new ByteArrayInputStream(policy().getBytes(StandardCharsets.UTF_8)), null);
    }

    /**
     * Writes the policy file into the module folders of the web application.
     */
    public static void writePolicy(File a_webappDir) throws Exception
    {
        // Only these four module folders receive the file.
        for (String module : new String[] {"gwtui", "shell", "logviewer", "MessageViewer"})
        {
            File dir = new File(a_webappDir, module);
            dir.mkdirs();
            // Overwrites any earlier file. The name is STRONG_NAME followed by .gwt.rpc, which is
            // how GWT names policy files.
            Files.write(new File(dir, STRONG_NAME + ".gwt.rpc").toPath(), policy().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String policy() throws IOException
    {
        StringBuilder policy = new StringBuilder();
        for (String type : new String[] {"java.lang.String", "java.lang.Integer", "java.lang.Boolean", "java.lang.Long",
            "java.util.ArrayList", "java.util.HashMap", "java.util.HashSet", "java.util.LinkedHashMap", "java.util.Date",
            "java.lang.Exception", "java.lang.Throwable", "java.lang.RuntimeException",
            "com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException", "com.google.gwt.user.client.rpc.RpcTokenException",
            "[I", "[Ljava.lang.String;"})
        {
            // Each policy line is a type name followed by true, which marks the type serializable.
            policy.append(type).append(", true\n");
        }
        // This path is relative to the working directory, so the main classes must already be
        // compiled under target/classes from where the tests run.
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes))
        {
            // Stream.toArray returns Object[], hence the cast to Path below.
            for (Object file : files.toArray())
            {
                String name = classes.relativize((Path) file).toString();
                // Keeps only class files whose relative path contains a shared folder, including
                // nested classes such as Outer$Inner.class.
                if (name.endsWith(".class") && name.contains("/shared/"))
                {
                    // Drops the six characters of .class and turns slashes into dots:
                    // com/x/shared/A.class becomes com.x.shared.A.
                    String type = name.substring(0, name.length() - 6).replace('/', '.');
                    // Each shared type is listed twice: once as itself and once as its array type
                    // in JVM form, [Lcom.x.shared.A;.
                    policy.append(type).append(", true\n[L").append(type).append(";, true\n");
                }
            }
        }
        return policy.toString();
    }

    /**
     * Calls a method of a service.
     * @param a_service the relative path of the service, such as "backend"
     * @param a_interface its RemoteService interface
     * @param a_cookie the session cookie, such as "JSESSIONID=..."
     * @return the result, or the exception the service threw
     */
    public Object call(String a_service, Class<?> a_interface, String a_method, String a_cookie, Object... a_arguments) throws Exception
    {
        // The last public method with the given name and argument count wins, so overloads with
        // the same count are not told apart by parameter type.
        Method method = null;
        for (Method candidate : a_interface.getMethods())
        {
            if (candidate.getName().equals(a_method) && candidate.getParameterTypes().length == a_arguments.length)
            {
                method = candidate;
            }
        }
        // Writes version 7 of the stream format, which matches the leading 7 that toClientFormat
        // writes.
        ServerSerializationStreamWriter writer = new ServerSerializationStreamWriter(m_policy, 7);
        writer.prepareToWrite();
        // The request order is: interface name, method name, parameter count, one type signature
        // per parameter, then the values.
        writer.writeString(a_interface.getName());
        writer.writeString(a_method);
        writer.writeInt(a_arguments.length);
        for (Class<?> type : method.getParameterTypes())
        {
            // Only boolean and int are mapped to the signatures Z and I; every other parameter
            // type is written by its class name.
            writer.writeString(type == boolean.class ? "Z" : type == int.class ? "I" : type.getName());
        }
        for (int i = 0; i < a_arguments.length; i++)
        {
            // Each value is written against the declared parameter type, so the writer records the
            // concrete class where it differs.
            writer.serializeValue(a_arguments[i], method.getParameterTypes()[i]);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(m_app.url("/" + m_module + "/" + a_service)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        // GWT's RemoteServiceServlet rejects requests without this header; the value reuses
        // STRONG_NAME.
        connection.setRequestProperty("X-GWT-Permutation", STRONG_NAME);
        connection.setRequestProperty("X-GWT-Module-Base", m_app.url("/" + m_module + "/"));
        // Without a cookie, the request is sent with no session.
        if (a_cookie != null)
        {
            connection.setRequestProperty("Cookie", a_cookie);
        }
        try (OutputStream out = connection.getOutputStream())
        {
            // The module base URL and STRONG_NAME go first among the payload strings, which is
            // where the server reads them to find the policy.
            out.write(toClientFormat(writer.toString(), m_app.url("/" + m_module + "/"), STRONG_NAME).getBytes(StandardCharsets.UTF_8));
        }
        WebApp.Response response = new WebApp.Response(connection);
        // A GWT RPC answer starts with //OK or //EX. Any other body, or any status other than 200,
        // becomes an IOException that carries the body.
        if (response.status != 200 || !response.body.startsWith("//"))
        {
            throw new IOException("RPC failed with status " + response.status + ": " + response.body);
        }
        // The resolver ignores its arguments and returns the local policy for any module base and
        // strong name.
        ServerSerializationStreamReader reader = new ServerSerializationStreamReader(getClass().getClassLoader(), (a_base, a_strongName) -> m_policy);
        // substring(4) drops the four-character //OK or //EX prefix. "base" and STRONG_NAME are
        // added as the two leading strings that the reader takes as module base and strong name
        // for the resolver.
        reader.prepareToRead(toClientFormat(response.body.substring(4), "base", STRONG_NAME));
        if (response.body.startsWith("//EX"))
        {
            // An //EX payload holds the exception the service threw. It is returned here, not
            // thrown.
            return reader.readObject();
        }
        // A void method yields null without reading. Otherwise the value is read as the declared
        // return type.
        return method.getReturnType() == void.class ? null : reader.deserializeValue(method.getReturnType());
    }

    /**
     * @return the tokens and string table of a stream in the server's format (a JavaScript array)
     *         as a stream in the client's format; the strings given come first in the payload
     */
    @SuppressWarnings("unchecked")
    private static String toClientFormat(String a_serverStream, String... a_firstStrings)
    {
        // The server stream is a JavaScript array with its parts in reverse order: the tokens
        // first, then the string table, then the flags, with the version last.
        List<Object> array = (List<Object>) parse(a_serverStream, new int[] {0});
        // After reversing, index 0 is the version, 1 the flags, 2 the string table, and index 3
        // onward the tokens in reading order.
        Collections.reverse(array);
        // The string table is copied, so adding strings does not change the parsed list.
        List<Object> strings = new ArrayList<Object>((List<Object>) array.get(2));
        StringBuilder first = new StringBuilder();
        for (String string : a_firstStrings)
        {
            strings.add(string);
            // String references are 1-based. With a table of 5 strings, the first added string is
            // referenced as 6 and the second as 7.
            first.append(strings.size()).append('|');
        }
        // The client header is version 7, flags 0, then the table size, which includes the added
        // strings.
        StringBuilder stream = new StringBuilder("7|0|").append(strings.size()).append('|');
        for (Object string : strings)
        {
            // Backslashes are doubled first and then each pipe becomes \!, so a|b is written as
            // a\!b. Doing it in this order keeps the backslash of \! from being doubled.
            stream.append(((String) string).replace("\\", "\\\\").replace("|", "\\!")).append('|');
        }
        // References to the added strings come before the tokens, where the reader expects its
        // leading strings.
        stream.append(first);
        // Each parsed token is written back as its text, followed by a pipe.
        for (Object token : array.subList(3, array.size()))
        {
            stream.append(token).append('|');
        }
        return stream.toString();
    }

    /**
     * A recursive-descent parser over the server's array literal. All calls share one cursor in
     * a_position[0], so each resumes where the last stopped. It knows arrays, double-quoted
     * strings and bare tokens, and returns a bare token as its raw text.
     */
    private static Object parse(String a_text, int[] a_position)
    {
        char c = a_text.charAt(a_position[0]);
        if (c == '[')
        {
            List<Object> list = new ArrayList<Object>();
            a_position[0]++;
            // Loops until the closing bracket, stepping over the comma after each element, so
            // [1,2] yields the strings 1 and 2.
            while (a_text.charAt(a_position[0]) != ']')
            {
                list.add(parse(a_text, a_position));
                if (a_text.charAt(a_position[0]) == ',')
                {
                    a_position[0]++;
                }
            }
            // Moves past the closing bracket, so the caller sees the next comma or bracket.
            a_position[0]++;
            return list;
        }
        if (c == '"')
        {
            StringBuilder string = new StringBuilder();
            for (a_position[0]++; a_text.charAt(a_position[0]) != '"'; a_position[0]++)
            {
                char d = a_text.charAt(a_position[0]);
                if (d == '\\')
                {
                    // The cursor moves onto the escaped character.
                    char e = a_text.charAt(++a_position[0]);
                    if (e == 'u')
                    {
                        string.append((char) Integer.parseInt(a_text.substring(a_position[0] + 1, a_position[0] + 5), 16));
                        a_position[0] += 4;
                    }
                    else
                    {
                        // n, t, r and 0 map to their control characters. Any other escaped
                        // character, such as a quote or a backslash, stands for itself.
                        string.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == '0' ? '\0' : e);
                    }
                }
                else
                {
                    string.append(d);
                }
            }
            // Steps past the closing quote.
            a_position[0]++;
            return string.toString();
        }
        // A bare token runs up to the next comma or closing bracket, so 12 in [12,3] comes back as
        // the string "12", not as a number.
        int start = a_position[0];
        while (",]".indexOf(a_text.charAt(a_position[0])) < 0)
        {
            a_position[0]++;
        }
        return a_text.substring(start, a_position[0]);
    }

}
