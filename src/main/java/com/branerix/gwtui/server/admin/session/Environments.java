/*
 * Admin screen that edits the ERP environments in a grid and keeps every edit in memory until
 * save. onRefresh loads one EnvironmentTuple per stored environment into m_tuples, which is also
 * the grid's row list. Change events check values, write them into a row's map and mark the row
 * CHANGED. The new and delete commands add rows or record the original names of removed ones in
 * m_deleted. onSave applies the deletions, additions and changes under the properties lock and
 * then reloads. Two form buttons act on the one selected row: one tests a login with its values,
 * the other creates or renews an SSL key store for it.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.admin.forms.EnvironmentsForm;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.erp.BackendConnection;
import com.branerix.gwtui.server.ln.KeystoreException;
import com.branerix.gwtui.server.ln.KeystoreImpl;
import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.security.CertPrincipal;
import com.branerix.gwtui.server.util.DateUtil;
import com.branerix.gwtui.server.util.HostUtil;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.web.TupleProvider;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The ERP environments of the configuration: list, add (edit.new), change, delete (edit.delete),
 * and test the connection of the selected environment with a test user. Changes are written on
 * save.
 */
public class Environments extends FourGLWebSession implements TupleProvider
{
    /** The fields of the form. */
    public enum Field
    {
        /**
         * Each constant's lower-case name is the form field name used in change events and tuple
         * updates. Fields starting with TEST_ serve only the connection test and are never written
         * to the configuration.
         */
        NAME, HOST, BSE, ACTIVATION, PORT, BSHELL_NAME, COMMAND, SYSMSG, POLLRATE, USE_UPN, USERNAME, PASSWORD, DAEMONDIR,
        /**
         * UNKNOWN stands for any field name that matches no constant; it is kept out of the value
         * maps.
         */
        TEST_USER, TEST_PASSWORD, TEST_TENANT, UNKNOWN;

        public String asName()
        {
            return name().toLowerCase();
        }

        public static Field toEnum(String a_name)
        {
            try
            {
                // Case is ignored. A null or unmatched name makes toUpperCase or valueOf throw,
                // and that ends in UNKNOWN, so callers test for UNKNOWN instead of catching.
                return valueOf(a_name.toUpperCase());
            }
            catch (RuntimeException e)
            {
                return UNKNOWN;
            }
        }
    }

    /**
     * Names of the connection-test and key-store buttons, compared with the command id's name in
     * onFormCommand. KEYSTORES_LOG is the field that carries the key store report in a tuple
     * update.
     */
    private static final String DO_CONNECTION = "DO_CONNECTION";
    private static final String DO_KEYSTORES = "DO_KEYSTORES";
    private static final String KEYSTORES_LOG = "KEYSTORES_LOG";

    private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
    private final ToolbarCommand m_commandSave = ToolbarCommand.createStandardCommand("file.save");
    private final ToolbarCommand m_commandNew = ToolbarCommand.createStandardCommand("edit.new");
    private final ToolbarCommand m_commandDelete = ToolbarCommand.createStandardCommand("edit.delete");
    private final ToolbarCommand m_commandClose = ToolbarCommand.createStandardCommand("file.close");
    /**
     * The grid rows in display order: tuple number n is element n - 1. getGridTuples hands out
     * this same list.
     */
    private final List<EnvironmentTuple> m_tuples = new ArrayList<EnvironmentTuple>();
    /**
     * Original names of stored environments removed from the grid since the last load, applied on
     * save; rows that were never saved are not listed here.
     */
    private final List<String> m_deleted = new ArrayList<String>();
    private final boolean m_cloud;

    public Environments(ApplicationState a_application, String a_code, String a_title, boolean a_cloud)
    {
        super(a_application, a_code, a_title);
        m_cloud = a_cloud;
        // This session supplies the grid rows itself, through getGridTuples.
        setGridContainer(this);
        // Save and delete are not enabled here because sendUpdates sets them from the dirty flag
        // and the selection.
        m_commandSaveAndClose.setEnabled(true);
        m_commandNew.setEnabled(true);
        m_commandClose.setEnabled(true);
    }

    @Override
    public void onSessionStart()
    {
        EnvironmentsForm definition = new EnvironmentsForm(getApplicationState(), m_cloud);
        Form form = new Form();
        addRightToolbar(form);
        addStandardToolbar(form, m_commandSaveAndClose, m_commandSave, m_commandNew, m_commandDelete, m_commandClose);
        definition.addModelDataToForm(form);
        // There are three pages. The first holds details view 0 together with the grid; the key
        // store and test pages hold details views 1 and 2 with no grid.
        form.setPages(new Form.Page[] {
            new Form.Page(getTitle(), definition.createDetailsView(0), definition.createGridView()),
            new Form.Page(getLabel("label.ssl.keystore"), definition.createDetailsView(1), null),
            new Form.Page(getLabel("label.details.test"), definition.createDetailsView(2), null)});
        SessionUpdate update = getSessionUpdate();
        update.setMode(SessionUpdate.SessionMode.OVERVIEW);
        update.setForm(form);
        // Loads and sends the rows, so the grid is filled when the session starts.
        onRefresh();
    }

    @Override
    public void onRefresh()
    {
        // Throws away every unsaved edit, new row and deletion, and rebuilds the rows from the
        // stored order of environments.
        m_tuples.clear();
        m_deleted.clear();
        for (Environment environment : getConfigManager().getProperties().getOrderedEnvironments())
        {
            m_tuples.add(new EnvironmentTuple(environment));
        }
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
        // Pushes all rows, then the command states: save follows the dirty flag, and delete needs
        // at least one selected row.
        sendTupleUpdatesForGrid();
        m_commandSave.setEnabled(isDirty());
        m_commandDelete.setEnabled(getSelectedTuplesCount() > 0);
        addCommandUpdates(m_commandSaveAndClose, m_commandSave, m_commandNew, m_commandDelete, m_commandClose);
    }

    @Override
    public void onTupleSelect(int a_tupleNumber, boolean a_ctrl, boolean a_shift)
    {
        // The base class records the selection; sendUpdates then enables or disables delete to
        // match it.
        super.onTupleSelect(a_tupleNumber, a_ctrl, a_shift);
        sendUpdates();
    }

    @Override
    public void onFormCommand(FourGLCommand a_command)
    {
        String name = a_command.getCommandId().getName();
        // Selected tuple numbers start at 1, hence the - 1 whenever m_tuples is indexed.
        List<Integer> selected = getSelectedTuples();
        if (a_command.getCommandId().equals(m_commandNew.getCommandId()))
        {
            // A blank row in state NEW with default values; it gets its name later through a
            // change event.
            m_tuples.add(new EnvironmentTuple(null));
            setDirty(true);
        }
        else if (a_command.getCommandId().equals(m_commandDelete.getCommandId()))
        {
            // Removes rows from the end of the selection list backwards. When the selection is in
            // ascending order, as with rows 2 and 5, row 5 goes first, so row 2 is still element 1
            // when its turn comes.
            for (int i = selected.size() - 1; i >= 0; i--)
            {
                EnvironmentTuple tuple = m_tuples.remove(selected.get(i) - 1);
                // Only rows loaded from the configuration have a stored entry to delete; a NEW row
                // simply disappears.
                if (tuple.getTupleState() != TupleUpdate.TupleState.NEW)
                {
                    m_deleted.add(tuple.m_originalName);
                }
                onTupleSelect(selected.get(i), true, false);
            }
            setDirty(true);
        }
        else if (DO_CONNECTION.equals(name) && selected.size() == 1)
        {
            testConnection(m_tuples.get(selected.get(0) - 1).m_values);
        }
        else if (DO_KEYSTORES.equals(name) && selected.size() == 1)
        {
            EnvironmentTuple tuple = m_tuples.get(selected.get(0) - 1);
            // The report is kept on the row and sent as KEYSTORES_LOG with that row from then on.
            tuple.m_keystoresLog = updateKeyStore(tuple.m_values.get(Field.NAME));
        }
        sendUpdates();
    }

    /**
     * Logs the test user in to the environment.
     */
    private void testConnection(Map<Field, String> a_values)
    {
        // Builds the connection from the row's values as currently edited, saved or not, plus the
        // TEST_ user, password and tenant; nothing is written to the configuration.
        ConnectionSpecImpl spec = new ConnectionSpecImpl();
        spec.setBackend(a_values.get(Field.HOST));
        spec.setPort(Integer.parseInt(a_values.get(Field.PORT)));
        // The list box value is mapped back to an Activation name, e.g. "2" gives baanlogin.
        spec.setActivationType(activation(a_values.get(Field.ACTIVATION)).name());
        spec.setBSE(a_values.get(Field.BSE));
        spec.setBshellName(a_values.get(Field.BSHELL_NAME));
        spec.setCommand(a_values.get(Field.COMMAND));
        spec.setUser(a_values.get(Field.TEST_USER));
        spec.setPassword(a_values.get(Field.TEST_PASSWORD));
        // An empty tenant is left unset on the spec.
        if (a_values.get(Field.TEST_TENANT) != null && !a_values.get(Field.TEST_TENANT).isEmpty())
        {
            spec.setTenant(a_values.get(Field.TEST_TENANT));
        }
        try
        {
            // A false result and a LoginException both end as an error message; for the exception,
            // the message text comes from its own label code and arguments.
            if (new BackendConnection(0).backendAuthenticate(spec))
            {
                sendMessage(Message.Severity.INFO, "mess.connection.success");
            }
            else
            {
                sendMessage(Message.Severity.ERROR, "mess.connection.fail", getLabel("mess.login.failure"));
            }
        }
        catch (LoginException e)
        {
            sendMessage(Message.Severity.ERROR, "mess.connection.fail", getLabel(e.getLabelCode(), e.getArguments()));
        }
    }

    /**
     * Creates the key store of the environment's SSL login (keystores/<environment>.jks, a key pair for this host),
     * or a new key pair when its certificate is no longer valid.
     * @return what was done, for the log field
     */
    private String updateKeyStore(String a_environment)
    {
        KeystoreManager manager = KeystoreManager.getInstance();
        // The store file is <basedir>/<environment>.jks, opened with the manager's default
        // password; e.g. environment prod gives prod.jks.
        File file = new File(manager.getBasedir(), a_environment + ".jks");
        KeystoreImpl keyStore = new KeystoreImpl(file, manager.getDefaultPassword(), a_environment);
        try
        {
            String key = "mess.ssl.keystore.current";
            // A new key pair is built when the store cannot be loaded or its certificate's end
            // date has already passed. Otherwise the existing key is reported as current.
            if (!keyStore.load() || keyStore.getKey().getCertificate().getNotAfter().before(new Date()))
            {
                CertPrincipal subject = new CertPrincipal();
                // The certificate's common name is this machine's fully qualified host name.
                subject.setCommonName(HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName()));
                keyStore.build(subject);
                keyStore.commit();
                key = "mess.ssl.keystore.created";
            }
            // In both cases the report names the file, the certificate subject and its end date.
            X509Certificate certificate = keyStore.getKey().getCertificate();
            return getLabel(key, file.getPath(), certificate.getSubjectX500Principal().getName(),
                DateUtil.printDate(certificate.getNotAfter()));
        }
        catch (IOException | KeystoreException e)
        {
            // Failures are returned as the report text, not thrown.
            return getLabel("mess.ssl.keystore.failure", e.getMessage());
        }
    }

    private static Activation activation(String a_value)
    {
        // List box values start at 1 (enumValue is ordinal + 1), so "1" gives rexec and "3" gives
        // baanlogin_ssl.
        return Activation.values()[Integer.parseInt(a_value) - 1];
    }

    @Override
    public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to)
    {
        // Changes to rows outside the grid, or to unknown field names, are refused without
        // touching any row.
        int index = a_changeInfo.getTuple() - 1;
        Field field = Field.toEnum(a_changeInfo.getField());
        if (index < 0 || index >= m_tuples.size() || field == Field.UNKNOWN)
        {
            return false;
        }
        EnvironmentTuple tuple = m_tuples.get(index);
        // Values are trimmed and null becomes the empty string, so an edit never stores null.
        String value = a_changeInfo.getValue() == null ? "" : a_changeInfo.getValue().trim();
        boolean accepted = true;
        if (field == Field.NAME)
        {
            // A name can be set only on a NEW row; it must not be empty and must not be used by
            // another row or by the stored configuration.
            accepted = tuple.getTupleState() == TupleUpdate.TupleState.NEW && !value.isEmpty() && !exists(value);
            if (!accepted)
            {
                sendMessage(Message.Severity.ERROR, "mess.environment.name", value);
            }
        }
        else if (field == Field.PORT)
        {
            // Only the number of digits is checked: 8080 passes, while 123456 and 80a fail.
            accepted = value.matches("\\d{1,5}");
            if (!accepted)
            {
                sendMessage(Message.Severity.ERROR, "mess.string.error");
            }
        }
        if (accepted)
        {
            tuple.m_values.put(field, value);
            // TEST_ values do not count as edits: they neither change the row state nor mark the
            // session dirty, so typing test credentials never enables save.
            if (!field.name().startsWith("TEST_"))
            {
                // A NEW row stays NEW, so that onSave still creates it.
                if (tuple.getTupleState() == TupleUpdate.TupleState.UNCHANGED)
                {
                    tuple.setTupleState(TupleUpdate.TupleState.CHANGED);
                }
                setDirty(true);
            }
        }
        // Updates are sent whether or not the value was accepted.
        sendUpdates();
        return accepted;
    }

    /**
     * Looks first at the grid rows, then at the stored configuration. So the name of a row that
     * was deleted but not yet saved still counts as taken.
     */
    private boolean exists(String a_name)
    {
        for (EnvironmentTuple tuple : m_tuples)
        {
            if (a_name.equals(tuple.m_values.get(Field.NAME)))
            {
                return true;
            }
        }
        return getConfigManager().getProperties().getNamedEnvironment(a_name) != null;
    }

    @Override
    public boolean onSave()
    {
        // The properties stay locked until the finally block. save becomes true only after every
        // deletion and write has run; otherwise the lock is released with false and the exception
        // carries on.
        WebuiProperties properties = getConfigManager().getAndLockProperties();
        boolean save = false;
        try
        {
            // Deletions are applied before any row is written.
            for (String name : m_deleted)
            {
                properties.removeEnvironment(name);
            }
            for (EnvironmentTuple tuple : m_tuples)
            {
                Map<Field, String> values = tuple.m_values;
                // NEW rows left with an empty name are skipped, so the reload below drops them.
                if (tuple.getTupleState() == TupleUpdate.TupleState.NEW && !values.get(Field.NAME).isEmpty())
                {
                    write(properties.createEnvironment(values.get(Field.NAME)), values);
                }
                else if (tuple.getTupleState() == TupleUpdate.TupleState.CHANGED)
                {
                    // Changed rows are found by their original name. A stored row's name field
                    // cannot be edited, so the two are the same.
                    write(properties.getNamedEnvironment(tuple.m_originalName), values);
                }
            }
            save = true;
        }
        finally
        {
            getConfigManager().releasePropertiesLock(properties, save);
        }
        // Reloading clears m_deleted and the dirty flag and shows what is now stored.
        onRefresh();
        return true;
    }

    /**
     * Converts the form strings back to the environment's types: 1-based list box values into
     * Activation and SystemMessagePoll names, yes/no values into booleans, and the port into an
     * int. The name and the TEST_ fields are not written.
     */
    private static void write(Environment a_environment, Map<Field, String> a_values)
    {
        a_environment.setHost(a_values.get(Field.HOST));
        a_environment.setBse(a_values.get(Field.BSE));
        a_environment.setActivation(activation(a_values.get(Field.ACTIVATION)).name());
        a_environment.setPort(Integer.parseInt(a_values.get(Field.PORT)));
        a_environment.setBshell(a_values.get(Field.BSHELL_NAME));
        a_environment.setCommand(a_values.get(Field.COMMAND));
        a_environment.setSystemMessages(YesOrNo.isYes(a_values.get(Field.SYSMSG)));
        a_environment.setPollRate(SystemMessagePoll.values()[Integer.parseInt(a_values.get(Field.POLLRATE)) - 1].name());
        a_environment.setUseUpn(YesOrNo.isYes(a_values.get(Field.USE_UPN)));
        a_environment.setUserName(a_values.get(Field.USERNAME));
        a_environment.setPassword(a_values.get(Field.PASSWORD));
        a_environment.setDaemonDir(a_values.get(Field.DAEMONDIR));
    }

    @Override
    public List<EnvironmentTuple> getGridTuples()
    {
        // Returns the live list, so the grid always sees the current rows.
        return m_tuples;
    }

    /** An environment of the grid, with the values of its fields as the form shows them. */
    static class EnvironmentTuple extends SessionTuple
    {
        /**
         * The name as loaded, or null for a new row; save and delete use it to find the stored
         * entry.
         */
        private final String m_originalName;
        private final Map<Field, String> m_values = new EnumMap<Field, String>(Field.class);
        /** What the SSL key store button did, null until it is pressed. */
        private String m_keystoresLog;

        /**
         * @param a_environment the environment, null for a new one
         */
        EnvironmentTuple(Environment a_environment)
        {
            // Every field except UNKNOWN starts as an empty string, so each tuple update carries
            // all of them.
            for (Field field : Field.values())
            {
                if (field != Field.UNKNOWN)
                {
                    m_values.put(field, "");
                }
            }
            if (a_environment == null)
            {
                m_originalName = null;
                setTupleState(TupleUpdate.TupleState.NEW);
                // A new row's defaults, written as list box values: baanlogin, port 0, no system
                // messages, poll rate m1 and no UPN.
                m_values.put(Field.ACTIVATION, String.valueOf(Activation.baanlogin.enumValue()));
                m_values.put(Field.PORT, "0");
                m_values.put(Field.SYSMSG, YesOrNo.strEnumValueOf(false));
                m_values.put(Field.POLLRATE, String.valueOf(SystemMessagePoll.m1.enumValue()));
                m_values.put(Field.USE_UPN, YesOrNo.strEnumValueOf(false));
                return;
            }
            m_originalName = a_environment.getName();
            m_values.put(Field.NAME, a_environment.getName());
            m_values.put(Field.HOST, a_environment.getHost());
            m_values.put(Field.BSE, a_environment.getBse());
            // Stored names are turned into list box values, the reverse of write().
            m_values.put(Field.ACTIVATION, String.valueOf(Activation.valueOf(a_environment.getActivation()).enumValue()));
            m_values.put(Field.PORT, String.valueOf(a_environment.getPort()));
            m_values.put(Field.BSHELL_NAME, a_environment.getBshell());
            m_values.put(Field.COMMAND, a_environment.getCommand());
            m_values.put(Field.SYSMSG, YesOrNo.strEnumValueOf(a_environment.isSystemMessages()));
            m_values.put(Field.POLLRATE, String.valueOf(SystemMessagePoll.valueOf(a_environment.getPollRate()).enumValue()));
            m_values.put(Field.USE_UPN, YesOrNo.strEnumValueOf(a_environment.isUseUpn()));
            m_values.put(Field.USERNAME, a_environment.getUserName());
            m_values.put(Field.PASSWORD, a_environment.getPassword());
            m_values.put(Field.DAEMONDIR, a_environment.getDaemonDir());
        }

        @Override
        public TupleUpdate getTupleUpdate(int a_tupleNumber)
        {
            TupleUpdate tuple = new TupleUpdate();
            tuple.setNumber(a_tupleNumber);
            tuple.setTupleState(getTupleState());
            for (Map.Entry<Field, String> value : m_values.entrySet())
            {
                FieldUpdate field = new FieldUpdate();
                field.setName(value.getKey().asName());
                field.setValue(value.getValue());
                tuple.addFieldUpdate(field);
            }
            // The key store report is sent only for a row whose key store button was pressed.
            if (m_keystoresLog != null)
            {
                FieldUpdate field = new FieldUpdate();
                field.setName(KEYSTORES_LOG);
                field.setValue(m_keystoresLog);
                tuple.addFieldUpdate(field);
            }
            return tuple;
        }
    }
}
