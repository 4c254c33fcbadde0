package com.branerix.gwtui.server.admin.session;

/**
 * How often the web UI asks the ERP server for system messages.
 */
public enum SystemMessagePoll
{
    s15, s30, m1, m2, m5;

    /**
     * @return the value that stands for this interval in a list box
     */
    public int enumValue()
    {
        return ordinal() + 1;
    }
}
