/*
 * Edits the user's profiles for one environment as a grid with detail pages, holding every change
 * in memory until save. onRefresh loads each stored profile as an UNCHANGED row and reads the
 * default profile name. edit.new appends an unnamed NEW row; edit.delete removes the selected rows
 * and records stored names in m_deleted; field edits go through onChangeEvent to the row's
 * UserProfile and mark the row CHANGED. onSave first deletes the recorded names, then saves each
 * named row whose state is not UNCHANGED, writes the default profile and reloads. A new row
 * accepts no other value until it has a unique name, because its profile is null until then.
 */
package com.branerix.gwtui.server.config.session;

import com.branerix.component.shared.SkinTheme;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.TriState;
import com.branerix.gwtui.server.config.UserProfile;
import com.branerix.gwtui.server.config.UserSettings;
import com.branerix.gwtui.server.config.forms.UserProfilesForm;
import com.branerix.gwtui.server.config.forms.UserProfilesForm.Field;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.web.TupleProvider;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's profiles of an environment: add (edit.new), change, delete (edit.delete) and the
 * default profile. Changes are written on save.
 */
public class UserProfiles extends FourGLWebSession implements TupleProvider
{
    private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
    private final ToolbarCommand m_commandSave = ToolbarCommand.createStandardCommand("file.save");
    private final ToolbarCommand m_commandNew = ToolbarCommand.createStandardCommand("edit.new");
    private final ToolbarCommand m_commandDelete = ToolbarCommand.createStandardCommand("edit.delete");
    private final ToolbarCommand m_commandClose = ToolbarCommand.createStandardCommand("file.close");
    private final String m_environment;
    /**
     * Rows in grid order: tuple number n is element n - 1.
     */
    private final List<ProfileTuple> m_tuples = new ArrayList<ProfileTuple>();
    /**
     * Names of stored profiles removed from the grid; they are deleted on save and forgotten on
     * each refresh.
     */
    private final List<String> m_deleted = new ArrayList<String>();
    /**
     * Null when no default profile is chosen.
     */
    private String m_defaultProfile;

    public UserProfiles(ApplicationState a_application, String a_code, String a_title, String a_environment)
    {
        super(a_application, a_code, a_title);
        m_environment = a_environment;
        setGridContainer(this);
        m_commandSaveAndClose.setEnabled(true);
        // Delete starts disabled because sendUpdates enables it only while rows are selected, and
        // Save follows the dirty flag.
        m_commandNew.setEnabled(true);
        m_commandClose.setEnabled(true);
    }

    private User getUser()
    {
        return getApplicationState().getUser();
    }

    @Override
    public void onSessionStart()
    {
        UserProfilesForm definition = new UserProfilesForm(getApplicationState(), getConfigManager().isCloudEnabled());
        Form form = new Form();
        addRightToolbar(form);
        addStandardToolbar(form, m_commandSaveAndClose, m_commandSave, m_commandNew, m_commandDelete, m_commandClose);
        definition.addModelDataToForm(form);
        // The first page holds the grid with detail group 0; the other two pages show detail
        // groups 1 and 2 without a grid.
        form.setPages(new Form.Page[] {
            new Form.Page(getTitle(), definition.createDetailsView(0), definition.createGridView()),
            new Form.Page(getLabel("label.dem.model"), definition.createDetailsView(1), null),
            new Form.Page(getLabel("label.appearance.settings"), definition.createDetailsView(2), null)});
        SessionUpdate update = getSessionUpdate();
        update.setMode(SessionUpdate.SessionMode.OVERVIEW);
        update.setForm(form);
        onRefresh();
    }

    @Override
    public void onRefresh()
    {
        ConfigManager config = getConfigManager();
        m_tuples.clear();
        m_deleted.clear();
        // Each stored profile becomes an UNCHANGED row; clearing m_deleted above means refresh and
        // revert both drop unsaved deletions.
        for (String name : config.getUserProfileNames(getUser(), m_environment, true))
        {
            m_tuples.add(new ProfileTuple(config.getUserProfile(getUser(), m_environment, name), TupleUpdate.TupleState.UNCHANGED));
        }
        m_defaultProfile = config.getUserSettings(getUser()).getDefaultProfile(m_environment);
        setDirty(false);
        sendUpdates();
    }

    @Override
    public void onRevert()
    {
        onRefresh();
    }

    private void sendUpdates()
    {
        sendTupleUpdatesForGrid();
        m_commandSave.setEnabled(isDirty());
        m_commandDelete.setEnabled(getSelectedTuplesCount() > 0);
        addCommandUpdates(m_commandSaveAndClose, m_commandSave, m_commandNew, m_commandDelete, m_commandClose);
    }

    @Override
    public void onTupleSelect(int a_tupleNumber, boolean a_ctrl, boolean a_shift)
    {
        super.onTupleSelect(a_tupleNumber, a_ctrl, a_shift);
        // Resent after each selection change, so Delete follows whether any row is selected.
        sendUpdates();
    }

    /**
     * edit.new adds a profile without a name, edit.delete deletes the selected profiles.
     */
    @Override
    public void onFormCommand(FourGLCommand a_command)
    {
        if (a_command.getCommandId().equals(m_commandNew.getCommandId()))
        {
            // The row has no profile until it is named and stays NEW, so until then only the name
            // column accepts input.
            m_tuples.add(new ProfileTuple(null, TupleUpdate.TupleState.NEW));
        }
        else if (a_command.getCommandId().equals(m_commandDelete.getCommandId()))
        {
            List<Integer> selected = getSelectedTuples();
            // Walks the selection from its end; with rows 2 and 4 listed in that order, index 3 is
            // removed before index 1, so index 1 still refers to row 2.
            for (int i = selected.size() - 1; i >= 0; i--)
            {
                ProfileTuple tuple = m_tuples.remove(selected.get(i) - 1);
                // A NEW or unnamed row was never stored, so removing it needs no delete on save.
                if (tuple.m_profile != null && tuple.getTupleState() != TupleUpdate.TupleState.NEW)
                {
                    m_deleted.add(tuple.m_profile.getName());
                }
                // Called with ctrl set for each removed row number, and this class's onTupleSelect
                // also resends the updates.
                onTupleSelect(selected.get(i), true, false);
            }
        }
        else
        {
            // Any other command leaves the state untouched and sends nothing here.
            return;
        }
        setDirty(true);
        sendUpdates();
    }

    @Override
    public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to)
    {
        int index = a_changeInfo.getTuple() - 1;
        if (index < 0 || index >= m_tuples.size())
        {
            return false;
        }
        ProfileTuple tuple = m_tuples.get(index);
        // A null value counts as empty, and surrounding spaces are trimmed before any check.
        String value = a_changeInfo.getValue() == null ? "" : a_changeInfo.getValue().trim();
        Field field = Field.toEnum(a_changeInfo.getField());
        boolean accepted;
        if (field == Field.PROFILENAME)
        {
            // A name is taken only on a NEW row, only if non-empty and not used by any row,
            // pending deletion or stored profile; the row's profile is then fetched from the
            // config manager under that name.
            accepted = tuple.getTupleState() == TupleUpdate.TupleState.NEW && !value.isEmpty() && !exists(value);
            if (accepted)
            {
                tuple.m_profile = getConfigManager().getUserProfile(getUser(), m_environment, value);
            }
        }
        else if (tuple.m_profile == null)
        {
            // An unnamed row refuses every field except the name.
            accepted = false;
        }
        else if (field == Field.DEFPROFILE)
        {
            // The default lives in the user settings, not in the profile, so this branch never
            // marks the row CHANGED.
            accepted = true;
            if (YesOrNo.isYes(value))
            {
                m_defaultProfile = tuple.m_profile.getName();
            }
            else if (tuple.m_profile.getName().equals(m_defaultProfile))
            {
                m_defaultProfile = null;
            }
        }
        else
        {
            // An accepted value changes the in-memory profile at once; a NEW row stays NEW, while
            // an UNCHANGED one becomes CHANGED so that onSave writes it.
            accepted = setValue(tuple.m_profile, field, value);
            if (accepted && tuple.getTupleState() == TupleUpdate.TupleState.UNCHANGED)
            {
                tuple.setTupleState(TupleUpdate.TupleState.CHANGED);
            }
        }
        if (accepted)
        {
            setDirty(true);
        }
        else
        {
            // After a refusal the grid is still resent below with the row's current values.
            sendMessage(Message.Severity.ERROR, "mess.string.error");
        }
        sendUpdates();
        return accepted;
    }

    private boolean exists(String a_name)
    {
        for (ProfileTuple tuple : m_tuples)
        {
            if (tuple.m_profile != null && tuple.m_profile.getName().equals(a_name))
            {
                return true;
            }
        }
        // Also checks names pending deletion, so deleting "dev" and then naming a new row "dev" is
        // refused until the save has happened.
        return m_deleted.contains(a_name) || getConfigManager().getUserProfileNames(getUser(), m_environment, true).contains(a_name);
    }

    /**
     * @return false when the field is not one of the profile or the value doesn't fit it
     */
    private static boolean setValue(UserProfile a_profile, Field a_field, String a_value)
    {
        try
        {
            switch (a_field)
            {
                case BSHELL: a_profile.setBshell(a_value); break;
                case COMMAND: a_profile.setCommand(a_value); break;
                case DEFMODEL: a_profile.setDemDefaultModel(YesOrNo.isYes(a_value)); break;
                case USEERP: a_profile.setDemUseErpCompany(YesOrNo.isYes(a_value)); break;
                case DEMCOMPANY: a_profile.setDemCompany(a_value); break;
                case DEMMODEL: a_profile.setDemModel(a_value); break;
                case DEMVERSION: a_profile.setDemVersion(a_value); break;
                case DEMOPTPHASE: a_profile.setDemOptPhase(a_value); break;
                // The value is an ordinal: "1" selects TriState.values()[1]. A non-number throws
                // NumberFormatException and an index out of range throws
                // ArrayIndexOutOfBoundsException; both are caught below as a refusal.
                case ONLYMAIN: a_profile.setDemOnlyShowMainProcesses(TriState.values()[Integer.parseInt(a_value)]); break;
                case SHOWEXCLUDED: a_profile.setDemShowExcluded(TriState.values()[Integer.parseInt(a_value)]); break;
                case ARIA: a_profile.setAria(YesOrNo.isYes(a_value)); break;
                case SKIN: a_profile.setSkin(SkinTheme.values()[Integer.parseInt(a_value)]); break;
                case LISTBOX_QUICK_SELECTION: a_profile.setListBoxQuickSelection(YesOrNo.isYes(a_value)); break;
                // Fields without a profile setter land here; a null field makes the switch throw
                // NullPointerException, which is also caught as a refusal.
                default: return false;
            }
            return true;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    @Override
    public boolean onSave()
    {
        ConfigManager config = getConfigManager();
        try
        {
            // Deletions run before saves. On the first failure the remaining steps are skipped, an
            // error message is shown, and the in-memory lists stay as they were because onRefresh
            // is not reached.
            for (String name : m_deleted)
            {
                config.deleteUserProfile(getUser(), m_environment, name);
            }
            for (ProfileTuple tuple : m_tuples)
            {
                if (tuple.m_profile != null && tuple.getTupleState() != TupleUpdate.TupleState.UNCHANGED)
                {
                    // Saves named NEW rows and CHANGED rows; unnamed new rows are not written.
                    tuple.m_profile.save();
                }
            }
            UserSettings settings = config.getUserSettings(getUser());
            settings.setDefaultProfile(m_environment, m_defaultProfile);
            settings.save();
        }
        catch (ConfigurationException e)
        {
            sendMessage(Message.Severity.ERROR, "mess.config.write.failure", e.getMessage());
            return false;
        }
        // Reloading marks every row UNCHANGED and clears m_deleted, so a second save writes
        // nothing again.
        onRefresh();
        return true;
    }

    @Override
    public List<ProfileTuple> getGridTuples()
    {
        return m_tuples;
    }

    /** A profile of the grid; a new one has no profile until it is named. */
    class ProfileTuple extends SessionTuple
    {
        /**
         * Set when a NEW row is named; otherwise it is the profile loaded on refresh.
         */
        private UserProfile m_profile;

        ProfileTuple(UserProfile a_profile, TupleUpdate.TupleState a_state)
        {
            m_profile = a_profile;
            setTupleState(a_state);
        }

        @Override
        public TupleUpdate getTupleUpdate(int a_tupleNumber)
        {
            TupleUpdate tuple = new TupleUpdate();
            tuple.setNumber(a_tupleNumber);
            tuple.setTupleState(getTupleState());
            // The environment column is sent on every row, named or not.
            tuple.addFieldUpdate(UserEnvironments.field(Field.ENVNAME.asName(), m_environment));
            if (m_profile == null)
            {
                // An unnamed row sends only its environment and an empty name.
                tuple.addFieldUpdate(UserEnvironments.field(Field.PROFILENAME.asName(), ""));
                return tuple;
            }
            UserProfile p = m_profile;
            // Enum settings are sent as ordinals, matching how setValue reads them back, and
            // yes/no settings as YesOrNo values.
            String[][] values = {
                {Field.PROFILENAME.asName(), p.getName()},
                {Field.DEFPROFILE.asName(), YesOrNo.strEnumValueOf(p.getName().equals(m_defaultProfile))},
                {Field.BSHELL.asName(), p.getBshell()},
                {Field.COMMAND.asName(), p.getCommand()},
                {Field.DEFMODEL.asName(), YesOrNo.strEnumValueOf(p.isDemDefaultModel())},
                {Field.USEERP.asName(), YesOrNo.strEnumValueOf(p.isDemUseErpCompany())},
                {Field.DEMCOMPANY.asName(), p.getDemCompany()},
                {Field.DEMMODEL.asName(), p.getDemModel()},
                {Field.DEMVERSION.asName(), p.getDemVersion()},
                {Field.DEMOPTPHASE.asName(), p.getDemOptPhase()},
                {Field.ONLYMAIN.asName(), String.valueOf(p.getDemOnlyShowMainProcesses().ordinal())},
                {Field.SHOWEXCLUDED.asName(), String.valueOf(p.getDemShowExcluded().ordinal())},
                {Field.ARIA.asName(), YesOrNo.strEnumValueOf(p.isAria())},
                {Field.SKIN.asName(), String.valueOf(p.getSkin().ordinal())},
                {Field.LISTBOX_QUICK_SELECTION.asName(), YesOrNo.strEnumValueOf(p.getListBoxQuickSelection())}};
            for (String[] value : values)
            {
                tuple.addFieldUpdate(UserEnvironments.field(value[0], value[1]));
            }
            return tuple;
        }
    }
}
