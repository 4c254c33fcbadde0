/*
 * Runs an admin web session that edits logging settings: the log level and log directory kept in a
 * log4j XML document, plus trace mode and message detail level kept in the web UI properties.
 * onSessionStart loads both sources into fields, builds a one-page detail form and pushes the
 * current values and toolbar commands to the client. Each change event updates one field and
 * re-sends all values and commands. onSave writes the document back, then writes trace and detail
 * level under the properties lock only when they differ from the stored values. onSessionStart
 * must run first, because the other handlers read the fields it fills.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.LoggingConfigurationForm;
import com.branerix.gwtui.server.config.MessageDetailLevel;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.log.Log4jPath;
import com.branerix.gwtui.server.log.Log4jXmlDoc;
import com.branerix.gwtui.server.log.LogLevel;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class LoggingConfiguration extends FourGLWebSession 
{
	private static final Logger LOG = ESAPI.getLogger(LoggingConfiguration.class);
	
	/**
	 * These commands feed both the toolbar built in addLeftToolbar and the enabled-state updates
	 * sent by sendCommandUpdates, so one command id links the two.
	 */
	private final ToolbarCommand m_commandSaveAndClose = ToolbarCommand.createStandardCommand("file.save_and_close");
	private final ToolbarCommand m_commandSave = ToolbarCommand.createStandardCommand("file.save");
	private final ToolbarCommand m_commandClose = ToolbarCommand.createStandardCommand("file.close");
	private final LoggingConfigurationForm m_formDefinition;
	
	/**
	 * Loaded in onSessionStart and updated in place by m_settings.save during onSave before it is
	 * written back.
	 */
	private Log4jXmlDoc m_log4jXmlDoc;
	private LoggingSettings m_settings;
	/**
	 * Trace and detail level are edited copies of the stored properties; onSave compares them with
	 * the current properties to decide whether a locked write is needed.
	 */
	private boolean m_trace = false;
	private MessageDetailLevel m_messageDetailLevel;
	
	
	public LoggingConfiguration(ApplicationState a_application, 
								String a_code, 
								String a_title) 
	{
		super(a_application, a_code, a_title);
		
		m_formDefinition = new LoggingConfigurationForm(a_application);
	}

	//----------------------------------------------------------------------------
	
	@Override
	public void onSessionStart() 
	{
		// Order matters: m_settings is built from the loaded document, and sendFieldUpdates below
		// reads all four fields, so each must be set before it runs.
		m_log4jXmlDoc = getConfigManager().readLogConfig();
		m_settings = new LoggingSettings(m_log4jXmlDoc);
		m_trace = getApplicationState().getConfigManager().getProperties().isTrace();
		m_messageDetailLevel = getApplicationState().getConfigManager().getProperties().getMessageDetailLevel();
		
		SessionUpdate update = getSessionUpdate();
		update.setMode(SessionUpdate.SessionMode.DETAIL);
		
		update.setModal(false);
        Form form = createForm();        
        update.setForm(form);
		
		sendFieldUpdates();
		sendCommandUpdates();
	}

	//----------------------------------------------------------------------------
	
	private Form createForm() 
	{
        Form form = new Form();
        
        addRightToolbar(form);
        addLeftToolbar(form);

        m_formDefinition.addModelDataToForm(form);
        
        // The form has a single page, which shows the details view with index 0.
        form.setPages(new Form.Page[] {new Form.Page("label", m_formDefinition.createDetailsView(0), null)});
        
        return form;
    }
	
	//----------------------------------------------------------------------------
	
	@Override
	public boolean onSave() 
	{
		boolean save = false;
		
		// Runs before the dirty check so the edited settings reach the document even when the
		// session is not marked dirty; its result tells whether the document changed.
		boolean changed = m_settings.save(m_log4jXmlDoc, true);
		// nothing to write if nothing has changed
		if (!isDirty() && !changed) 
		{
			// With no edits and no document change, the file is left untouched and the save still
			// reports success.
			save = true;
		}
		else 
		{
			// Only this write decides the returned result; the property write below runs whether
			// or not it succeeded.
			save = getConfigManager().saveLogConfig(m_log4jXmlDoc);
			
			// Comparing with the live properties skips values edited back to what is stored: trace
			// starts false, the user sets yes then no, m_trace is false again, so traceDirty is
			// false.
			boolean traceDirty = m_trace != getConfigManager().getProperties().isTrace();
			boolean messageDetailLevelDirty = m_messageDetailLevel != getConfigManager().getProperties().getMessageDetailLevel();
			
			if (traceDirty || messageDetailLevelDirty) 
			{
				// The finally block releases the lock even if a setter throws, so the properties
				// are never left locked.
				WebuiProperties properties = getConfigManager().getAndLockProperties();
				try {
					if (traceDirty) {
						properties.setTrace(m_trace);
					}
					
					if (messageDetailLevelDirty) {
						properties.setMessageDetailLevel(m_messageDetailLevel);
					}
				}
				finally {
					getConfigManager().releasePropertiesLock(properties, true);
				}
			}
		}
		return save;
	}
	
	//----------------------------------------------------------------------------
	
	@Override
	public boolean onChangeEvent(ChangeInfo a_changeInfo,
								 FocusInfo a_to) 
	{
		boolean success = true;
		
		LoggingConfigurationForm.Field field = LoggingConfigurationForm.Field.toEnum(a_changeInfo.getField());
		switch (field) {
			
			case LOG_LEVEL: {
				LogLevel level = LogLevel.parse(a_changeInfo.getValue());
				m_settings.setLevel(level);
				break;
			}
			case LOG_FILE: {
				// An invalid directory gives null, an error message to the client and a failed
				// change, and the previous path stays in the settings.
				Log4jPath filePath = checkLogFile(a_changeInfo.getValue());
				if (filePath != null) {
					m_settings.setLogFilePath(filePath);
				}
				else {
					success = false;
				}
				break;
			}
                
			case LOG_ACTIVATE_TRACE_MODE: {
				m_trace = YesOrNo.isYes(a_changeInfo.getValue());
				break;
			}	
			
			case DETAIL_LEVEL: {
				m_messageDetailLevel = MessageDetailLevel.parse(a_changeInfo.getValue());
				break;
			}
				
			// Any field without a case here is reported as a failed change and alters no state.
			default: {
				success = false;
				break;
			}
		}
		
		// An accepted change sets the dirty flag; an unknown field or an invalid path leaves it as
		// it was, so earlier changes are still saved.
		setDirty(isDirty() || success);
		// Values are re-sent after every change, including a rejected path, so the client shows
		// the stored path again instead of the invalid input.
		sendFieldUpdates();
		sendCommandUpdates();
		return success;
	}
	
	//----------------------------------------------------------------------------
	
	private Log4jPath checkLogFile(String path) 
	{
		// Whether the path is accepted depends only on isValid. On failure the path is logged and
		// sent as the argument of a localized error message.
		Log4jPath logFile = Log4jPath.createDirectory(path);
		if (!logFile.isValid()) 
		{
			LOG.error(Logger.EVENT_FAILURE, "Log directory not valid or inaccessible: " + path);
			
			sendMessage(Message.Severity.ERROR, "mess.invalid.directory", path);
			logFile = null;
		}
		return logFile;
	}
	
	//----------------------------------------------------------------------------
	
	private void sendFieldUpdates() 
	{
		SessionUpdate update = getSessionUpdate();
		TupleUpdate tuple = new TupleUpdate();
		// All four values go into tuple number 1, the only row of this detail form. Their names
		// come from the same Field enum that onChangeEvent maps incoming fields to.
		tuple.setNumber(1);
		
		FieldUpdate field = new FieldUpdate();
		field.setName(LoggingConfigurationForm.Field.LOG_LEVEL.name());
		// Level and detail level are sent as their enumValue numbers, trace as a yes/no value from
		// YesOrNo, and the directory as its path string.
		field.setValue(String.valueOf(m_settings.getLevel().enumValue()));
		tuple.addFieldUpdate(field);
		
		field = new FieldUpdate();
		field.setName(LoggingConfigurationForm.Field.LOG_FILE.name());
		field.setValue(m_settings.getLogFilePath().getPath());
		tuple.addFieldUpdate(field);
		
		field = new FieldUpdate();
		field.setName(LoggingConfigurationForm.Field.LOG_ACTIVATE_TRACE_MODE.name());
		field.setValue(YesOrNo.strEnumValueOf(m_trace));
		tuple.addFieldUpdate(field);
		
		field = new FieldUpdate();
		field.setName(LoggingConfigurationForm.Field.DETAIL_LEVEL.name());
		field.setValue(String.valueOf(m_messageDetailLevel.enumValue()));
		tuple.addFieldUpdate(field);
		
		
		update.addTupleUpdate(tuple);
	}
	
	//----------------------------------------------------------------------------
	
	private void sendCommandUpdates() 
	{
		SessionUpdate update = getSessionUpdate();
		CommandUpdate command = m_commandSaveAndClose.getCommandUpdate();
		// All three commands are sent enabled on every update; nothing in this class ever disables
		// them.
		command.setState(VisualState.ENABLED);
		update.addCommandUpdate(command);
		
		command = m_commandSave.getCommandUpdate();
		command.setState(VisualState.ENABLED);
		update.addCommandUpdate(command);
		
		command = m_commandClose.getCommandUpdate();
		command.setState(VisualState.ENABLED);
		update.addCommandUpdate(command);
	}
	
	//----------------------------------------------------------------------------
	// ToolBar Methods
	//----------------------------------------------------------------------------
	
	private void addLeftToolbar(Form form) 
	{
		// Each item carries the id of its command, which ties a toolbar click to the command whose
		// state sendCommandUpdates sets.
		Form.ToolBar.Item saveAndCloseItem = new Form.ToolBar.Item(m_commandSaveAndClose.getCommandId(), null, null, true, false, false);
		Form.ToolBar.Item saveItem = new Form.ToolBar.Item(m_commandSave.getCommandId(), null, null, true, false, false);
		Form.ToolBar.Item closeItem = new Form.ToolBar.Item(m_commandClose.getCommandId(), null, null, true, false, false);
        Form.ToolBar toolBar = new Form.ToolBar(new Form.ToolBar.Item[] {saveAndCloseItem, saveItem, closeItem}, false);
        form.addToolBar(false, toolBar);
	}
	
}
