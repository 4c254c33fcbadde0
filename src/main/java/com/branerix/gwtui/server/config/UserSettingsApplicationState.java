package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.config.session.DebugSettings;
import com.branerix.gwtui.server.config.session.UserEnvironments;
import com.branerix.gwtui.server.config.session.UserProfiles;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.server.io.WebServerFileDownloader;
import com.branerix.gwtui.server.io.WebServerFileUploader;
import com.branerix.gwtui.server.web.WebSession;
import com.branerix.gwtui.server.web.WebSessionManager;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SaveCustomizationsInfo;
import com.branerix.gwtui.shared.SelectActivityInfo;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.UserInfo;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.SimpleCommand;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.events.SimpleEvent;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * Manages the user level configuration sessions.
 */

public class UserSettingsApplicationState extends ApplicationState
  {
  private static final Logger LOG = ESAPI.getLogger(UserSettingsApplicationState.class);
  
  /**
   * Code of the single menu node under the root; getChildNodes fills it.
   */
  private static final String SETTINGS_MENU_CODE = "muigwt100";
  
  /** Code of session for user level environment configuration */
  public static final String ENVIRONMENTS_SESSION_CODE = "uigwt0101m000";
  
  /** Code of the session for  user level profile configuration */
  public static final String USERPROFILES_SESSION_CODE = "uigwt0102m000";

  /** Code of session for user level debug level configuration */
  private static final String DEBUG_SESSION_CODE = "uigwt0105m000";

  /**
   * The manager of the web sessions of this application.
   */

  protected WebSessionManager m_manager = new WebSessionManager();
  private final String m_startupSession;
  private final boolean m_fromMingle;

  /**
   * Standard constructor.
   * @param a_applicationId The application ID (unique per user)
   * @param a_sessionState  The session state
   * @param startupSession  The code of the session to start on startup, may be <code>null</code>
   * @param fromMingle      If the connection was created out of the Mingle
   */
  
  public UserSettingsApplicationState(String a_applicationId, SessionState a_sessionState, String startupSession, boolean fromMingle)
    {
    super(a_applicationId, a_sessionState);
    m_startupSession = startupSession;
    m_fromMingle = fromMingle;
    
    LOG.info(Logger.EVENT_SUCCESS, "Created UserSettingsApplicationState, applicationId:" + a_applicationId);
    }

  /**
   * Nothing to wait for.
   */
  
  @Override
  public void waitForConnected() throws Exception
    {
    // ignore
    }
  
  /**
   * Initializes a UI connection and returns the basic structure for
   * the portal page.
   */
  
  @Override
  public ConnectResult initUIConnection(ClientInfo a_clientInfo) throws Exception
    {
    UserInfo userInfo = new UserInfo();
    userInfo.setMenuTree(true);
    // SHOWLOG and ABOUT are always offered; CLASSICDEBUG only when cloud is not enabled.
    EnumSet<UserInfo.Capability> capabilities = EnumSet.of(UserInfo.Capability.SHOWLOG, UserInfo.Capability.ABOUT);
    if (!getConfigManager().isCloudEnabled())
      {
      capabilities.add(UserInfo.Capability.CLASSICDEBUG);
      }
    userInfo.setCapabilities(capabilities);
    // This only tells the client that startup sessions exist; getStartupSessions starts them when
    // the client asks.
    if (m_startupSession != null)
      {
      userInfo.setStartupSessions(true);
      }
    return new ConnectResult(userInfo, null);
    }
  
  /**
   * This method is called when the application is shut down
   */
  
  @Override
  public void destroy()
    {
    // The web sessions owned by the manager are released before the base state is torn down.
    m_manager.destroy();
    super.destroy();
    }

  /**
   * This method is called if the client requests data for a leaf node in the
   * run program tree.
   */
  
  @Override
  public UpdateList getFormFieldData(GetFormFieldDataCallInfo a_callInfo) throws Exception
    {
    String sessionCode = a_callInfo.getSessionCode();

    LOG.info(Logger.EVENT_SUCCESS, "getFormFieldData() start session: " + sessionCode);
    
    String argument = "";
    if (a_callInfo.getArguments() != null)
      {
      // Only the first argument is used; a non-null argument list must hold at least one String.
      argument = (String) a_callInfo.getArguments().get(0);
      }
    return startSession(sessionCode, argument, a_callInfo.isFloat(), a_callInfo.getWindowId());
    }

  /**
   * Returns if the connection was created out of Mingle
   * @return If the connection was created out of Mingle
   */
  
  public boolean isFromMingle()
    {
    return m_fromMingle;
    }

  private UpdateList startSession(String sessionCode, String argument, boolean floating, String windowId)
    {
    UpdateList list = null;
    WebSession session = null;
    String errorMessage = "";
    // An unknown session code leaves session null and ends in the error list below.
    if (ENVIRONMENTS_SESSION_CODE.equals(sessionCode))
      {
      session = new UserEnvironments(this, ENVIRONMENTS_SESSION_CODE, getLabel(ENVIRONMENTS_SESSION_CODE), getAuthType().isSecure());
      }
    else if (USERPROFILES_SESSION_CODE.equals(sessionCode))
      {
      if (StringUtils.isEmpty(argument))
        {
        // The profiles session needs an environment; without an argument the user's default
        // environment is used.
        argument = getDefaultEnvironment();
        }
      if (StringUtils.isEmpty(argument))
        {
        errorMessage = "Missing environment name";
        }
      else
        {
        session = new UserProfiles(this, USERPROFILES_SESSION_CODE, getLabel(USERPROFILES_SESSION_CODE), argument);
        }
      }
    else if (DEBUG_SESSION_CODE.equals(sessionCode))
      {
      session = new DebugSettings(this, DEBUG_SESSION_CODE, getLabel(DEBUG_SESSION_CODE));
      }
    if (session != null)
      {
      // A null result from the manager also leads to the error list below.
      list = m_manager.startPrimarySession(session, floating);
      }
    if (list == null)
      {
      // For an unknown code errorMessage is empty, so the message ends with the newline.
      String error = "Failed to start session: " + sessionCode + "\n" + errorMessage;
      list = new UpdateList();
      LOG.error(Logger.EVENT_FAILURE, error);
      list.addError(error);
      }
    // Every path passes a non-null list here.
    return dispatchUpdateList(windowId, list);
    }

  private String getDefaultEnvironment()
    {
    UserSettings settings = getConfigManager().getUserSettings(getUser());
    boolean secure = getAuthType().isSecure();
    // The user's own default for the current security mode comes first.
    String name = settings.getDefaultEnvironment(secure);
    
    if (StringUtils.isEmpty(name))
      {
      WebuiProperties properties = getConfigManager().getProperties();
      List<Environment> envList = properties.getOrderedEnvironments();
      for (Environment envObject : envList)
        {
        Activation activation = Activation.valueOf(envObject.getActivation());
        // With secure authentication only secure activations qualify; otherwise the first
        // environment in order is taken. If none qualifies, the empty or null name is returned.
        if (secure && !activation.isSecure()) continue;
        name = envObject.getName();
        break;
        }
      }
    return name;
    }
  
  /**
   * Handles a "call" from the client to the server. This can be a command or
   * an event from the current screen.
   */
  
  @Override
  public UpdateList sendCall(CallInfoBase a_callInfo) throws Exception
    {
    UpdateList updateList = null;
    // If none of the three types match, a null list is dispatched.
    if (a_callInfo instanceof SimpleCommand)
      {
      updateList = m_manager.sendCommand((SimpleCommand)a_callInfo);
      }
    if (a_callInfo instanceof SimpleEvent)
      {
      updateList = m_manager.sendEvent((SimpleEvent)a_callInfo);
      }
    if (a_callInfo instanceof SimpleAnswer)
      {
      updateList = m_manager.sendAnswer((SimpleAnswer)a_callInfo);
      }
    return dispatchUpdateList(a_callInfo.getWindowId(), updateList);
    }

  /**
   * Gets the root node of the portal tree. The node has no children when
   * cloud is enabled.
   */
  
  @Override
  public FolderNode getRootNodes(boolean a_dem, int a_levels) throws Exception
    {
    FolderNode rootNode = new FolderNode();
    // With cloud enabled the root has no code, no children and is not marked as loaded.
    if (!getConfigManager().isCloudEnabled())
      {
      rootNode.setCode("usersettings");
      rootNode.setDescription("User Settings Menu");
      addMenuNode(SETTINGS_MENU_CODE, rootNode);
      rootNode.setChildrenLoaded(true);
      }
    return rootNode;
    }

  /**
   * Returns the child nodes for a menu node.
   */
  
  @Override
  public FolderNode getChildNodes(FolderNode a_parent) throws Exception
    {
    FolderNode folder = new FolderNode();
    // Only the environments session is listed in the menu; the profiles and debug sessions are
    // reached by session code, such as the startup session.
    if (SETTINGS_MENU_CODE.equals(a_parent.getCode()))
      {
      String label = getLabel(ENVIRONMENTS_SESSION_CODE);
      folder.addSession(ENVIRONMENTS_SESSION_CODE, label);
      }
    return folder;
    }

  /**
   * Adds a menu node to the current folder.
   * @param a_code The ID of the menu node
   * @param a_folder The current folder.
   */
  
  private void addMenuNode(String a_code, FolderNode a_folder)
    {
    FolderNode childNode = new FolderNode();
    childNode.setCode(a_code);
    String label = getLabel(a_code);
    childNode.setDescription(label);
    a_folder.addChild(childNode);
    }

  /**
   * Returns Null. This method <b>usually</b> returns the package version
   * number of the Infor ERP logon process. Not used for the session for
   * viewing the user level configuration.
   */
  
  @Override
  public String getPackageVersion(String a_package, boolean a_commercialName) throws Exception
    {
    return null;
    }
  
  /**
   * Kills the given sessions.
   */
  
  @Override
  public void killSessions(String a_windowId, Set<String> a_sessions) throws Exception
    {
    m_manager.killSessions(a_sessions);
    }
  
  /**
   * Unsupported for user-level configuration.
   */
  
  @Override
  public ProcessDiagram getProcessDiagram(String a_process) throws Exception
    {
    return new ProcessDiagram();
    }

  /**
   * Unsupported for user-level configuration.
   */
  
  @Override
  public void saveCustomizations(SaveCustomizationsInfo a_customizationInfo) throws Exception
    {
    // ignore
    }

  /**
   * Unsupported for user-level configuration.
   */
  
  @Override
  public Element getDemHelp(String a_helpId) throws Exception
    {
    return null;
    }

  /**
   * Unsupported for user-level configuration.
   */
  
  @Override
  public String getSystemMessage() throws Exception
    {
    return null;
    }

  /**
   * Unsupported for user-level configuration.
   */
  
  @Override
  public List<Role> getRoles(String a_process) throws Exception
    {
    return new ArrayList<Role>();
    }

  /**
   * Unsupported for user-level configuration.
   */
  
  @Override
  public DemProperties getDemProperties(String a_process) throws Exception
    {
    return new DemProperties();
    }

  /**
   * Unsupported for user-level configuration.
   */
  
  @Override
  public String setActivityContext(SelectActivityInfo a_info) throws Exception
    {
    return null;
    }

  /**
   * Unsupported for user-level configuration.
   */
  @Override
  public String setNonInteruptingMessageMode(boolean a_set) throws Exception
    {
    return null;
    }

  /**
   * Gets a {@linkplain FileUploader} implementation.
   */
  
  @Override
  public FileUploader getFileUploader()
    {
    // A new uploader is created on every call.
    return new WebServerFileUploader(this);
    }

  /**
   * Gets a {@linkplain FileDownloader} implementation.
   */
  
  @Override
  public FileDownloader getFileDownloader(ServletContext servletContext)
    {
    return new WebServerFileDownloader(this);
    }

  @Override
  public UpdateList getStartupSessions(String a_windowId) throws Exception
    {
    if (m_startupSession != null) 
      {
      // An empty argument makes the profiles session fall back to the default environment; startup
      // sessions never float.
      return startSession(m_startupSession, "", false, a_windowId);
      }
    return null;
    }

  /** 
   * No menu is hidden. */
  @Override
  public boolean hideMenu(String parentNode, int nodeOrder) throws Exception
    {
    return false;
    }

  /**
   * Company description is not used/needed for this session. */
  @Override
  public String getCompanyDescription(String a_company) throws Exception
    {
    return "";
    }
  }
