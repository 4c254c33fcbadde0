/*
 * Builds the admin form for the HTTPS port and the web-server connector settings. The form has
 * four string fields and a create/update button, all keyed by the lower-case names of the nested
 * Field enum.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;

public class HttpsConnectorForm extends BasicForm {

	public enum Field {	    
	
		FILE_PATH,
		KEYSTORE_PATH, 
		HTTPS_PORT, 
		CONNECTOR_PORT, 
		CREATE_CONNECTOR;
	        
		/**
		 * Matches case-insensitively by upper-casing before valueOf, so "https_port" and
		 * "HTTPS_PORT" both resolve; an unknown or null name ends as IllegalArgumentException
		 * because the try catches every Exception.
		 */
		public static Field toEnum(String name) {
			try {
				return Field.valueOf(name.toUpperCase());
			}
			catch (Exception e) {
				throw new IllegalArgumentException(name);
			}
		}

		/**
		 * Lower-cases the constant name, e.g. CONNECTOR_PORT becomes "connector_port", which
		 * toEnum turns back into the same constant.
		 */
		public String asName() {
			return this.toString().toLowerCase();
		}
	}
	
	public HttpsConnectorForm(ApplicationState application) {
		super(application);
		build();
	}
	
	private void build() {

		addStringField(Field.HTTPS_PORT.asName(), getLabel("label.config.https.port"), 30);
		
		addStringField(Field.FILE_PATH.asName(), getLabel("label.webserver.config.path"), 85, FieldOption.ADD_ROW_BEFORE);
		addStringField(Field.KEYSTORE_PATH.asName(),getLabel("label.webserver.connector.keystore"), 85);
		addStringField(Field.CONNECTOR_PORT.asName(), getLabel("label.webserver.connector.port"), 30);
		
		addFormButton(Field.CREATE_CONNECTOR.asName(), getLabel("label.webserver.connector"), getLabel("button.gen.update"), 15, FieldOption.ADD_ROW_BEFORE);

	}

}
