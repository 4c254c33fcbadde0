/*
 * Serves the administrator's application. It offers a fixed menu tree whose single folder lists
 * nine admin sessions. A start request turns a session code into the matching server-side
 * WebSession, starts it through the inherited session manager, and sends the resulting updates to
 * the requesting window. Titles come from labels keyed by the codes. The cloud flag decides
 * nothing in this class; it is only passed to the environments and user overview sessions.
 */
package com.branerix.gwtui.server.admin;

import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.admin.session.Environments;
import com.branerix.gwtui.server.admin.session.HttpsConnector;
import com.branerix.gwtui.server.admin.session.IfsAttributeService;
import com.branerix.gwtui.server.admin.session.IfsCELoginConfiguration;
import com.branerix.gwtui.server.admin.session.IfsLoginConfiguration;
import com.branerix.gwtui.server.admin.session.KeyStoreConfiguration;
import com.branerix.gwtui.server.admin.session.LoggingConfiguration;
import com.branerix.gwtui.server.admin.session.UserOverview;
import com.branerix.gwtui.server.admin.session.WorkbenchDeployer;
import com.branerix.gwtui.server.config.UserSettingsApplicationState;
import com.branerix.gwtui.server.web.WebSession;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.UserInfo;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.util.EnumSet;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * The administrator's application: its menu of admin screens, which run on the server like the
 * screens of the user settings application.
 */
public class AdminApplicationState extends UserSettingsApplicationState
{
    /**
     * ESAPI logger; getFormFieldData logs each session start with it.
     */
    private static final Logger LOG = ESAPI.getLogger(AdminApplicationState.class);

    /** Code of the admin menu, also its label key. */
    private static final String MENU_CODE = "muigwt000";
    public static final String ENVIRONMENTS_SESSION_CODE = "uigwt0010m000";
    public static final String LOGGING_SESSION_CODE = "uigwt0011m000";
    public static final String USER_OVERVIEW_SESSION_CODE = "uigwt0012m000";
    public static final String KEY_STORE_SESSION_CODE = "uigwt0013m000";
    public static final String HTTPS_CONNECTOR_SESSION_CODE = "uigwt0014m000";
    public static final String WORKBENCH_DEPLOYER_SESSION_CODE = "uigwt0015m000";
    public static final String IFS_CLOUD_SESSION_CODE = "uigwt0016m000";
    public static final String IFS_ON_PREMISE_SESSION_CODE = "uigwt0017m000";
    public static final String ATTRIBUTE_SERVICE_SESSION_CODE = "uigwt0020m000";
    /** The session codes of the menu, in order; each is also the label key of its title. */
    private static final String[] SESSION_CODES = {ENVIRONMENTS_SESSION_CODE, LOGGING_SESSION_CODE, USER_OVERVIEW_SESSION_CODE,
        KEY_STORE_SESSION_CODE, HTTPS_CONNECTOR_SESSION_CODE, WORKBENCH_DEPLOYER_SESSION_CODE,
        IFS_CLOUD_SESSION_CODE, IFS_ON_PREMISE_SESSION_CODE, ATTRIBUTE_SERVICE_SESSION_CODE};

    private final boolean m_cloud;

    public AdminApplicationState(String a_applicationId, SessionState a_sessionState, boolean a_cloud)
    {
        // m_manager and dispatchUpdateList, used below, are inherited from the superclass.
        super(a_applicationId, a_sessionState, null, false);
        m_cloud = a_cloud;
    }

    @Override
    public ConnectResult initUIConnection(ClientInfo a_clientInfo) throws Exception
    {
        // The admin client gets a menu tree and only the log and about capabilities; no other
        // connect data is returned.
        UserInfo userInfo = new UserInfo();
        userInfo.setMenuTree(true);
        userInfo.setCapabilities(EnumSet.of(UserInfo.Capability.SHOWLOG, UserInfo.Capability.ABOUT));
        return new ConnectResult(userInfo, null);
    }

    @Override
    public FolderNode getRootNodes(boolean a_forceReload, int a_maxDepth) throws Exception
    {
        // The root holds a single folder, the admin menu, whose code is also its label key.
        FolderNode root = new FolderNode();
        root.setCode("administration");
        root.setDescription("Administration Menu");
        FolderNode menu = new FolderNode();
        menu.setCode(MENU_CODE);
        menu.setDescription(getLabel(MENU_CODE));
        root.addChild(menu);
        // The root's children are marked loaded because they are all set here; the sessions inside
        // the menu folder are left to getChildNodes.
        root.setChildrenLoaded(true);
        return root;
    }

    @Override
    public FolderNode getChildNodes(FolderNode a_parent) throws Exception
    {
        FolderNode folder = new FolderNode();
        // Only the admin menu folder has children: the sessions in SESSION_CODES order, each
        // titled by the label of its code. Any other folder gets an empty node.
        if (MENU_CODE.equals(a_parent.getCode()))
        {
            for (String code : SESSION_CODES)
            {
                folder.addSession(code, getLabel(code));
            }
        }
        return folder;
    }

    @Override
    public UpdateList getFormFieldData(GetFormFieldDataCallInfo a_callInfo) throws Exception
    {
        String code = a_callInfo.getSessionCode();
        // The code is logged before it is checked, so unknown codes appear in the log too.
        LOG.info(Logger.EVENT_SUCCESS, "getFormFieldData() start admin session: " + code);
        String title = getLabel(code);
        WebSession session = null;
        // Each known code maps to its own session class, and only the environments and user
        // overview sessions get the cloud flag. Adding an admin session needs a constant, an entry
        // in SESSION_CODES and a branch here.
        if (ENVIRONMENTS_SESSION_CODE.equals(code))
        {
            session = new Environments(this, code, title, m_cloud);
        }
        else if (LOGGING_SESSION_CODE.equals(code))
        {
            session = new LoggingConfiguration(this, code, title);
        }
        else if (USER_OVERVIEW_SESSION_CODE.equals(code))
        {
            session = new UserOverview(this, code, title, m_cloud);
        }
        else if (KEY_STORE_SESSION_CODE.equals(code))
        {
            session = new KeyStoreConfiguration(this, code, title);
        }
        else if (HTTPS_CONNECTOR_SESSION_CODE.equals(code))
        {
            session = new HttpsConnector(this, code, title);
        }
        else if (WORKBENCH_DEPLOYER_SESSION_CODE.equals(code))
        {
            session = new WorkbenchDeployer(this, code, title);
        }
        else if (IFS_CLOUD_SESSION_CODE.equals(code))
        {
            session = new IfsCELoginConfiguration(this, code, title);
        }
        else if (IFS_ON_PREMISE_SESSION_CODE.equals(code))
        {
            session = new IfsLoginConfiguration(this, code, title);
        }
        else if (ATTRIBUTE_SERVICE_SESSION_CODE.equals(code))
        {
            session = new IfsAttributeService(this, code, title);
        }
        UpdateList list;
        // An unknown code starts nothing and yields an update list that carries only an error.
        if (session == null)
        {
            list = new UpdateList();
            list.addError("Failed to start session: " + code);
        }
        else
        {
            // The new session starts as a primary session, and the call's float flag is passed
            // along with it.
            list = m_manager.startPrimarySession(session, a_callInfo.isFloat());
        }
        // Both outcomes go through dispatchUpdateList with the call's window id, so an error
        // reaches the same window a started session would.
        return dispatchUpdateList(a_callInfo.getWindowId(), list);
    }
}
