/*
 * Holds the server-side state of one client application: login status, locale and label lookup, a
 * per-application event log, handles to server resources, and the map of open browser windows.
 * Updates returned by the backend pass through dispatchUpdateList, which hands each SessionUpdate
 * to handleSessionUpdate. There, changes that affect the whole application are broadcast to every
 * window, messages go to the shared message state, and the rest is queued on the window that holds
 * the session. The calling window then collects its own pending updates, including notices telling
 * it which other windows to refresh. Subclasses supply the backend calls through the abstract
 * methods.
 */
package com.branerix.gwtui.server;

import com.branerix.component.shared.SkinTheme;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.server.login.ClientLocation;
import com.branerix.gwtui.shared.ApplicationUpdate;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.LogEntry;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SaveCustomizationsInfo;
import com.branerix.gwtui.shared.SelectActivityInfo;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.Update;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.WindowUpdate;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.spi.LoggingEvent;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

public abstract class ApplicationState implements IsHandleStore
{
    private static final Logger LOG = ESAPI.getLogger( ApplicationState.class );
    
    /**
     * Binds an application to the current thread so code without a reference can reach it; passing
     * null clears the binding rather than storing null.
     */
    private static final ThreadLocal<ApplicationState> s_perThreadApplication = new ThreadLocal<ApplicationState>();
    
    public static void setThreadLocalApplicationState( ApplicationState state )
    {
        if ( state == null )
            s_perThreadApplication.remove();
        else
            s_perThreadApplication.set( state );
    }
    
    public static ApplicationState getThreadLocalApplicationState()
    {
        return s_perThreadApplication.get();
    }
    
    /**
     * Shared by every instance and only changed inside the synchronized getNextApplicationId, so
     * concurrent callers never get the same id; the first id returned is "1".
     */
    private static int s_nextAppId = 0;

    private final String m_applicationId;
    private final SessionState m_sessionState;

    private final SimpleHandleStore m_handleStore;

    private AuthenticationType m_authType;
    private boolean m_authenticated;
    private Locale m_locale;
    private LabelResolver m_labelResolver;
    private User m_user;
    private HashMap<String, WindowState> m_windows;
    /**
     * Incremented only from createWindowState, which holds this object's lock, so window ids
     * within one application are unique and start at "1".
     */
    private int m_nextWindowId;
    private MessageWindowState m_messageState;

    private Date m_startTime;
    private String m_userAgent;
    private EventLog m_eventLog;
    private ClientLocation m_clientLocation;

    private String m_inforTimeZone;
    private SkinTheme m_skin;

    /**
     * Pre-increments, so the counter at 0 yields "1", then "2", and so on.
     */
    public static synchronized String getNextApplicationId()
    {
        return String.valueOf( ++s_nextAppId );
    }

    public ApplicationState( String a_applicationId, SessionState a_sessionState )
    {
        m_handleStore = new SimpleHandleStore();
        m_authType = AuthenticationType.BACKEND;
        m_authenticated = false;
        m_windows = new HashMap<String, WindowState>();
        m_nextWindowId = 0;
        m_messageState = new MessageWindowState();
        m_startTime = new Date();
        m_clientLocation = ClientLocation.getInstance( null );

        m_applicationId = a_applicationId;
        m_sessionState = a_sessionState;
        // Setting the locale also creates the label resolver; without this call getLabel would
        // have no resolver to use.
        setLocale( Locale.ENGLISH );
    }

    public String getApplicationId()
    {
        return m_applicationId;
    }

    public void setAuthType( AuthenticationType a_authType )
    {
        m_authType = a_authType;
    }

    public AuthenticationType getAuthType()
    {
        return m_authType;
    }

    public boolean isAuthenticated()
    {
        return m_authenticated;
    }
    
    /**
     * There is no matching call that sets the flag back to false; a new login replaces the user
     * but the application stays authenticated.
     */
    public void setAuthenticated( User a_user )
    {
        m_authenticated = true;
        m_user = a_user;
    }

    public ConfigManager getConfigManager()
    {
        return m_sessionState.getConfigManager();
    }

    public SessionState getSessionState()
    {
        return m_sessionState;
    }

    /**
     * Synchronized and guarded by the null check, so the log is created and the log level raised
     * at most once per active log. If creating the log throws IOException, m_eventLog stays null
     * and a later call tries again.
     */
    public synchronized void enableLogging()
    {
        if ( m_eventLog == null )
        {
            try
            {
                m_eventLog = new EventLog();
                getConfigManager().elevateLogLevel();
            }
            catch ( IOException ex )
            {
                LOG.error( Logger.EVENT_FAILURE, "Unable to create application event log for client", ex );
            }
        }
    }

    /**
     * When logging was never enabled, or has been torn down by destroy, events are silently
     * dropped and the readers below return an empty array or 0.
     */
    public void appendLog( LoggingEvent event )
    {
        if ( m_eventLog != null )
        {
            m_eventLog.append( event );
        }
    }

    public LogEntry[] getLogEntries( int from, int count )
    {
        return m_eventLog != null ? m_eventLog.getEntries( from, count ) : new LogEntry[0];
    }

    public int getLogSize()
    {
        return m_eventLog != null ? m_eventLog.size() : 0;
    }

    public void clearLog()
    {
        if ( m_eventLog != null )
        {
            m_eventLog.clear();
        }
    }

    /**
     * Order: handles are released first, then the log level is reverted under the same lock as
     * enableLogging, then every window is destroyed and the map emptied, still under that lock,
     * which also guards the window map.
     */
    public void destroy()
    {
        LOG.info( Logger.EVENT_UNSPECIFIED, "destroy() for user " + m_user );

        // The handle store is released outside the lock, so a caller holding this object's monitor
        // does not also block on it.
        m_handleStore.destroy();

        synchronized ( this )
        {
            if ( m_eventLog != null )
            {
                getConfigManager().revertLogLevel();
                m_eventLog.destroy();
                m_eventLog = null;
            }

            for ( WindowState window : m_windows.values() )
            {
                window.destroy( false );
            }
            m_windows.clear();
        }
    }

    /**
     * Tears down this application and then removes it from its session, so the session no longer
     * finds it by id.
     */
    public void kill()
    {
        LOG.info( Logger.EVENT_UNSPECIFIED, "killing application" );
        destroy();
        m_sessionState.removeApplicationState( m_applicationId );
    }

    public User getUser()
    {
        return m_user;
    }

    public void setLocale( Locale a_locale )
    {
        m_locale = a_locale;
        m_labelResolver = LabelResolver.getInstance( a_locale );
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    public Date getStartTime()
    {
        return m_startTime;
    }

    /**
     * Returns -1 when there is no session state to ask.
     */
    public int getMaxInactiveInterval()
    {
        if ( m_sessionState != null )
            return m_sessionState.getMaxInactiveInterval();
        return -1;
    }

    public void setUserAgent( String a_userAgent )
    {
        m_userAgent = a_userAgent;
    }

    public String getUserAgent()
    {
        return m_userAgent;
    }

    public String getLabel( String a_labelCode, Object... a_parameters )
    {
        return m_labelResolver.getText( a_labelCode, a_parameters);
    }

    /**
     * Ids come from the counter, so a destroyed window's id is never reused within this
     * application.
     */
    public synchronized WindowState createWindowState()
    {
        String windowId = getNextWindowId();
        WindowState window = new WindowState( windowId, this );
        m_windows.put( windowId, window );
        return window;
    }

    private String getNextWindowId()
    {
        return String.valueOf( ++m_nextWindowId );
    }

    /**
     * Reads the map without taking the lock that createWindowState and destroyWindowState hold.
     */
    public WindowState getWindowState( String a_windowId )
    {
        return m_windows.get( a_windowId );
    }

    /**
     * The window is removed before destroy is called, so the flag tells it whether any other
     * window is still open. For example, with windows "1" and "2" open, destroying "1" leaves one
     * entry and passes true; destroying the last one passes false.
     */
    public synchronized void destroyWindowState( String a_windowId )
    {
        WindowState window = m_windows.get( a_windowId );
        if ( window != null )
        {
            m_windows.remove( a_windowId );
            window.destroy( m_windows.size() > 0 );
        }
    }

    public abstract Element getDemHelp( String a_helpId ) throws Exception;

    public int getWindowCount()
    {
        return m_windows.size();
    }

    public MessageWindowState getMessageState()
    {
        return m_messageState;
    }

    /**
     * Expects a_windowId to name an open window; the queued updates are returned and the window's
     * queue is emptied.
     */
    public UpdateList getSessionList( String a_windowId )
    {
        WindowState requestWindow = m_windows.get( a_windowId );
        UpdateList list = requestWindow.getAndClearUpdates();
        return list;
    }
    
    public int createHandle( Resource object )
    {
        return m_handleStore.createHandle( object );
    }
    
    public Resource getObjectFromHandle( int handle )
    {
        return m_handleStore.getObjectFromHandle( handle );
    }
    
    public void removeObject( int handle )
    {
        m_handleStore.removeObject( handle );
    }
    
    protected IsHandleStore getHandleStore()
    {
        return m_handleStore;
    }

    public void setDebuggingPort( int a_debuggingPort )
    {
        m_sessionState.setDebuggingPort( a_debuggingPort );
    }

    public int getDebuggingPort()
    {
        return m_sessionState.getDebuggingPort();
    }

    public boolean isDebuggingActive()
    {
        return m_sessionState.isDebuggingActive();
    }

    /**
     * Only SessionUpdate entries are routed here. Other update types in the incoming list are not
     * copied into the result. The returned list is the request window's own queue, so updates
     * routed to other windows are not in it. The caller sees only the REFRESH_SESSIONS notices
     * pointing at those windows, plus any errors carried over from the incoming list.
     */
    protected UpdateList dispatchUpdateList( String a_windowId, UpdateList a_updateList )
    {
        WindowState requestWindow = m_windows.get( a_windowId );
        assert requestWindow != null;

        if ( a_updateList != null )
        {
            if ( a_updateList.getUpdates() != null )
            {
                for ( Update update : a_updateList.getUpdates() )
                {
                    if ( update instanceof SessionUpdate )
                    {
                        handleSessionUpdate( a_updateList, requestWindow, (SessionUpdate) update );
                    }
                }
            }

            if ( a_updateList.getNonIntErrors() != null )
            {
                handleNonIntErrors( a_updateList, requestWindow );
            }
        }

        // Collected after routing so that anything queued on the request window during the loop,
        // such as new-window or refresh notices, is part of this reply.
        UpdateList list = requestWindow.getAndClearUpdates();
        if ( a_updateList != null )
        {
            list.addErrors( a_updateList.getErrors() );
        }
        return list;
    }

    /**
     * Every text becomes an ERROR message with code "bshell" in the application's message state.
     * The texts are then cleared from the incoming list so they cannot be turned into messages
     * twice. A single flag update goes to the request window however many texts there were.
     */
    private void handleNonIntErrors( UpdateList a_updateList, WindowState requestWindow )
    {
        for ( String text : a_updateList.getNonIntErrors() )
        {
            Message message = new Message();
            message.setSeverity( Message.Severity.ERROR );
            message.setText( text );
            message.setCode( "bshell" );
            message.setSessionCode( "unknown" ); //TODO: do we really have to set this?
            m_messageState.addMessage( message );
        }
        a_updateList.setNonIntErrors( null );
        
        ApplicationUpdate applicationUpdate = new ApplicationUpdate();
        applicationUpdate.setNonIntMessage( true );
        requestWindow.addUpdate( applicationUpdate );
    }

    /**
     * Each application-wide change is copied into an ApplicationUpdate for every window and then
     * cleared on the session update. This keeps the window that later receives the session update
     * from applying it a second time. After that, the session update itself is routed to a single
     * window.
     */
    private void handleSessionUpdate( UpdateList a_updateList, WindowState requestWindow, SessionUpdate sessionUpdate )
    {
        String sessionId = sessionUpdate.getId();

        if ( sessionUpdate.getChangeCompanyId() != null )
        {
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setChangeCompany( sessionUpdate.getChangeCompanyId(), 
                                                sessionUpdate.getChangeCompanyDesc(),
                                                sessionUpdate.getCompanyColor() );

            sessionUpdate.setChangeCompany( null, null );

            broadcastApplicationUpdate( a_updateList, requestWindow, applicationUpdate );
        }

        if ( sessionUpdate.getChangeRole() != null )
        {
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setChangeRole( sessionUpdate.getChangeRole() );

            sessionUpdate.setChangeRole( null );

            broadcastApplicationUpdate( a_updateList, requestWindow, applicationUpdate );
        }

        if ( sessionUpdate.isRefreshTopMenu() )
        {
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setRefreshTopMenu( sessionUpdate.isRefreshTopMenu() );

            sessionUpdate.setRefreshTopMenu( false );

            broadcastApplicationUpdate( a_updateList, requestWindow, applicationUpdate );
        }

        if ( sessionUpdate.getChangeDataLanguage() != null )
        {
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setChangeDataLanguage( sessionUpdate.getChangeDataLanguage() );

            sessionUpdate.setChangeDataLanguage( null );

            broadcastApplicationUpdate( a_updateList, requestWindow, applicationUpdate );
        }

        // Messages go to the shared message state, but only the requesting window is told about
        // them.
        if ( sessionUpdate.getNonIntMessages() != null )
        {
            m_messageState.addMessages( sessionUpdate.getNonIntMessages() );
            sessionUpdate.setNonIntMessages( null );
            
            ApplicationUpdate applicationUpdate = new ApplicationUpdate();
            applicationUpdate.setNonIntMessage( true );
            requestWindow.addUpdate( applicationUpdate );
        }
        
        
        // A floating, non-modal session gets a window of its own. The request window is told to
        // open it through a NEW_WINDOW update naming the new window's id.
        boolean isNewWindow = sessionUpdate.isFloat() && !sessionUpdate.isModal();        
        if ( isNewWindow )
        {
            WindowState sessionWindow = createWindowState();
            sessionWindow.setWebuiId( requestWindow.getWebuiId() );
            sessionWindow.addUpdate( sessionUpdate );
            requestWindow.addUpdate( new WindowUpdate( sessionWindow.getWindowId(), WindowUpdate.WindowAction.NEW_WINDOW ) );
        }
        else
        {
            WindowState sessionWindow;
            // The window is chosen by the first id that applies. The parent id is used when it is
            // set and either a sid or a cpsId is present, otherwise the old id if set, otherwise
            // the session's own id.
            if ( StringUtils.isNotEmpty( sessionUpdate.getParentId() ) && ( StringUtils.isNotEmpty( sessionUpdate.getSid() ) || StringUtils.isNotEmpty( sessionUpdate.getCpsId() ) ) )
            {
                sessionWindow = getWindowForSession( sessionUpdate.getParentId() );
            }
            else if ( StringUtils.isNotEmpty( sessionUpdate.getOldId() ) )
            {
                sessionWindow = getWindowForSession( sessionUpdate.getOldId() );
            }
            else
            {
                sessionWindow = getWindowForSession( sessionId );
            }

            if ( sessionWindow == null )
                sessionWindow = requestWindow; // no window holds the session, fall back to the requesting window

            queueRemoteUpdate( requestWindow, sessionWindow, sessionUpdate );
        }
    }

    /**
     * Holds the lock while walking the window map, so no window is added or removed during the
     * broadcast. The request window is among the destinations and gets the update directly.
     */
    protected synchronized void broadcastApplicationUpdate( UpdateList a_updateList, WindowState a_requestWindow, ApplicationUpdate a_update )
    {
        for ( WindowState window : m_windows.values() )
        {
            queueRemoteUpdate( a_requestWindow, window, a_update );
        }
    }

    /**
     * A window other than the requester cannot be reached by this reply, so the requester is given
     * a REFRESH_SESSIONS notice for it, but only when addUpdate returns true. For example,
     * broadcasting to windows "1", "2" and "3" from window "1" queues up to two notices in window
     * "1", for "2" and "3".
     */
    private static void queueRemoteUpdate( WindowState a_requestWindow, WindowState a_destinationWindow, Update a_update )
    {
        boolean firstUpdate = a_destinationWindow.addUpdate( a_update );
        if ( a_destinationWindow != a_requestWindow && firstUpdate )
        {
            a_requestWindow.addUpdate( new WindowUpdate( a_destinationWindow.getWindowId(), WindowUpdate.WindowAction.REFRESH_SESSIONS ) );
        }
    }

    /**
     * Returns the first window in HashMap iteration order that reports holding the session, or
     * null when none does. If several windows hold it, which one wins is not defined.
     */
    private synchronized WindowState getWindowForSession( String a_sessionId )
    {
        for ( WindowState window : m_windows.values() )
        {
            if ( window.hasSession( a_sessionId ) )
                return window;
        }

        return null;
    }

    /**
     * Copies only the values that are known; a null hostname or IP leaves the connection spec's
     * existing value in place.
     */
    public void updateClientLocation( ConnectionSpecImpl connectionSpec )
    {
        String hostname = m_clientLocation.getHostname();
        if ( hostname != null )
        {
            connectionSpec.setClientLocationHost( hostname );
        }
        String ipAddress = m_clientLocation.getIP();
        if ( ipAddress != null )
        {
            connectionSpec.setClientLocationIP( ipAddress );
        }
    }

    /**
     * Replaces the placeholder location built in the constructor from
     * ClientLocation.getInstance(null).
     */
    public void saveClientLocation( ClientLocation location )
    {
        m_clientLocation = location;
    }

    /**
     * The backend operations are left to the subclass. Each may throw, and results that carry
     * updates are meant to go through dispatchUpdateList for the calling window.
     */
    public abstract void waitForConnected() throws Exception;

    public abstract ConnectResult initUIConnection( ClientInfo a_clientInfo ) throws Exception;

    public abstract UpdateList getFormFieldData( GetFormFieldDataCallInfo a_getFormFieldDataCallInfo ) throws Exception;

    public abstract UpdateList sendCall( CallInfoBase a_callInfo ) throws Exception;

    public abstract FolderNode getRootNodes( boolean a_forceReload, int a_maxDepth ) throws Exception;

    public abstract FolderNode getChildNodes( FolderNode a_parent ) throws Exception;

    public abstract String getPackageVersion( String a_package, boolean a_applyCumulative ) throws Exception;

    public abstract void killSessions( String a_userId, Set<String> a_sessionIds ) throws Exception;

    public abstract ProcessDiagram getProcessDiagram( String a_sessionId ) throws Exception;

    public abstract List<Role> getRoles( String a_roleGroup ) throws Exception;

    public abstract void saveCustomizations( SaveCustomizationsInfo a_saveInfo ) throws Exception;

    public abstract String getSystemMessage() throws Exception;
    
    public abstract String setNonInteruptingMessageMode( boolean a_enable ) throws Exception;
    
    public abstract DemProperties getDemProperties( String a_prefix ) throws Exception;
    
    public abstract String setActivityContext( SelectActivityInfo a_info ) throws Exception;
    
    public abstract FileUploader getFileUploader();
    
    public abstract FileDownloader getFileDownloader( ServletContext context );
    
    public abstract UpdateList getStartupSessions( String a_workingSpaceId ) throws Exception;
    
    public abstract boolean hideMenu( String a_menuId, int a_segment ) throws Exception;
    
    public abstract String getCompanyDescription( String a_company ) throws Exception;

    /**
     * Passes this application to the helper so the URL can be built from its state.
     */
    public String getHelpUrl( String a_sessionCode, String a_fieldCode, String a_language ) throws Exception
    {
        return HelpUtils.getHelpUrl( this, a_sessionCode, a_fieldCode, a_language );
    }
    
    public void setInforTimeZone( String a_inforTimeZone )
    {
        m_inforTimeZone = a_inforTimeZone;
    }
    
    public String getInforTimeZone()
    {
        return m_inforTimeZone;
    }

    public SkinTheme getSkin()
    {
        return m_skin;
    }

    public void setSkin( SkinTheme a_skin )
    {
        m_skin = a_skin;
    }
}
