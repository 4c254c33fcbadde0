package com.branerix.gwtui.server.deployer;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.application.AppNotification;
import com.ibm.websphere.management.application.client.AppDeploymentController;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.websphere.management.exception.AdminException;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.WebsphereSettings;
import com.branerix.gwtui.server.util.EarUtil;
import com.branerix.gwtui.server.webserver.WebsphereAdmin;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * WebSphere Application Server Implementation. Provide a ResponseMessage
 * object containing the status.
 */
public class WebSphereApplicationServer implements ApplicationServer {
  // Maximum time in ms to wait for the installation to complete.
  private static final int TIMEOUT = 3600000; // 60 minutes
  private ConfigManager m_configManager;
  /**
   * Holds the archive built by the PUT request of each target until the later GET deploys it and
   * cleanup deletes it. The servlet keeps one instance, so the requests of all clients share it.
   */
  private final Map<String, File> m_earFiles = Collections.synchronizedMap(new HashMap<String, File>());
  /** The target of the command that this request thread executes, whose archive cleanup deletes. */
  private final ThreadLocal<String> m_target = new ThreadLocal<String>();
  private static final Logger LOG = ESAPI.getLogger(WebSphereApplicationServer.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ServletConfig a_config) {
    m_configManager = ContextListener.getConfigManager(a_config.getServletContext());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResponseMessage prepareArchive(String a_target, HttpServletRequest a_request) throws DeployerException {
    // The target name is passed for all five name arguments of createEAR. Any failure while
    // reading the stream or building the EAR ends up as a DeployerException, which the servlet
    // reports as 500.
    File earFile;
    try {
      // Get the inputstream which has the application
      final ServletInputStream inputStream = a_request.getInputStream();

      // Create the EAR File from the Web Archive File
      earFile = EarUtil.createEAR(inputStream, a_target, a_target, a_target, a_target, a_target);
    } catch (Exception e) {
      throw new DeployerException("Failed to transform the WAR into EAR");
    }

    // Check whether or not the EAR File has been created
    if (earFile != null) {
      m_earFiles.put(a_target, earFile);
      // EAR File created, set the HTTP status code on 'OK'
      return new ResponseMessage("WAR file conversion to EAR file has been succeeded.", HttpServletResponse.SC_OK);
    }
    // EAR File has not been created, set the HTTP status code on 'Internal
    // Server Error'
    return new ResponseMessage("Failed to convert the WAR File to an EAR File",
        HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResponseMessage executeCommand(String a_target, Command a_command, HttpServletRequest a_request,
      HttpServletResponse a_response) throws DeployerException {
    m_target.set(a_target);
    // Initial message given to the user, gets overwritten by listener actions
    ResponseMessage rMessage = new ResponseMessage("Executing command, nothing executed",
        HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    WebsphereAdmin wsAdmin;

    try {
      // Retrieve the Websphere Application Server configuration
      wsAdmin = WebsphereAdmin.getInstance(m_configManager);

      // Create the Connection instance for communicating with the Websphere
      // server
      wsAdmin.connect();
    } catch (DeployerException e) {
      // Only DeployerException from getInstance or connect is turned into a response here. Other
      // exceptions pass to the caller.
      return new ResponseMessage("Failed to create the SOAP connection", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    // Filter out the deploy and start command only
    switch (a_command) {
    case DEPLOY:
      // Needs an earlier prepareArchive of this target. Without one, its archive is null and
      // DEPLOY cannot run.
      deployApplication(m_earFiles.get(a_target).getAbsolutePath(), a_target, rMessage, wsAdmin);
      break;
    case START:
      startApplication(a_target, rMessage, wsAdmin);
      break;
    // Any other command returns the initial message with status 500.
    default:
      break;
    }

    return rMessage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return "websphere";
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.branerix.gwtui.server.deployer.ApplicationServer#cleanup()
   */
  @Override
  public boolean cleanup() {
    try {
      final File earFile = m_earFiles.remove(m_target.get());
      if (earFile != null) {
        // Strips the name from its last ".ear". For example, /tmp/x/app.ear gives directory /tmp/x
        // and base name app.
        EarUtil.deleteEarFile(earFile.getParent(), earFile.getName().substring(0,
            earFile.getName().lastIndexOf(".ear")));
      }
    } catch (IOException e) {
      // A false result only gets logged by the servlet. The request still completes.
      return false;
    }
    return true;
  }

  /**
   * This method will install the EAR file. If it succeeds or not will be handle
   * by the listener
   * 
   * @param a_earFilePath .ear file to install
   * @param a_appName Name of the application
   * @param a_responseMessage
   * @throws DeployerException
   */
  private void deployApplication(String a_earFilePath, String a_appName, ResponseMessage a_responseMessage,
      WebsphereAdmin a_wsAdmin) throws DeployerException {
    WebsphereListener listener = null;
    try {
      final WebsphereSettings wsSettings = m_configManager.getProperties().getWebsphereSettings();
      final String target = "WebSphere:cell=" + wsSettings.getCell() + ",node=" + wsSettings.getNode() + ",server="
          + wsSettings.getServerName();

      // Next, read in the archive
      final Hashtable<Object, Object> prefs = new Hashtable<Object, Object>();
      prefs.put("app.client.locale", Locale.getDefault());

      final Properties defaultBnd = new Properties();
      prefs.put("usedefaultbindings", defaultBnd);
      // Default bindings map web modules to the default_host virtual host.
      defaultBnd.put("defaultbinding.virtual.host", "default_host");

      final AppDeploymentController controller = AppDeploymentController.readArchive(a_earFilePath, prefs);
      AppDeploymentTask task = controller.getFirstTask();
      // Each task's data is written back unchanged, so every deployment step keeps its default
      // values.
      while (task != null) {
        final String[][] data = task.getTaskData();
        task.setTaskData(data);
        task = controller.getNextTask();
      }
      controller.saveAndClose();

      // Get the App Saved Results and then values to assign a server to all
      // modules need to be set
      final Hashtable<Object, Object> options = controller.getAppDeploymentSavedResults();
      // The saved results are the options for the install or redeploy call below. The locale is
      // set again here because these are new options, not the readArchive prefs.
      options.put("app.client.locale", Locale.getDefault());
      final Hashtable<Object, Object> module2server = new Hashtable<Object, Object>();
      // The "*" key assigns every module to the single server built above, for example
      // WebSphere:cell=c1,node=n1,server=server1.
      module2server.put("*", target);
      options.put("moduleToServer", module2server);

      // Create a new notification filter object
      final NotificationFilterSupport myFilter = new NotificationFilterSupport();
      // Only application-management notifications get through. The listener is registered before
      // the install or redeploy call, so a quick completion still reaches it.
      myFilter.enableType("websphere.admin.appmgmt");

      // Add a notification listener
      listener = new WebsphereListener(myFilter, "Install: " + a_appName, "InstallApplication", a_responseMessage,
          Thread.currentThread(), a_wsAdmin.getAdminClient());

      boolean redeploy = false;
      // Check to see if the application exists on the server,
      // if it exists reinstall or install the message
      if (a_wsAdmin.getSOAPconnection().checkIfAppExists(a_appName, new Hashtable<Object, Object>(), null)) {
        LOG.info(Logger.EVENT_UNSPECIFIED,
            "!! Websphere deployment message received: Application exists, initiating a redeploy");
        redeploy = true;
        // On a redeploy the application is not started after the wait.
        a_wsAdmin.getSOAPconnection().redeployApplication(a_earFilePath, a_appName, options, null);
      } else {
        LOG.info(Logger.EVENT_UNSPECIFIED,
            "!! Websphere deployment message received: Application doesn't exist, initiating an install");
        a_wsAdmin.getSOAPconnection().installApplication(a_earFilePath, a_appName, options, null);
      }

      // Wait till installation completes
      try {
        // Blocks this request thread for up to 60 minutes. The listener interrupts it on a
        // Completed or Failed InstallApplication event. If the full sleep runs out, the outcome is
        // reported as a timeout.
        Thread.sleep(TIMEOUT);
        a_responseMessage.setResponseMessage("Timeout occured trying to install the application: " + a_appName);
        a_responseMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (final InterruptedException ie) {
        // When the Thread is interrupted start the application when appropriate
        if (!redeploy && a_responseMessage.getResponseCode() == HttpServletResponse.SC_OK) {
          // Runs only after a Completed event; after a Failed one the failure stays the answer.
          startApplication(a_appName, a_responseMessage, a_wsAdmin);
        }
      }
    } catch (final Exception e) {
      // Every failure is rewrapped here, including a DeployerException thrown by startApplication.
      a_responseMessage.setResponseMessage("Error occured trying to install the application: " + a_appName);
      a_responseMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      throw new DeployerException("Deploying the application on the Websphere server has failed.");
    } finally {
      // After a timeout or a failure no event removed the listener, and it would later interrupt
      // this pooled thread.
      if (listener != null) {
        listener.remove();
      }
    }

  }

  private void startApplication(String a_appName, ResponseMessage a_responseMessage, WebsphereAdmin a_wsAdmin)
      throws DeployerException {
    String startValue = "";
    final Hashtable<Object, Object> prefs = new Hashtable<Object, Object>();
    try {

      // When the application exists start it
      if (a_wsAdmin.getSOAPconnection().checkIfAppExists(a_appName, prefs, null)) {
        startValue = a_wsAdmin.getSOAPconnection().startApplication(a_appName, prefs, null);

        // Start of application succeeded
        if (!startValue.equals("")) {
          // Application install succeeded
          if (a_responseMessage.getResponseCode() == HttpServletResponse.SC_OK) {
            a_responseMessage.setResponseMessage("Application: " + a_appName + " is deployed and succesfully started");
          } else {
            a_responseMessage.setResponseMessage("Succesfully started the application: " + a_appName);
            a_responseMessage.setResponseCode(HttpServletResponse.SC_OK);
          }
        } else {
          a_responseMessage.setResponseMessage("Error trying to start the application: " + a_appName);
          a_responseMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      } else {
        a_responseMessage.setResponseMessage("Application doesn't exist on the server: " + a_appName);
        a_responseMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    } catch (final AdminException e) {
      a_responseMessage.setResponseMessage("Error trying to start the application: " + a_appName);
      a_responseMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      throw new DeployerException("Starting the application on the Websphere server has failed.");
    }
  }

  /**
   * NotificationListener which hold the construction logic for generating a
   * listener for events coming from the application server, in this case the
   * Websphere server
   */
  private static class WebsphereListener implements NotificationListener {
    private AdminClient m_soap;
    private NotificationFilterSupport m_myFilter;
    private Object m_handback;
    private ObjectName m_object;
    private String m_eventTypeToCheck;
    private ResponseMessage m_responseMessage;
    private Thread m_parent;

    /**
     * Initialize and Construct the listener
     * 
     * @param nfs NotificationFilterSupport object for registering the
     *          notification
     * @param h Handback object
     * @param eType (String) Type of the event which will be checked to fire the
     *          right event
     * @param response (ResponseMessage) Object for setting the response back to
     *          the client
     * @param parent the waiting parent thread, interrupted when the task has
     *          finished
     * @param soapClient
     * @throws Exception
     */
    public WebsphereListener(NotificationFilterSupport nfs, Object h, String eType, ResponseMessage response,
        Thread parent, AdminClient soapClient) throws Exception {

      m_soap = soapClient;
      m_myFilter = nfs;
      m_handback = h;
      m_eventTypeToCheck = eType;
      m_responseMessage = response;
      m_parent = parent;

      // Register the listener on the right description object
      final Iterator iter = m_soap.queryNames(new ObjectName("WebSphere:type=AppManagement,*"), null).iterator();
      // Uses the first AppManagement MBean found. If there is none, next() throws, and
      // deployApplication turns that into a DeployerException.
      m_object = (ObjectName) iter.next();
      WebSphereApplicationServer.LOG.info(Logger.EVENT_UNSPECIFIED,
          "!! Websphere deployment message received: Deployment going to happen on : " + m_object);
      // The handback passed here comes back in handleNotification, where it is only logged.
      soapClient.addNotificationListener(m_object, this, m_myFilter, m_handback);
    }

    /** Removes the listener; one that an event removed already is left as it is. */
    void remove() {
      try {
        m_soap.removeNotificationListener(m_object, this);
      } catch (final Exception ex) {
        // removed already
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleNotification(Notification notf, Object handback) {

      final AppNotification ev = (AppNotification) notf.getUserData();
      WebSphereApplicationServer.LOG.info(Logger.EVENT_UNSPECIFIED, "!! Websphere deployment message received: (handback obj= "
          + handback + "): " + ev);

      // Events for other task names are ignored, and so are statuses other than Completed and
      // Failed.
      if (ev.taskName.equals(m_eventTypeToCheck)) {
        // Taskname is Installapplication and taskstatus is Completed
        if (ev.taskStatus.equals("Completed") && ev.taskName.equals("InstallApplication")) {
          m_responseMessage.setResponseMessage("Command succesfully executed");
          m_responseMessage.setResponseCode(HttpServletResponse.SC_OK);
          try {
            // The listener is removed before the waiting thread is woken, so no later event can
            // change the message. If the removal throws, the parent is never interrupted and waits
            // out the full timeout.
            m_soap.removeNotificationListener(m_object, this);
            m_parent.interrupt();
          } catch (final Exception ex) {
            m_responseMessage.setResponseMessage("");
            m_responseMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
        } else if (ev.taskStatus.equals("Failed")) {
          // For a Failed status the listener only checks the task name against the one it was
          // given.
          m_responseMessage.setResponseMessage("Failed to execute the command");
          m_responseMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          try {
            m_soap.removeNotificationListener(m_object, this);
            m_parent.interrupt();
          } catch (final Exception ex) {
            m_responseMessage.setResponseMessage("");
            m_responseMessage.setResponseCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
        }
      }
    }
  }

}
