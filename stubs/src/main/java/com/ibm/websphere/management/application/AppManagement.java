/*
 * Stand-in for IBM WebSphere's admin client library, which is not available here: the application
 * management bean.
 */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.exception.AdminException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Only five of WebSphere's AppManagement operations are declared here.
 */
public interface AppManagement {

    Vector<String> listApplications(Hashtable<?, ?> prefs, String workspaceId) throws AdminException;

    boolean checkIfAppExists(String appName, Hashtable<?, ?> prefs, String workspaceId) throws AdminException;

    void installApplication(String earPath, String appName, Hashtable<?, ?> options, String workspaceId)
            throws AdminException;

    void redeployApplication(String earPath, String appName, Hashtable<?, ?> options, String workspaceId)
            throws AdminException;

    String startApplication(String appName, Hashtable<?, ?> prefs, String workspaceId) throws AdminException;
}
