/*
 * Builds the admin form for logging settings: the server log level and log directory, the client
 * trace mode switch, and the error message detail level, laid out in three labelled groups. Field
 * ids are the Field constant names, so toEnum can map a posted field name back to its constant
 * without regard to case.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.server.config.MessageDetailLevel;
import com.branerix.gwtui.server.log.LogLevel;
import com.branerix.gwtui.shared.Form;

public class LoggingConfigurationForm extends BasicForm
{
	public enum Field
	{
		LOG_LEVEL, LOG_FILE, LOG_ACTIVATE_TRACE_MODE, DETAIL_LEVEL;
		/**
		 * Any failure, whether an unknown name or a null value, is turned into an
		 * IllegalArgumentException that carries the given value.
		 */
		public static Field toEnum(String value)
		{
			try
			{
				return Field.valueOf(value.toUpperCase());
			}
			catch (Exception ex)
			{
			}
			throw new IllegalArgumentException(value);
		}
	}

	public LoggingConfigurationForm(ApplicationState a_application)
	{
		super(a_application);

		// The fields are added in the constructor, so the form is complete as soon as it is
		// created.
		build();
	}

	private void build()
	{
		addGroup(getLabel("label.logging.server"),4);
		addListBoxField(Field.LOG_LEVEL.name(), getLabel("label.logging.level"), 6)
		.addItems(
			new Form.ListItem(LogLevel.DEBUG.enumValue(), null,LogLevel.DEBUG.toString()),
			new Form.ListItem(LogLevel.INFO.enumValue(), null,LogLevel.INFO.toString()),
			new Form.ListItem(LogLevel.ERROR.enumValue(), null,LogLevel.ERROR.toString())
		);
		
		addStringField(Field.LOG_FILE.name(), getLabel("label.logging.directory"), 42);

		addGroup(getLabel("label.logging.client"),2);
		addYesNoField(Field.LOG_ACTIVATE_TRACE_MODE.name(), getLabel("label.logging.activate"), 30)
		.addItems(
				new Form.ListItem(YesOrNo.yes.enumValue(),null,YesOrNo.yes.toString()),
				new Form.ListItem(YesOrNo.no.enumValue(),null,YesOrNo.no.toString())
			);
				
		addGroup(getLabel("label.logging.error.messages"),2);
		addListBoxField(Field.DETAIL_LEVEL.name(), getLabel("label.logging.detail.level"), 16)
		.addItems(
				new Form.ListItem(MessageDetailLevel.VERBOSE.enumValue(), null,MessageDetailLevel.VERBOSE.toString()),
				new Form.ListItem(MessageDetailLevel.CONCISE.enumValue(), null,MessageDetailLevel.CONCISE.toString()),
				new Form.ListItem(MessageDetailLevel.LIMITED.enumValue(), null,MessageDetailLevel.LIMITED.toString())
			);
	}




}
