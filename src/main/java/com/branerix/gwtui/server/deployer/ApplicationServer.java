package com.branerix.gwtui.server.deployer;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This interface is the object that will communicate with the web server and
 * execute the commands (start,stop,etc). Each different web server
 * (Tomcat,WebLogic, Websphere, etc.) needs to be implemented in a concrete form
 * and provides the communication between the server and the Deployer. Every
 * Deployer needs to implement this interface in order for the Deployement
 * servlet to be able to send commands etc. to the Application Server and
 * interact with it.
 */
public interface ApplicationServer {
    /**
     * Initialises the Application Server
     * @param a_config Configuration
     */
    void init(ServletConfig a_config);

    /**
     * Prepares the archive for deployment by transferring and then unpacking
     * resources to the corresponding folder and sets up the server
     * configuration
     * @param a_target Path of the remote client
     * @param a_request HTTP request from the client
     * @return ResponseMessage from the web servers
     * @throws DeployerException when transfer or retrieval of information fails
     */
    ResponseMessage prepareArchive(String a_target, HttpServletRequest a_request) throws DeployerException;

    /**
     * Executes a command for the web server
     * @param a_target name of the application the command applies to
     * @param a_command command to execute
     * @param a_request HTTP request from the client
     * @param a_response HTTP response to the client
     * @return ResponseMessage describing the result of the command
     * @throws DeployerException when the command could not be executed
     */
    ResponseMessage executeCommand(String a_target, Command a_command, HttpServletRequest a_request,
            HttpServletResponse a_response) throws DeployerException;

    /**
     * Returns the type of the web server that is implementing the interface
     * @return type of web server
     */
    String getType();

    /**
     * Cleans up as a side effect of the deployer
     * @return true if successful, false if failed
     */
    boolean cleanup();

}
