/*
 * Lists the configured environments in a read-only grid, with a yes/no column marking the user's
 * default environment, and saves the chosen default to the user settings. onSessionStart builds
 * the form and calls onRefresh, which rebuilds m_tuples from the configuration (filtered by
 * activation when m_secure is set) and reads the stored default. onChangeEvent reacts only to the
 * default column and moves m_default. onSave writes m_default to the user settings. Each row
 * computes its yes/no flag from the shared m_default when sent, so one change can alter several
 * rows.
 */
package com.branerix.gwtui.server.config.session;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.UserSettings;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.web.TupleProvider;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The environments the user may use, and his default environment.
 */
public class UserEnvironments extends FourGLWebSession implements TupleProvider
{
    static final String FIELD_NAME = "envname";
    static final String FIELD_HOST = "hostname";
    static final String FIELD_DEFAULT = "defenv";

    private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
    private final ToolbarCommand m_commandSave = ToolbarCommand.createStandardCommand("file.save");
    private final ToolbarCommand m_commandClose = ToolbarCommand.createStandardCommand("file.close");
    private final boolean m_secure;
    /**
     * Grid tuple n (numbered from 1) is m_tuples.get(n - 1); onChangeEvent relies on this mapping.
     */
    private final List<EnvironmentTuple> m_tuples = new ArrayList<EnvironmentTuple>();
    /**
     * Name of the default environment, set to "" when the default is cleared on this screen; each
     * row compares its own name against it.
     */
    private String m_default;

    /**
     * @param a_secure whether the user signed on elsewhere; then only secure environments count
     */
    public UserEnvironments(ApplicationState a_application, String a_code, String a_title, boolean a_secure)
    {
        super(a_application, a_code, a_title);
        m_secure = a_secure;
        // Registers this session as the grid's row provider, which getGridTuples supplies.
        setGridContainer(this);
        m_commandSaveAndClose.setEnabled(true);
        m_commandClose.setEnabled(true);
    }

    @Override
    public void onSessionStart()
    {
        BasicForm definition = new BasicForm(getApplicationState());
        definition.addStringField(FIELD_NAME, getLabel("label.envname"), 20, BasicForm.FieldOption.IN_OVERVIEW, BasicForm.FieldOption.READONLY);
        definition.addStringField(FIELD_HOST, getLabel("label.hostname"), 20, BasicForm.FieldOption.IN_OVERVIEW, BasicForm.FieldOption.READONLY);
        // The only editable column, so FIELD_DEFAULT is the one field onChangeEvent handles.
        definition.addYesNoField(FIELD_DEFAULT, getLabel("label.def.environment"), 10, BasicForm.FieldOption.IN_OVERVIEW)
                .addItems(new Form.ListItem(YesOrNo.yes.enumValue(), null, YesOrNo.yes.toString()),
                          new Form.ListItem(YesOrNo.no.enumValue(), null, YesOrNo.no.toString()))
                .setCheckmark(true);
        Form form = new Form();
        addRightToolbar(form);
        addStandardToolbar(form, m_commandSaveAndClose, m_commandSave, m_commandClose);
        definition.addModelDataToForm(form);
        form.setPages(new Form.Page[] {new Form.Page(getTitle(), new Form.Field[0], definition.createGridView())});
        SessionUpdate update = getSessionUpdate();
        update.setMode(SessionUpdate.SessionMode.OVERVIEW);
        update.setForm(form);
        onRefresh();
    }

    @Override
    public void onRefresh()
    {
        m_tuples.clear();
        for (Environment environment : getConfigManager().getProperties().getOrderedEnvironments())
        {
            // When m_secure is false every environment is listed; otherwise only those whose
            // activation maps to an Activation that reports secure.
            if (!m_secure || Activation.valueOf(environment.getActivation()).isSecure())
            {
                m_tuples.add(new EnvironmentTuple(environment.getName(), environment.getHost()));
            }
        }
        // The same secure flag picks which stored default is read, matching the filter above.
        m_default = getConfigManager().getUserSettings(getApplicationState().getUser()).getDefaultEnvironment(m_secure);
        // Freshly loaded state matches the stored settings, so sendUpdates disables Save again;
        // onRevert reuses this to discard unsaved choices.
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
        // Save follows the dirty flag, while Save and close and Close stay enabled.
        m_commandSave.setEnabled(isDirty());
        addCommandUpdates(m_commandSaveAndClose, m_commandSave, m_commandClose);
    }

    @Override
    public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to)
    {
        // Tuple numbers start at 1; an out-of-range number or any field other than the default
        // column returns false and changes nothing.
        int index = a_changeInfo.getTuple() - 1;
        if (!FIELD_DEFAULT.equals(a_changeInfo.getField()) || index < 0 || index >= m_tuples.size())
        {
            return false;
        }
        String name = m_tuples.get(index).m_name;
        // Yes moves the default to this row, and the row that held it turns to no on the next
        // send. No clears the default only when this row held it; unticking another row leaves
        // m_default as it is but still marks the screen dirty.
        if (YesOrNo.isYes(a_changeInfo.getValue()))
        {
            m_default = name;
        }
        else if (name.equals(m_default))
        {
            m_default = "";
        }
        setDirty(true);
        // The whole grid is resent, because one change can flip two rows.
        sendUpdates();
        return true;
    }

    @Override
    public boolean onSave()
    {
        UserSettings settings = getConfigManager().getUserSettings(getApplicationState().getUser());
        // The new default is handed to the settings object before it is written; if writing fails,
        // an error message is shown and false is returned.
        settings.setDefaultEnvironment(m_secure, m_default);
        try
        {
            settings.save();
            return true;
        }
        catch (ConfigurationException e)
        {
            sendMessage(Message.Severity.ERROR, "mess.config.write.failure", e.getMessage());
            return false;
        }
    }

    @Override
    public List<EnvironmentTuple> getGridTuples()
    {
        return m_tuples;
    }

    /** An environment of the grid. */
    class EnvironmentTuple extends SessionTuple
    {
        private final String m_name;
        private final String m_host;

        EnvironmentTuple(String a_name, String a_host)
        {
            m_name = a_name;
            m_host = a_host;
        }

        @Override
        public TupleUpdate getTupleUpdate(int a_tupleNumber)
        {
            TupleUpdate tuple = new TupleUpdate();
            tuple.setNumber(a_tupleNumber);
            tuple.addFieldUpdate(field(FIELD_NAME, m_name));
            tuple.addFieldUpdate(field(FIELD_HOST, m_host));
            // Computed at send time from m_default rather than stored in the row.
            tuple.addFieldUpdate(field(FIELD_DEFAULT, YesOrNo.strEnumValueOf(m_name.equals(m_default))));
            return tuple;
        }
    }

    /**
     * Shared helper; DebugSettings and UserProfiles build their field updates with it too.
     */
    static FieldUpdate field(String a_name, String a_value)
    {
        FieldUpdate field = new FieldUpdate();
        field.setName(a_name);
        field.setValue(a_value);
        return field;
    }
}
