/*
 * Runs one user's ERP application over a single call channel to the ERP server. connect or
 * connectAsync opens the session through BackendConnection and releases a one-shot latch whether
 * or not it worked; waitForConnected blocks on that latch and rethrows a stored failure. sendCall
 * serializes calls on the channel, records the handle of the latest upload request in OdmState and
 * dispatches the updates to the windows. Uploads and downloads reach the same channel through
 * getDllCall. Many other ApplicationState operations return empty objects, null or nothing here.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.WindowState;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SaveCustomizationsInfo;
import com.branerix.gwtui.shared.SelectActivityInfo;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.Update;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.UserInfo;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.resource.ResourceException;
import javax.servlet.ServletContext;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * An application that runs ERP sessions for the user on the ERP server.
 */
public class ERPApplicationState extends ApplicationState
{
    private static final Logger LOG = ESAPI.getLogger(ERPApplicationState.class);

    private final UserProfile m_userProfile;
    private final BackendConnection m_connection;
    /**
     * Count 1: released once by the first connect, on success or failure; later connects don't
     * re-arm it.
     */
    private final CountDownLatch m_connected = new CountDownLatch(1);
    /**
     * Null until connect succeeds; volatile because connectAsync sets it on its own thread.
     */
    private volatile BaanDLLCall m_dllCall;
    /**
     * Set before the latch is released, so a thread leaving waitForConnected sees it.
     */
    private volatile ResourceException m_connectFailure;
    /**
     * Shares the application's handle store so that it can look up the BackendUploadFile behind a
     * stored handle.
     */
    private final OdmState m_odmState = new OdmState(getHandleStore());

    public ERPApplicationState(String a_applicationId, SessionState a_sessionState, UserProfile a_userProfile)
    {
        super(a_applicationId, a_sessionState);
        m_userProfile = a_userProfile;
        // Without a user profile there is no delay before connecting.
        m_connection = new BackendConnection(a_userProfile == null ? 0 : a_userProfile.getConnectionDelay());
    }

    /**
     * Starts the ERP session.
     * @throws ResourceException whose cause is a BaanConnectionException when the ERP server
     *                           refuses
     */
    public void connect(ConnectionSpecImpl a_spec) throws ResourceException
    {
        try
        {
            updateClientLocation(a_spec);
            m_dllCall = m_connection.connect(a_spec);
        }
        catch (ResourceException e)
        {
            // Kept for waitForConnected as well as thrown to this caller.
            m_connectFailure = e;
            throw e;
        }
        finally
        {
            // In finally so that waiters are released even when connecting throws, including
            // runtime exceptions.
            m_connected.countDown();
        }
    }

    /**
     * Starts the ERP session on another thread; {@link #waitForConnected()} waits for it.
     */
    public void connectAsync(final ConnectionSpecImpl a_spec)
    {
        // A daemon thread named after the application id, so it doesn't keep the JVM running.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    connect(a_spec);
                }
                catch (ResourceException e)
                {
                    // Only logged here; callers learn of the failure from waitForConnected, which
                    // rethrows the stored exception.
                    LOG.error(Logger.EVENT_FAILURE, "Connecting to the ERP server failed", e);
                }
            }
        }, "connect-" + getApplicationId());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits until the ERP session started.
     * @throws ResourceException the failure of the start
     */
    @Override
    public void waitForConnected() throws Exception
    {
        // Returns only after a connect has finished; if connect is never called, this blocks
        // indefinitely.
        m_connected.await();
        if (m_connectFailure != null)
        {
            throw m_connectFailure;
        }
    }


    /**
     * Package-private: the upload and download helpers use it to move files over the same ERP
     * session.
     */
    BaanDLLCall getDllCall()
    {
        return m_dllCall;
    }

    public OdmState getOdmState()
    {
        return m_odmState;
    }

    @Override
    public ConnectResult initUIConnection(ClientInfo a_clientInfo) throws Exception
    {
        UserInfo userInfo = new UserInfo();
        // SHOWLOG and ABOUT are always offered; CLASSICDEBUG is added only when the configuration
        // doesn't enable cloud mode.
        EnumSet<UserInfo.Capability> capabilities = EnumSet.of(UserInfo.Capability.SHOWLOG, UserInfo.Capability.ABOUT);
        if (!getConfigManager().isCloudEnabled())
        {
            capabilities.add(UserInfo.Capability.CLASSICDEBUG);
        }
        userInfo.setCapabilities(capabilities);
        // Runs on the channel opened by connect; before a successful connect, m_dllCall is null.
        new GetUserInfoCall(m_dllCall).doCall(userInfo);
        LOG.info(Logger.EVENT_SUCCESS, "initUIConnection(): user info of " + getUser() + " received");
        return new ConnectResult(userInfo, null);
    }

    @Override
    public void destroy()
    {
        // The application's own state is torn down before the ERP session is closed.
        super.destroy();
        m_connection.close();
    }

    /**
     * Sends a command, event or answer to its ERP session, one call at a time, and hands the
     * updates of the answer to the windows.
     */
    @Override
    public UpdateList sendCall(CallInfoBase a_callInfo) throws Exception
    {
        WindowState window = getWindowState(a_callInfo.getWindowId());
        UpdateList list;
        // The lock on m_connection lets only one call use the ERP channel at a time; dispatching
        // below runs after the lock is released.
        synchronized (m_connection)
        {
            // A call for an unknown window id passes a null webui id.
            list = new CallBusinessLogicCall(m_dllCall, true, getHandleStore()).sendCall(a_callInfo, window == null ? null : window.getWebuiId());
        }
        for (Update update : list.getUpdates())
        {
            // Each session update that asks for an upload moves the ODM target to that file's
            // handle, so with several in one answer the last one wins.
            if (update instanceof SessionUpdate && ((SessionUpdate) update).getUploadFile() != null)
            {
                m_odmState.setFileHandle(((SessionUpdate) update).getUploadFile().getHandle());
            }
        }
        return dispatchUpdateList(a_callInfo.getWindowId(), list);
    }

    @Override
    public UpdateList getFormFieldData(GetFormFieldDataCallInfo a_callInfo) throws Exception
    {
        // Nothing is fetched from the ERP server; dispatch runs with no new update list.
        return dispatchUpdateList(a_callInfo.getWindowId(), null);
    }

    /**
     * No navigation tree: this method and getChildNodes both return an empty FolderNode.
     */
    @Override
    public FolderNode getRootNodes(boolean a_forceReload, int a_maxDepth) throws Exception
    {
        return new FolderNode();
    }

    @Override
    public FolderNode getChildNodes(FolderNode a_parent) throws Exception
    {
        return new FolderNode();
    }

    @Override
    public String getPackageVersion(String a_package, boolean a_applyCumulative) throws Exception
    {
        return null;
    }

    @Override
    public void killSessions(String a_userId, Set<String> a_sessionIds) throws Exception
    {
        // ignore
    }

    @Override
    public ProcessDiagram getProcessDiagram(String a_sessionId) throws Exception
    {
        return new ProcessDiagram();
    }

    @Override
    public List<Role> getRoles(String a_roleGroup) throws Exception
    {
        return new ArrayList<Role>();
    }

    @Override
    public void saveCustomizations(SaveCustomizationsInfo a_saveInfo) throws Exception
    {
        // ignore
    }

    @Override
    public Element getDemHelp(String a_helpId) throws Exception
    {
        return null;
    }

    @Override
    public String getSystemMessage() throws Exception
    {
        return null;
    }

    @Override
    public String setNonInteruptingMessageMode(boolean a_enable) throws Exception
    {
        return null;
    }

    @Override
    public DemProperties getDemProperties(String a_prefix) throws Exception
    {
        return new DemProperties();
    }

    @Override
    public String setActivityContext(SelectActivityInfo a_info) throws Exception
    {
        return null;
    }

    @Override
    public FileUploader getFileUploader()
    {
        // A new uploader or downloader bound to this application is made on each call.
        return new BackendFileUploader(this);
    }

    @Override
    public FileDownloader getFileDownloader(ServletContext a_context)
    {
        return new BackendFileDownloader(this, a_context);
    }

    @Override
    public UpdateList getStartupSessions(String a_windowId) throws Exception
    {
        return null;
    }

    @Override
    public boolean hideMenu(String a_menuId, int a_segment) throws Exception
    {
        return false;
    }

    @Override
    public String getCompanyDescription(String a_company) throws Exception
    {
        return "";
    }
}
