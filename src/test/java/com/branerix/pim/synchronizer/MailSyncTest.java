/*
 * Publishes the Exchange notification port on a free local port with JAX-WS and posts raw SOAP
 * SendNotification envelopes to it. The first test checks that messages reach the handler
 * registered in NotificationRegistry for their subscription id, that the answered
 * SubscriptionStatus comes from those handlers, and that an unregistered id gives a SOAP fault.
 * The second test runs CloseTask on a single-thread executor. It checks that CloseTask closes its
 * resource once and that a failing close reaches the caller through the Future.
 */
package com.branerix.pim.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.pim.synchronizer.msexchange.NotificationRegistry;
import com.branerix.pim.synchronizer.utils.CloseTask;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.NotificationPortImpl;
import com.microsoft.schemas.exchange.services._2006.messages.SendNotificationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.SubscriptionStatusType;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.ws.Endpoint;

import org.junit.Test;

/**
 * The Exchange push notification endpoint and the close task of the mail synchronizer.
 */
public class MailSyncTest
{
    /**
     * Builds one SendNotificationResponseMessage per given id inside a SOAP 1.1 envelope that
     * declares the Exchange messages and types namespaces, and returns the response body as text.
     */
    private static String post(String a_url, String... a_subscriptionIds) throws Exception
    {
        StringBuilder messages = new StringBuilder();
        for (String id : a_subscriptionIds)
        {
            messages.append("<m:SendNotificationResponseMessage><m:Notification><t:SubscriptionId>").append(id)
                    .append("</t:SubscriptionId></m:Notification></m:SendNotificationResponseMessage>");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(a_url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                    + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><soap:Body><m:SendNotification>"
                    + "<m:ResponseMessages>" + messages + "</m:ResponseMessages></m:SendNotification></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or more has its body on the error stream, where a SOAP 1.1 fault arrives
        // with status 500. Without this, getInputStream would throw instead of returning the fault
        // text.
        try (Scanner in = new Scanner(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8"))
        {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // body as one token. An empty body would make next() throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void notificationsGoToTheServiceOfTheirSubscription() throws Exception
    {
        int port;
        // Binding to port 0 lets the system pick a free port, and closing the socket again frees
        // that port for Endpoint.publish.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/ExchangeNotificationService";
        Endpoint endpoint = Endpoint.publish(url, new NotificationPortImpl());
        try
        {
            final List<List<String>> calls = new ArrayList<List<String>>();
            // The sub-1 handler records, for each call, the subscription ids of the messages it
            // got and answers OK. The sub-2 handler always answers UNSUBSCRIBE.
            NotificationRegistry.register("sub-1", (ArrayOfResponseMessagesType a_messages) -> {
                List<String> ids = new ArrayList<String>();
                a_messages.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().forEach(
                        e -> ids.add(((SendNotificationResponseMessageType) e.getValue()).getNotification().getSubscriptionId()));
                calls.add(ids);
                return SubscriptionStatusType.OK;
            });
            NotificationRegistry.register("sub-2", a_messages -> SubscriptionStatusType.UNSUBSCRIBE);

            // Two sub-1 messages in one post are expected to reach the handler in a single call
            // holding both, so calls gets one entry of size 2. (?s) lets .* cross line breaks in
            // the response.
            assertTrue(post(url, "sub-1", "sub-1").matches("(?s).*SubscriptionStatus>OK</.*"));
            assertEquals(1, calls.size());
            assertEquals(2, calls.get(0).size());
            // Here sub-1 answers OK and sub-2 answers Unsubscribe within one post, and the
            // response is expected to contain the Unsubscribe status.
            assertTrue(post(url, "sub-1", "sub-2").matches("(?s).*SubscriptionStatus>Unsubscribe</.*"));
            // sub-9 has no handler, so the fault text must match the string below exactly as
            // written.
            String fault = post(url, "sub-9");
            assertTrue(fault, fault.contains("<faultstring>No notification service found for subcription id sub-9</faultstring>"));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            endpoint.stop();
        }
    }

    @Test
    public void closeTaskClosesOnceAndHandsBackTheFailure() throws Exception
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            AtomicInteger closed = new AtomicInteger();
            // Each close() on this Closeable increments the counter, so a value of 1 shows the
            // task closed the resource exactly once.
            Closeable resource = closed::incrementAndGet;
            executor.submit(new CloseTask(resource)).get();
            assertEquals(1, closed.get());
            IOException failure = new IOException("disk gone");
            try
            {
                // The lambda throws one fixed IOException instance, and the test expects the
                // ExecutionException from get() to carry that same instance as its cause.
                executor.submit(new CloseTask(() -> { throw failure; })).get();
                // This line sits outside the catch, so it fails the test whenever get() returns
                // normally, and its AssertionError is not swallowed by the catch of
                // ExecutionException.
                assertTrue("no failure", false);
            }
            catch (ExecutionException e)
            {
                assertTrue(e.getCause() == failure);
            }
        }
        finally
        {
            // Shutting down lets the single worker thread end after the submitted tasks.
            executor.shutdown();
        }
    }
}
