/*
 * Stand-in for IBM WebSphere's admin client library, which is not available here: reads an EAR and
 * offers one deployment task, the mapping of its web modules to virtual hosts, whose saved data
 * become the install options.
 */
package com.ibm.websphere.management.application.client;

import com.ibm.websphere.management.exception.AdminException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AppDeploymentController {

    private final Hashtable<Object, Object> m_prefs;
    private final List<AppDeploymentTask> m_tasks = new ArrayList<AppDeploymentTask>();
    private int m_current;

    private AppDeploymentController(Hashtable<Object, Object> prefs) {
        m_prefs = prefs;
    }

    public static AppDeploymentController readArchive(String earPath, Hashtable<Object, Object> prefs)
            throws AdminException {
        AppDeploymentController controller = new AppDeploymentController(prefs);
        Properties bindings = (Properties) prefs.get("usedefaultbindings");
        String virtualHost = bindings == null ? "default_host" : bindings.getProperty("defaultbinding.virtual.host");
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] {"webModule", "uri", "virtualHost"});
        try {
            ZipFile ear = new ZipFile(earPath);
            try {
                if (ear.getEntry("META-INF/application.xml") == null) {
                    throw new AdminException("No META-INF/application.xml in " + earPath);
                }
                for (Enumeration<? extends ZipEntry> e = ear.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".war")) {
                        rows.add(new String[] {name.substring(0, name.length() - 4), name, virtualHost});
                    }
                }
            } finally {
                ear.close();
            }
        } catch (IOException e) {
            throw new AdminException("Can't read " + earPath + ": " + e.getMessage());
        }
        // Only this one MapWebModToVH task is offered, its rows taken from the archive's .war
        // entry names, unlike WebSphere, which offers its full set of deployment tasks.
        controller.m_tasks.add(new AppDeploymentTask(rows.toArray(new String[rows.size()][])));
        return controller;
    }

    public AppDeploymentTask getFirstTask() {
        m_current = 0;
        return m_tasks.isEmpty() ? null : m_tasks.get(0);
    }

    public AppDeploymentTask getNextTask() {
        m_current++;
        return m_current < m_tasks.size() ? m_tasks.get(m_current) : null;
    }

    public void saveAndClose() {
        // Only the task cursor moves here, unlike WebSphere, which saves the task data.
        m_current = m_tasks.size();
    }

    public Hashtable<Object, Object> getAppDeploymentSavedResults() {
        Hashtable<Object, Object> results = new Hashtable<Object, Object>(m_prefs);
        results.put("MapWebModToVH", m_tasks.get(0).getTaskData());
        return results;
    }
}
