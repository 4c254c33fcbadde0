/*
 * Builds the login-configuration admin form for the HTTPS port and service-provider and
 * identity-provider settings. Fields are added in order. The service-provider properties download
 * button and the identity-provider upload button each open a new row before their entity-id field.
 * Wide text fields share DEFAULT_WIDTH.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;

public class IfsCELoginConfigurationForm extends BasicForm {

	/**
	 * Width shared by the entity-id and valid-until fields; the port field uses 20 and the buttons
	 * 15.
	 */
	private static final int DEFAULT_WIDTH = 60;
	
		public enum Field {
		    
			HTTPS_PORT,
			SP_ENTID,
			IDP_ENTID,
			IDP_VALID_UNTIL,
			
			DO_IDP_UPLOAD, 
			DO_SP_DOWNLOAD
			;
	        
			/**
			 * Case-insensitive lookup: "sp_entid" resolves to SP_ENTID, and an unmatched or null
			 * name raises IllegalArgumentException.
			 */
			public static Field toEnum(String name) {
				try {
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
		
		public IfsCELoginConfigurationForm(ApplicationState application) {
			super(application);
			createForm(application);
		}
	
		
		/**
		 * Button names come from the same Field enum as the data fields, so toEnum resolves a
		 * click on "do_idp_upload" just like a field name.
		 */
		private void createForm(ApplicationState application) {

			addStringField(Field.HTTPS_PORT.asName(),
					       getLabel("label.https.port"),
					       20);
			addFormButton(Field.DO_SP_DOWNLOAD.asName(), getLabel("label.file.sp.properties"), getLabel("button.webserver.download"), 15, FieldOption.ADD_ROW_BEFORE);
			addStringField(Field.SP_ENTID.asName(),
					getLabel("label.sp.entid"),
					DEFAULT_WIDTH);			
			addFormButton(Field.DO_IDP_UPLOAD.asName(), getLabel("label.file.idp.properties"), getLabel("button.webserver.upload"), 15, FieldOption.ADD_ROW_BEFORE);			
			addStringField(Field.IDP_ENTID.asName(),
					       getLabel("label.idp.entid"),
					       DEFAULT_WIDTH);
			addStringField(Field.IDP_VALID_UNTIL.asName(),
						   getLabel("label.ifs.valid.until"),
						   DEFAULT_WIDTH);
		}


}
