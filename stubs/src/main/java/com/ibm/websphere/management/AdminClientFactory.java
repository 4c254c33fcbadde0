/*
 * Stand-in for IBM WebSphere's admin client library, which is not available here. Its admin clients
 * are connected to one in-process server that holds the AppManagement bean and passes its
 * notifications to the registered listeners.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.AdminException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

public final class AdminClientFactory {

    private AdminClientFactory() {
    }

    /**
     * Only the SOAP type passes and the port is merely parsed; host, credentials and security
     * settings are ignored and nothing connects, unlike WebSphere, which takes other connector
     * types and connects to the server.
     */
    public static AdminClient createAdminClient(Properties config) throws AdminException {
        if (!AdminClient.CONNECTOR_TYPE_SOAP.equals(config.get(AdminClient.CONNECTOR_TYPE))) {
            throw new AdminException("Unsupported connector type: " + config.get(AdminClient.CONNECTOR_TYPE));
        }
        try {
            Integer.parseInt(String.valueOf(config.get(AdminClient.CONNECTOR_PORT)));
        } catch (NumberFormatException e) {
            throw new AdminException("Invalid port: " + config.get(AdminClient.CONNECTOR_PORT));
        }
        return new LocalAdminClient();
    }

    /** Client of the in-process server; notifications of the AppManagement bean go to its listeners. */
    public static final class LocalAdminClient implements AdminClient {

        private static final ObjectName APP_MANAGEMENT;
        static {
            try {
                APP_MANAGEMENT = new ObjectName("WebSphere:type=AppManagement,name=AppManagement");
            } catch (MalformedObjectNameException e) {
                throw new IllegalStateException(e);
            }
        }

        private final List<Object[]> m_listeners = new ArrayList<Object[]>();
        private long m_sequence;

        @Override
        public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
            // A query matches only the AppManagement name here and ignores the QueryExp, unlike
            // WebSphere, which searches all the server's MBeans.
            return name.apply(APP_MANAGEMENT) ? Collections.singleton(APP_MANAGEMENT)
                    : Collections.<ObjectName>emptySet();
        }

        @Override
        public synchronized void addNotificationListener(ObjectName name, NotificationListener listener,
                NotificationFilter filter, Object handback) {
            m_listeners.add(new Object[] {listener, filter, handback});
        }

        @Override
        public synchronized void removeNotificationListener(ObjectName name, NotificationListener listener) {
            for (int i = m_listeners.size() - 1; i >= 0; i--) {
                if (m_listeners.get(i)[0] == listener) {
                    m_listeners.remove(i);
                }
            }
        }

        /** Sends a notification of the AppManagement bean to the listeners whose filter takes it. */
        public void sendNotification(String type, Object userData) {
            Notification notification = new Notification(type, APP_MANAGEMENT, ++m_sequence);
            notification.setUserData(userData);
            List<Object[]> listeners;
            synchronized (this) {
                listeners = new ArrayList<Object[]>(m_listeners);
            }
            for (Object[] entry : listeners) {
                NotificationFilter filter = (NotificationFilter) entry[1];
                if (filter == null || filter.isNotificationEnabled(notification)) {
                    ((NotificationListener) entry[0]).handleNotification(notification, entry[2]);
                }
            }
        }
    }
}
