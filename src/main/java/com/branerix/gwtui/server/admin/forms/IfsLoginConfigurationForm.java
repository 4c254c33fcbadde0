/*
 * Declares the six fields of the on-premise identity provider form and lays them out in order:
 * four text fields, then a configure button on a new row, then a report field on another new row.
 * Each field's form name is its enum constant in lower case.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;

/**
 * The fields of the on-premise identity provider configuration: the IFS service and the application it registers,
 * the button that starts the configuration and its report.
 */
public class IfsLoginConfigurationForm extends BasicForm {

	public enum Field {
		IFS_WEB_SERVICE,
		APPLICATION_NAME,
		APPLICATION_DESCRIPTION,
		HTTPS_PORT,
		DO_CONFIGURE,
		REPORT;

		public static Field toEnum(String name) {
			try {
				// Matching ignores case, so "https_port" and "HTTPS_PORT" both give HTTPS_PORT. A
				// null name, or one with no constant, ends as an IllegalArgumentException carrying
				// the name.
				return Field.valueOf(name.toUpperCase());
			}
			catch (Exception e) {
				throw new IllegalArgumentException(name);
			}
		}

		public String asName() {
			return this.toString().toLowerCase();
		}
	}

	public IfsLoginConfigurationForm(ApplicationState application) {
		super(application);
		addStringField(Field.IFS_WEB_SERVICE.asName(), getLabel("label.ifs.webservice"), 85);
		addStringField(Field.APPLICATION_NAME.asName(), getLabel("label.ifs.application.name"), 60);
		addStringField(Field.APPLICATION_DESCRIPTION.asName(), getLabel("label.ifs.application.description"), 60);
		addStringField(Field.HTTPS_PORT.asName(), getLabel("label.config.https.port"), 30);
		addFormButton(Field.DO_CONFIGURE.asName(), getLabel("label.ifs.configure"), getLabel("button.gen.update"), 15, FieldOption.ADD_ROW_BEFORE);
		addStringField(Field.REPORT.asName(), getLabel("label.log"), 85, 15, FieldOption.ADD_ROW_BEFORE);
	}
}
