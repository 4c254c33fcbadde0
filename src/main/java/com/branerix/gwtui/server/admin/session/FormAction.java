package com.branerix.gwtui.server.admin.session;

/**
 * A long-running action that a screen starts and whose progress it shows.
 */
public interface FormAction
{
    /** Starts the action in the background. */
    void start();

    /** @return whether the action is running */
    boolean isBusy();

    /** @return the progress report so far */
    String getReport();

    /** @return whether the finished action succeeded */
    boolean isSuccessful();

    /** @return the key of the message that tells of a failure */
    String getLabel();
}
