package com.branerix.pim.synchronizer.msexchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The notification services of the Exchange subscriptions, by subscription id.
 */
public final class NotificationRegistry
{
    private static final Map<String, INotificationService> SERVICES = new ConcurrentHashMap<String, INotificationService>();

    private NotificationRegistry()
    {
    }

    public static void register(String a_subscriptionId, INotificationService a_service)
    {
        SERVICES.put(a_subscriptionId, a_service);
    }

    /**
     * @return the service of the subscription, null when none is registered
     */
    public static INotificationService getService(String a_subscriptionId)
    {
        return SERVICES.get(a_subscriptionId);
    }
}
