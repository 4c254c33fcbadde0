/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.base;

import com.branerix.install.InstallerSupport;

/**
 * The part of the install summary that a unit adds.
 */
public abstract class BaseSummaryAction
{
    protected InstallerSupport m_support;

    public void setInstallerSupport(InstallerSupport a_support)
    {
        m_support = a_support;
    }

    public abstract String getKey();

    public abstract String getSummaryText(String a_indent);
}
