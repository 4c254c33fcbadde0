/*
 * Shows a one-field details form for a debugging port and keeps the value in memory until save.
 * onSessionStart builds the form, reads the current port from the session state and sends it;
 * onChangeEvent validates each edit into m_port and resends the field; onSave copies m_port back
 * into the session state.
 */
package com.branerix.gwtui.server.config.session;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

/**
 * The debugging port of the browser session: while it is set, an ERP login connects back to a
 * debugger on that port (activation socketout).
 */
public class DebugSettings extends FourGLWebSession
{
    static final String FIELD_PORT = "port";

    private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
    private final ToolbarCommand m_commandClose = ToolbarCommand.createStandardCommand("file.close");
    /** -1 when no port is set. */
    private int m_port;

    public DebugSettings(ApplicationState a_application, String a_code, String a_title)
    {
        super(a_application, a_code, a_title);
        // Both commands are enabled at construction, and this class never disables them, so they
        // do not depend on the dirty state.
        m_commandSaveAndClose.setEnabled(true);
        m_commandClose.setEnabled(true);
    }

    @Override
    public void onSessionStart()
    {
        BasicForm definition = new BasicForm(getApplicationState());
        definition.addIntegerField(FIELD_PORT, getLabel("label.debug.port"), 10);
        Form form = new Form();
        addRightToolbar(form);
        addStandardToolbar(form, m_commandSaveAndClose, m_commandClose);
        definition.addModelDataToForm(form);
        form.setPages(new Form.Page[] {new Form.Page(getTitle(), definition.createDetailsView(), null)});
        SessionUpdate update = getSessionUpdate();
        update.setMode(SessionUpdate.SessionMode.DETAIL);
        update.setForm(form);
        // The port is read after the form is placed into the update; sendPort then adds tuple 1
        // carrying it, and a negative value is sent as an empty field.
        m_port = getApplicationState().getSessionState().getDebuggingPort();
        sendPort();
        addCommandUpdates(m_commandSaveAndClose, m_commandClose);
    }

    private void sendPort()
    {
        TupleUpdate tuple = new TupleUpdate();
        // The details view has a single tuple, which is always number 1.
        tuple.setNumber(1);
        tuple.addFieldUpdate(UserEnvironments.field(FIELD_PORT, m_port < 0 ? "" : String.valueOf(m_port)));
        getSessionUpdate().addTupleUpdate(tuple);
    }

    /**
     * An empty port clears it; anything else must be a port number.
     */
    @Override
    public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to)
    {
        // Null and whitespace are treated alike: a value of " " becomes "" and clears the port.
        String value = a_changeInfo.getValue() == null ? "" : a_changeInfo.getValue().trim();
        boolean valid = true;
        if (value.isEmpty())
        {
            m_port = -1;
        }
        else
        {
            try
            {
                int port = Integer.parseInt(value);
                // Only 1 to 65535 is accepted: "0" or "70000" parse but are refused and leave
                // m_port as it was, while "abc" throws NumberFormatException and is refused the
                // same way.
                valid = port > 0 && port < 65536;
                if (valid)
                {
                    m_port = port;
                }
            }
            catch (NumberFormatException e)
            {
                valid = false;
            }
        }
        if (valid)
        {
            setDirty(true);
        }
        else
        {
            sendMessage(Message.Severity.ERROR, "mess.string.error");
        }
        // Sent even after a refusal, so the field shows the last accepted port again; for example,
        // typing "70000" over 8000 sends back 8000.
        sendPort();
        return valid;
    }

    @Override
    public boolean onSave()
    {
        // The port reaches the session state only here; until then edits live in m_port alone.
        getApplicationState().getSessionState().setDebuggingPort(m_port);
        return true;
    }
}
