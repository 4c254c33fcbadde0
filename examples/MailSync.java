/*
 * Publishes the Exchange notification port at a local address and registers one handler per
 * subscription id. It then posts hand-built SendNotification SOAP requests to that address and
 * prints each reply. Afterwards it runs one close task that succeeds and one that throws, on a
 * single-thread executor.
 */
import com.branerix.pim.synchronizer.msexchange.NotificationRegistry;
import com.branerix.pim.synchronizer.utils.CloseTask;
import com.microsoft.schemas.exchange.services._2006.messages.NotificationPortImpl;
import com.microsoft.schemas.exchange.services._2006.types.SubscriptionStatusType;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.ws.Endpoint;

/**
 * Example: publishes the Exchange push notification endpoint on a port of this machine, registers
 * notification services and posts notifications to it as Exchange does; then runs close tasks.
 *   examples/run MailSync.java [port]
 */
public class MailSync
{
    /**
     * Builds one notification message per subscription id, so repeating an id sends it twice in
     * the same request; returns the response body as text.
     */
    static String post(String a_url, String... a_subscriptionIds) throws Exception
    {
        StringBuilder messages = new StringBuilder();
        for (String id : a_subscriptionIds)
        {
            messages.append("<m:SendNotificationResponseMessage><m:Notification><t:SubscriptionId>").append(id)
                    .append("</t:SubscriptionId></m:Notification></m:SendNotificationResponseMessage>");
        }
        String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><soap:Body>"
                + "<m:SendNotification><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:SendNotification>"
                + "</soap:Body></soap:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(a_url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"http://schemas.microsoft.com/exchange/services/2006/messages/SendNotification\"");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(soap.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so the error stream
        // is read instead and a fault reply is still printed.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Reads the reply one byte at a time until end of stream; the bytes are decoded only at
        // the end, so multi-byte UTF-8 characters are never split.
        for (int b; (b = in.read()) >= 0;)
        {
            answer.write(b);
        }
        return answer.toString("UTF-8");
    }

    public static void main(String[] a_args) throws Exception
    {
        // Uses port 18490 unless the first argument names another.
        String url = "http://localhost:" + (a_args.length > 0 ? a_args[0] : "18490") + "/ExchangeNotificationService";
        Endpoint endpoint = Endpoint.publish(url, new NotificationPortImpl());
        try
        {
            // sub-1 prints how many notifications arrived in the message and keeps its
            // subscription by answering OK; sub-2 answers UNSUBSCRIBE.
            NotificationRegistry.register("sub-1", messages -> {
                System.out.println("sub-1 received " + messages.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().size() + " notifications");
                return SubscriptionStatusType.OK;
            });
            NotificationRegistry.register("sub-2", messages -> SubscriptionStatusType.UNSUBSCRIBE);
            // Three posts: two notifications for sub-1, then one each for sub-1 and sub-2 in a
            // single request, then one for an id with no registered handler.
            System.out.println(post(url, "sub-1", "sub-1"));
            System.out.println(post(url, "sub-1", "sub-2"));
            System.out.println(post(url, "sub-9"));
        }
        finally
        {
            // Stopping in finally frees the port even when a post throws.
            endpoint.stop();
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Closeable ok = () -> System.out.println("closed");
        Closeable failing = () -> { throw new java.io.IOException("disk gone"); };
        executor.submit(new CloseTask(ok)).get();
        try
        {
            // get wraps whatever the task threw in an ExecutionException, so the IOException is
            // printed as its cause.
            executor.submit(new CloseTask(failing)).get();
        }
        catch (ExecutionException e)
        {
            System.out.println("close failed: " + e.getCause());
        }
        executor.shutdown();
    }
}
