package com.branerix.gwtui.server.deployer;

/**
 * Thrown when the deployer fails to prepare an archive or to execute a command.
 */
public class DeployerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeployerException(final String a_message) {
        super(a_message);
    }

    public DeployerException(final String a_message, final Throwable a_cause) {
        super(a_message, a_cause);
    }
}
