package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.user.ProfileUser;
import com.branerix.gwtui.server.user.UserProfiles;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.web.NotifyingGridList;
import com.branerix.gwtui.server.web.Tuple;
import com.branerix.gwtui.server.web.TupleProvider;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This session view shows an overview of all saved user profile in a
 * section sorted by user names. Optionally in Multitenant mode the user
 * name is extended by the tenant ID.
 */
public class UserOverview extends FourGLWebSession implements TupleProvider {
   /** command */
   private static final String FILE_SAVE_AND_CLOSE = "file.save_and_close";
   /** command */
   private static final String FILE_CLOSE = "file.close";

   /** column */
   private static final String GRID_HEADER_USER = "userName";
   /** column */
   private static final String GRID_HEADER_TENANT = "tenant";
   
   /** stored users */
   private final UserProfiles m_userProfile;

   /** all tuples of this grid */
   private List<UserTuple> m_tupleList = new ArrayList<UserTuple>();
   /** support for simplified command handling */
   private final ToolbarCommand commandSaveAndClose = ToolbarCommand.createStandardCommand(FILE_SAVE_AND_CLOSE);
   /** support for simplified command handling */
   private final ToolbarCommand commandClose = ToolbarCommand.createStandardCommand(FILE_CLOSE);
   /** Multi-Tenant mode in use ? */
   private final boolean m_multiTenant;
   /** Visible data */
   private BasicForm m_formDefinition;

   /**
    * Construct users grid session.
    * 
    * @param a_application
    *           the application, needed by FourGLsession
    * @param a_code
    *           the session code
    * @param a_title
    *           the session title
    * @param a_multiTenant
    *           true if multi tenant mode is active
    */
   public UserOverview(ApplicationState a_application, String a_code, String a_title,
      boolean a_multiTenant) {
      super(a_application, a_code, a_title);
      m_multiTenant = a_multiTenant;

      File path = a_application.getConfigManager().getConfigDir();
      // Profiles are read from the "users" directory below the configuration directory.
      m_userProfile = new UserProfiles(new File(path, "users"), m_multiTenant);

      // This session supplies its own grid rows through getGridTuples.
      setGridContainer(this);
      
      this.commandSaveAndClose.setEnabled(true);
      this.commandClose.setEnabled(true);

      this.m_formDefinition = new BasicForm(a_application);
   }

   @Override
   public void onSessionStart() {
      SessionUpdate update = getSessionUpdate();
      update.setNcrs(true);
      update.setActive(true);
      if (isZoomMode()) {
         update.setModal(true);
         update.setMode(SessionUpdate.SessionMode.ZOOM);
         onResize(12);
      }
      else {
         update.setMode(SessionUpdate.SessionMode.OVERVIEW);
      }

      Form form = createForm();
      update.setForm(form);

      readAndRefreshView();

      sendCommandUpdates(true);

      // A double click on a row runs the same command as OK.
      CommandId rowCommand = new CommandId(FILE_SAVE_AND_CLOSE); // request for double click action
      update.setRowCommand(rowCommand);
   }

   @Override
   public void onTupleSelect(int a_tupleNumber, boolean a_ctrl, boolean a_shift) {
      super.onTupleSelect(a_tupleNumber, a_ctrl, a_shift); // basic selection handling

      // Command states are resent after every selection change.
      sendCommandUpdates(false);
   }

   @Override
   public List<? extends Tuple> getGridTuples() {
      // This returns the live list. readAndRefreshView replaces it, so callers must not keep a
      // reference across refreshes.
      return this.m_tupleList;
   }

   @Override
   public void onZoomClose() {
      String selUser = "";
      String selTenant = "";

      // With no row or several rows selected, the zoom closes with an empty user name and tenant
      // rather than picking one of the rows.
      if (getSelectedTuplesCount() == 1) {
         // Sort order is fixed at load time, so this index points at the same row the grid shows.
         int index = this.getSelectedTuples().get(0) - 1; // selected tuple nr is +1
         selUser = m_tupleList.get(index).m_userName;
         selTenant = m_tupleList.get(index).m_tenant;
      }

      // The tenant is passed on only in multi-tenant mode, matching the columns built in
      // createForm.
      if (m_multiTenant)
         zoomClose(new ProfileUser(selUser, selTenant));
      else
         zoomClose(new ProfileUser(selUser));
   }

   @Override
   public void onRefresh() {
      readAndRefreshView();
   }

   /**
    * Create form with toolbar and header data.
    * 
    * @return the form
    */
   private Form createForm() {
      Form form = new Form();
      // The tenant column is added before the user column, and only in multi-tenant mode.
      if (m_multiTenant)
         m_formDefinition.addStringField(GRID_HEADER_TENANT, getLabel("label.tenant"), 20,
            new BasicForm.FieldOption[] { BasicForm.FieldOption.IN_OVERVIEW });
      m_formDefinition.addStringField(GRID_HEADER_USER, getLabel("label.user"), 20,
         new BasicForm.FieldOption[] { BasicForm.FieldOption.IN_OVERVIEW });

      m_formDefinition.addModelDataToForm(form);

      addRightToolbar(form);
      addLeftToolbar(form);

      // There is a single page with no form fields, so all data is shown in the grid view.
      form.setPages(new Form.Page[] { new Form.Page("Form 1", new Form.Field[0], m_formDefinition.createGridView()) });
      return form;
   }

   /**
    * Reading user profiles from store and fill the sessions tuple list.
    */
   private void readAndRefreshView() {
      // fill the current persistent data into list
      this.m_tupleList = new NotifyingGridList<UserTuple>(readAll(), this);

      // The list was just reloaded from the store, so no pending changes remain.
      setDirty(false);
      
      // create a full tuple update for the grid
      SessionUpdate su = sendTupleUpdatesForGrid();

      // The grid only shows stored profiles, so there is no insert mode and no status text.
      su.setInsertMode(false);
      su.setStatusMode("");

      // command status
      sendCommandUpdates(true);
   }

   /**
    * Read all stored user profiles and convert the file list to a tuple list.
    * 
    * @return the stored user profile tuple list.
    */
   private List<UserTuple> readAll() {
      List<UserTuple> allTuples = new ArrayList<UserTuple>();
      Iterator<ProfileUser> iter = m_userProfile.getAllUsers().iterator();
      while (iter.hasNext()) {
         ProfileUser pfUser = iter.next();
         // Outside multi-tenant mode the tenant stays null, which makes getTupleUpdate leave out
         // the tenant field.
         if (m_multiTenant)
            allTuples.add(new UserTuple(pfUser.getName(), pfUser.getTenant()));
         else
            allTuples.add(new UserTuple(pfUser.getName(), null));
      }

      // Sorting is by user name only. Collections.sort is stable, so equal names, such as the same
      // user in two tenants, keep the order getAllUsers returned.
      Collections.sort(allTuples, new Comparator<UserTuple>() {
         @Override
         public int compare(UserTuple a_user1, UserTuple a_user2) {
            String user1;
            String user2;
            if (a_user1 == null)
               user1 = "";
            else
               user1 = a_user1.m_userName;
            if (a_user2 == null)
               user2 = "";
            else
               user2 = a_user2.m_userName;

            // String.compareTo is case-sensitive and compares code units, so "Zoe" sorts before
            // "adam".
            return user1.compareTo(user2);
         }
      });

      return allTuples;
   }

   /**
    * Add toolbar buttons on top left hand side of the dialog.
    * 
    * @param a_form
    *           the form to add the buttons to
    */
   private void addLeftToolbar(Form a_form) {
      Form.ToolBar toolBar = new Form.ToolBar(new Form.ToolBar.Item[] { 
         new Form.ToolBar.Item(this.commandSaveAndClose.getCommandId(), null, "OK", false, false, false), 
         new Form.ToolBar.Item(this.commandClose.getCommandId(), null, "Cancel", false, false, false) }, false);

      a_form.addToolBar(false, toolBar);
   }

   /**
    * Sending command updates for this session.
    * 
    * @param a_full
    *           currently not evaluated
    */
   private void sendCommandUpdates(boolean a_full) {
      // a_full is ignored, so full and partial updates send the same commands.
      SessionUpdate su = getSessionUpdate();

      su.addCommandUpdate(commandSaveAndClose.getCommandUpdate());
      CommandUpdate disableCommand = new CommandUpdate();
      // Despite its variable name, the close command is always reported as enabled.
      disableCommand.setId(new CommandId(CommandId.Type.STANDARD, FILE_CLOSE)); // Close Command
      disableCommand.setState(VisualState.ENABLED);
      su.addCommandUpdate(disableCommand);
   }

   /** Tuple for the sessions grid view */
   private static class UserTuple extends SessionTuple {
      /** data item */
      private final String m_userName;
      /** data item */
      private final String m_tenant;

      /**
       * Construct tuple with given data values.
       * 
       * @param a_userName
       *           user name
       * @param a_tenant
       *           tenant ID
       */
      public UserTuple(String a_userName, String a_tenant) {
         m_userName = a_userName;
         m_tenant = a_tenant;
      }

      @Override
      public TupleUpdate getTupleUpdate(int a_tupleNumber) {
         TupleUpdate tupleUpdate = new TupleUpdate();
         tupleUpdate.setNumber(a_tupleNumber);
         tupleUpdate.setTupleState(getTupleState());
         tupleUpdate.addFieldUpdate(getUserNameFieldUpdate());
         // A null tenant means no tenant column exists, so no field update is sent for it.
         if (m_tenant != null)
            tupleUpdate.addFieldUpdate(getTenantFieldUpdate());

         return tupleUpdate;
      }

      FieldUpdate getUserNameFieldUpdate() {
         FieldUpdate fieldUpdate = new FieldUpdate();
         // Both cells are disabled, which keeps the overview read-only.
         fieldUpdate.setState(VisualState.DISABLED);
         fieldUpdate.setName(GRID_HEADER_USER);
         fieldUpdate.setValue(m_userName);
         return fieldUpdate;
      }

      FieldUpdate getTenantFieldUpdate() {
         FieldUpdate fieldUpdate = new FieldUpdate();
         fieldUpdate.setState(VisualState.DISABLED);
         fieldUpdate.setName(GRID_HEADER_TENANT);
         fieldUpdate.setValue(m_tenant);
         return fieldUpdate;
      }
   }
}
