/*
 * Stand-in for IBM WebSphere's admin client library, which is not available here: the progress of an
 * application management task, sent as the user data of a notification.
 */
package com.ibm.websphere.management.application;

import java.io.Serializable;

public class AppNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    public String taskName;
    public String taskStatus;

    public AppNotification(String taskName, String taskStatus) {
        this.taskName = taskName;
        this.taskStatus = taskStatus;
    }

    @Override
    public String toString() {
        return taskName + ": " + taskStatus;
    }
}
