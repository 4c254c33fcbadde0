package com.branerix.gwtui.server.web;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.commands.SimpleCommand;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;
import com.branerix.gwtui.shared.events.ResizeEvent;
import com.branerix.gwtui.shared.events.SelectEvent;
import com.branerix.gwtui.shared.events.SimpleEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A server-side screen that behaves like an ERP session: the standard file commands, form
 * buttons, field changes, questions, uploads and a grid of tuples, each handed to a hook that the
 * screen overrides.
 * <ul>
 * <li>file.save: {@link #onSave()}; file.save_and_close: {@link #onSave()}, then close when it
 * returns true (in zoom mode {@link #onZoomClose()}); file.close: close; file.revert:
 * {@link #onRevert()}; file.refresh: {@link #onRefresh()}; any other command:
 * {@link #onFormCommand(FourGLCommand)}</li>
 * <li>a change event: {@link #onChangeEvent(ChangeInfo, FocusInfo)}; a select event:
 * {@link #onTupleSelect(int, boolean, boolean)}; a resize event: {@link #onResize(int)}</li>
 * <li>a file upload answer: {@link #onUploaded(int)}; the answer to a question (its call type is
 * the id of the chosen option): {@link #onOptionSelect(String)}</li>
 * </ul>
 */
public abstract class FourGLWebSession extends WebSession
{
    private TupleProvider m_gridContainer;
    private final TreeSet<Integer> m_selectedTuples = new TreeSet<Integer>();
    private int m_lastSelected;
    private int m_visibleLines;
    private boolean m_zoomMode;
    private Object m_zoomValue;

    public FourGLWebSession(ApplicationState a_application, String a_code, String a_title)
    {
        super(a_application, a_code, a_title);
    }

    public FourGLWebSession(ApplicationState a_application, String a_code, String a_title, TupleProvider a_gridContainer)
    {
        this(a_application, a_code, a_title);
        m_gridContainer = a_gridContainer;
    }

    public ConfigManager getConfigManager()
    {
        return getApplicationState().getConfigManager();
    }

    public String getLabel(String a_key, Object... a_arguments)
    {
        return getApplicationState().getLabel(a_key, a_arguments);
    }

    /**
     * Shows a message with the text of the label; it goes to the messages of the application.
     */
    public void sendMessage(Message.Severity a_severity, String a_key, Object... a_arguments)
    {
        Message message = new Message();
        message.setSeverity(a_severity);
        message.setCode(a_key);
        message.setSessionCode(getCode());
        message.setText(getLabel(a_key, a_arguments));
        SessionUpdate update = getSessionUpdate();
        if (update.getNonIntMessages() == null)
        {
            update.setNonIntMessages(new ArrayList<Message>());
        }
        update.getNonIntMessages().add(message);
    }

    /**
     * Adds the tool bar on the right side of the form, with the refresh command.
     */
    public void addRightToolbar(Form a_form)
    {
        a_form.addToolBar(true, new Form.ToolBar(new Form.ToolBar.Item[] {
            new Form.ToolBar.Item(new CommandId("file.refresh"), null, null, true, false, false) }, false));
    }

    /**
     * Adds the tool bar on the left side of the form with the commands, each shown with the
     * client's own icon and label.
     */
    public void addStandardToolbar(Form a_form, ToolbarCommand... a_commands)
    {
        Form.ToolBar.Item[] items = new Form.ToolBar.Item[a_commands.length];
        for (int i = 0; i < a_commands.length; i++)
        {
            items[i] = new Form.ToolBar.Item(a_commands[i].getCommandId(), null, null, true, false, false);
        }
        a_form.addToolBar(false, new Form.ToolBar(items, false));
    }

    /**
     * Adds the states of the commands to the session update.
     */
    public void addCommandUpdates(ToolbarCommand... a_commands)
    {
        for (ToolbarCommand command : a_commands)
        {
            getSessionUpdate().addCommandUpdate(command.getCommandUpdate());
        }
    }

    public void setGridContainer(TupleProvider a_gridContainer)
    {
        m_gridContainer = a_gridContainer;
    }

    public boolean isZoomMode()
    {
        return m_zoomMode;
    }

    /**
     * Makes the session one that the user opens to choose a value, see {@link #zoomClose(Object)}.
     */
    public void setZoomMode(boolean a_zoomMode)
    {
        m_zoomMode = a_zoomMode;
    }

    /**
     * Closes a zoom session with the value the user chose.
     */
    public void zoomClose(Object a_value)
    {
        m_zoomValue = a_value;
        close();
    }

    /**
     * @param a_lines how many tuples the grid shows
     */
    public void onResize(int a_lines)
    {
        m_visibleLines = a_lines;
    }

    public int getSelectedTuplesCount()
    {
        return m_selectedTuples.size();
    }

    /**
     * @return the numbers of the selected tuples, counted from 1, ascending
     */
    public List<Integer> getSelectedTuples()
    {
        return new ArrayList<Integer>(m_selectedTuples);
    }

    /**
     * Adds the updates of all tuples of the grid.
     * @return the session update that holds them
     */
    public SessionUpdate sendTupleUpdatesForGrid()
    {
        SessionUpdate update = getSessionUpdate();
        List<? extends Tuple> tuples = m_gridContainer.getGridTuples();
        for (int i = 0; i < tuples.size(); i++)
        {
            update.addTupleUpdate(tuples.get(i).getTupleUpdate(i + 1));
        }
        return update;
    }

    @Override
    final void start(boolean a_floating)
    {
        SessionUpdate update = getSessionUpdate();
        update.setFloat(a_floating);
        update.setActive(true);
        onSessionStart();
    }

    @Override
    final void handleCommand(SimpleCommand a_command)
    {
        CommandId id = a_command.getCommandId();
        String name = id.getType() == CommandId.Type.STANDARD ? id.getName() : "";
        if ("file.save".equals(name))
        {
            if (onSave())
            {
                setDirty(false);
            }
        }
        else if ("file.save_and_close".equals(name))
        {
            if (isZoomMode())
            {
                onZoomClose();
            }
            else if (onSave())
            {
                setDirty(false);
                close();
            }
        }
        else if ("file.close".equals(name))
        {
            close();
        }
        else if ("file.revert".equals(name))
        {
            onRevert();
        }
        else if ("file.refresh".equals(name))
        {
            onRefresh();
        }
        else
        {
            FourGLCommand command = a_command instanceof FourGLCommand ? (FourGLCommand) a_command
                    : new FourGLCommand(a_command.getSessionId(), id);
            onFormCommand(command);
        }
    }

    @Override
    final void handleEvent(SimpleEvent a_event)
    {
        if (a_event instanceof ChangeEvent)
        {
            onChangeEvent(((ChangeEvent) a_event).getInfo(), ((ChangeEvent) a_event).getFocus());
        }
        else if (a_event instanceof SelectEvent)
        {
            SelectEvent select = (SelectEvent) a_event;
            for (int tuple : select.getTuples())
            {
                onTupleSelect(tuple, select.isCtrlKey(), select.isShiftKey());
            }
        }
        else if (a_event instanceof ResizeEvent)
        {
            onResize(((ResizeEvent) a_event).getLines());
        }
    }

    @Override
    final void handleAnswer(SimpleAnswer a_answer)
    {
        if (a_answer instanceof FileUploadAnswer)
        {
            onUploaded(((FileUploadAnswer) a_answer).getHandle());
        }
        else
        {
            onOptionSelect(a_answer.getCallType());
        }
    }

    /** Shows the session: its form and values. */
    public void onSessionStart()
    {
    }

    /**
     * @return true when the changes are saved
     */
    public boolean onSave()
    {
        return true;
    }

    public void onRevert()
    {
    }

    public void onRefresh()
    {
    }

    /**
     * @return true when the change is accepted
     */
    public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to)
    {
        return false;
    }

    public void onFormCommand(FourGLCommand a_command)
    {
    }

    /**
     * @param a_handle the handle of the uploaded file
     */
    public void onUploaded(int a_handle)
    {
    }

    /**
     * @param a_option the id of the option the user chose
     */
    public void onOptionSelect(String a_option)
    {
    }

    /**
     * Selects the tuple: alone, added to or removed from the selection (ctrl), or the range from
     * the tuple selected last (shift).
     */
    public void onTupleSelect(int a_tupleNumber, boolean a_ctrl, boolean a_shift)
    {
        if (a_shift && m_lastSelected > 0)
        {
            for (int i = Math.min(m_lastSelected, a_tupleNumber); i <= Math.max(m_lastSelected, a_tupleNumber); i++)
            {
                m_selectedTuples.add(i);
            }
        }
        else if (a_ctrl)
        {
            if (!m_selectedTuples.remove(a_tupleNumber))
            {
                m_selectedTuples.add(a_tupleNumber);
            }
        }
        else
        {
            m_selectedTuples.clear();
            m_selectedTuples.add(a_tupleNumber);
        }
        m_lastSelected = a_tupleNumber;
    }

    public void onZoomClose()
    {
        zoomClose(null);
    }

    /**
     * A command of the tool bar and whether it is enabled.
     */
    public static class ToolbarCommand
    {
        private final CommandId m_commandId;
        private boolean m_enabled;

        private ToolbarCommand(CommandId a_commandId)
        {
            m_commandId = a_commandId;
        }

        /** A standard command, such as file.save. */
        public static ToolbarCommand createStandardCommand(String a_name)
        {
            return new ToolbarCommand(new CommandId(CommandId.Type.STANDARD, a_name));
        }

        /** The command of a form button. */
        public static ToolbarCommand createFormCommand(String a_name)
        {
            return new ToolbarCommand(new CommandId(CommandId.Type.FORM, a_name));
        }

        public CommandId getCommandId()
        {
            return m_commandId;
        }

        public String getDescription()
        {
            return m_commandId.getName();
        }

        public void setEnabled(boolean a_enabled)
        {
            m_enabled = a_enabled;
        }

        /**
         * @return the command's state for the client
         */
        public CommandUpdate getCommandUpdate()
        {
            CommandUpdate update = new CommandUpdate();
            update.setId(m_commandId);
            update.setState(m_enabled ? VisualState.ENABLED : VisualState.DISABLED);
            return update;
        }
    }

    /**
     * A tuple of a session's grid, with its state.
     */
    public abstract static class SessionTuple implements Tuple
    {
        private TupleUpdate.TupleState m_tupleState = TupleUpdate.TupleState.UNCHANGED;

        public TupleUpdate.TupleState getTupleState()
        {
            return m_tupleState;
        }

        public void setTupleState(TupleUpdate.TupleState a_tupleState)
        {
            m_tupleState = a_tupleState;
        }
    }
}
