/*
 * Builds the attribute-service admin form. The main area has a keystore detail field, a
 * new-password pair and an upload button. Tab 1 holds test inputs, an invoke button and a result
 * field. Every field is named by the lower-case form of the nested Field enum.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;

public class IfsAttributeServiceForm extends BasicForm {

	/**
	 * Tab number for the test group; the keystore and password fields get no tab number.
	 */
	private static final int TAB_TEST = 1;
	
	public enum Field {	    
		ATTR_KEYSTORE_DETAIL,
		ATTR_PASSWORD,
		ATTR_PASSWORD_CONFIRM,
		ATTR_IMPORT,
		ATTR_CNAME,    
		ATTR_EMAIL,
		ATTR_ID2,
		ATTR_TENANT,

		ATTR_CALL,
		ATTR_RESULT,
		;
		
		/**
		 * Upper-cases the name before valueOf, so the lower-case names from asName map back; any
		 * failure, including a null name, becomes IllegalArgumentException with the name as
		 * message.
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
	
	public IfsAttributeServiceForm(ApplicationState application) {
		super(application);
		buildForm();
	}
	
	private void buildForm() {
		// The keystore detail field takes 8 as its second number, where the single-line fields in
		// this form take 1.
		addStringField(Field.ATTR_KEYSTORE_DETAIL.asName(),getLabel("label.client.keystore"),60,8);
		
		// The new-password field and its confirmation sit together on a fresh row; this form only
		// declares them.
		addStringField(Field.ATTR_PASSWORD.asName(),getLabel("label.attrsvc.newpw"),20,1,FieldOption.ADD_ROW_BEFORE);
		addStringField(Field.ATTR_PASSWORD_CONFIRM.asName(),getLabel("label.attrsvc.conpw"),20,1);
		addFormButton(Field.ATTR_IMPORT.asName(),getLabel("label.attrsvc.file"), getLabel("button.webserver.upload"), 15);

		// Test
		addStringField(Field.ATTR_TENANT.asName(),getLabel("label.tenant"),50,1).setTabNr(TAB_TEST);
		addStringField(Field.ATTR_CNAME.asName(),getLabel("label.cname"),50,1,FieldOption.ADD_ROW_BEFORE).setTabNr(TAB_TEST);
		addStringField(Field.ATTR_EMAIL.asName(),getLabel("label.email"),50,1).setTabNr(TAB_TEST);
		addStringField(Field.ATTR_ID2.asName(),getLabel("label.id2"),50,1).setTabNr(TAB_TEST);		
		// The button's first label key is a screen-style code rather than a "label." key, looked
		// up through getLabel like the others.
		addFormButton(Field.ATTR_CALL.asName(), getLabel("uigwt0020m000"),getLabel("label.attrsvc.invoke"), 15).setTabNr(TAB_TEST);
		addStringField(Field.ATTR_RESULT.asName(),getLabel("label.result"),50,10).setTabNr(TAB_TEST);		
	}

}
