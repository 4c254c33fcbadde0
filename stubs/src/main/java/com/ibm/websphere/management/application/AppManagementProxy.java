/*
 * Stand-in for IBM WebSphere's admin client library, which is not available here. The in-process
 * server keeps the installed applications and the server each was mapped to; an install reads the
 * EAR and reports its outcome as notifications to the client's listeners.
 */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory.LocalAdminClient;
import com.ibm.websphere.management.exception.AdminException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipFile;

public final class AppManagementProxy implements AppManagement {

    private static final String NOTIFICATION_TYPE = "websphere.admin.appmgmt";
    /** Installed applications and the target each one's modules were mapped to. */
    private static final Map<String, String> APPLICATIONS = new TreeMap<String, String>();

    private final LocalAdminClient m_client;

    private AppManagementProxy(LocalAdminClient client) {
        m_client = client;
    }

    public static AppManagement getJMXProxyForClient(AdminClient client) {
        // Only the stub's LocalAdminClient passes this cast, unlike WebSphere, which builds the
        // proxy over any AdminClient.
        return new AppManagementProxy((LocalAdminClient) client);
    }

    @Override
    public Vector<String> listApplications(Hashtable<?, ?> prefs, String workspaceId) {
        synchronized (APPLICATIONS) {
            return new Vector<String>(APPLICATIONS.keySet());
        }
    }

    @Override
    public boolean checkIfAppExists(String appName, Hashtable<?, ?> prefs, String workspaceId) {
        synchronized (APPLICATIONS) {
            return APPLICATIONS.containsKey(appName);
        }
    }

    @Override
    public void installApplication(String earPath, String appName, Hashtable<?, ?> options, String workspaceId) {
        install(earPath, appName, options);
    }

    @Override
    public void redeployApplication(String earPath, String appName, Hashtable<?, ?> options, String workspaceId) {
        synchronized (APPLICATIONS) {
            APPLICATIONS.remove(appName);
        }
        m_client.sendNotification(NOTIFICATION_TYPE, new AppNotification("UninstallApplication", "Completed"));
        install(earPath, appName, options);
    }

    @Override
    public String startApplication(String appName, Hashtable<?, ?> prefs, String workspaceId) throws AdminException {
        synchronized (APPLICATIONS) {
            if (!APPLICATIONS.containsKey(appName)) {
                throw new AdminException("Application not installed: " + appName);
            }
            return APPLICATIONS.get(appName);
        }
    }

    /**
     * The install runs synchronously, so the listeners get the InstallApplication notification
     * before the call returns, unlike WebSphere, where installApplication only starts the task.
     */
    private void install(String earPath, String appName, Hashtable<?, ?> options) {
        String status = "Failed";
        try {
            ZipFile ear = new ZipFile(earPath);
            try {
                if (ear.getEntry("META-INF/application.xml") != null) {
                    Map<?, ?> moduleToServer = (Map<?, ?>) options.get("moduleToServer");
                    synchronized (APPLICATIONS) {
                        APPLICATIONS.put(appName, String.valueOf(moduleToServer.get("*")));
                    }
                    status = "Completed";
                }
            } finally {
                ear.close();
            }
        } catch (IOException e) {
            status = "Failed";
        }
        m_client.sendNotification(NOTIFICATION_TYPE, new AppNotification("InstallApplication", status));
    }
}
