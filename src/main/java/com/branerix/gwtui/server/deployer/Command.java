package com.branerix.gwtui.server.deployer;

/**
 * The commands that the workbench deployer servlet accepts in its <code>command</code> parameter.
 */
public enum Command {
    PING, DEPLOY, START, STOP, LIST;

    /**
     * Returns the command with the given name, regardless of case.
     * @param a_command name of the command
     * @return the command
     * @throws DeployerException when the name is missing or names no command
     */
    public static Command getCommand(final String a_command) throws DeployerException {
        for (Command command : values()) {
            if (command.name().equalsIgnoreCase(a_command)) {
                return command;
            }
        }
        throw new DeployerException("Unknown command: " + a_command);
    }
}
