/*
 * Stand-in for IBM WebSphere's admin client library, which is not available here: one step of an
 * application deployment, its data a table whose first row names the columns.
 */
package com.ibm.websphere.management.application.client;

public class AppDeploymentTask {

    private String[][] m_taskData;

    AppDeploymentTask(String[][] taskData) {
        m_taskData = taskData;
    }

    public String[][] getTaskData() {
        return m_taskData;
    }

    public void setTaskData(String[][] taskData) {
        m_taskData = taskData;
    }
}
