/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.panels;

public final class InstallSummaryPanel
{
    private InstallSummaryPanel()
    {
    }

    /**
     * @return a line of the summary: label and value
     */
    public static String addLine(String a_label, String a_value)
    {
        return a_label + ": " + a_value;
    }
}
