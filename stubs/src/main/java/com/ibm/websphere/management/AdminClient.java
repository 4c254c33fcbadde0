/*
 * Stand-in for IBM WebSphere's admin client library, which is not available here: the connection to
 * a server's management beans, with the connection property names.
 */
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

public interface AdminClient {

    String CONNECTOR_HOST = "host";
    String CONNECTOR_PORT = "port";
    String CONNECTOR_TYPE = "type";
    String CONNECTOR_TYPE_SOAP = "SOAP";
    String CONNECTOR_SECURITY_ENABLED = "securityEnabled";
    String USERNAME = "username";
    String PASSWORD = "password";

    Set<ObjectName> queryNames(ObjectName name, QueryExp query);

    void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
            Object handback);

    void removeNotificationListener(ObjectName name, NotificationListener listener);
}
