/*
 * Builds the keystore admin form. It has a path field and a certificate-details button, then a
 * self-signed yes/no field and eight certificate attribute fields. A create/update button follows,
 * and a final row holds a CSR download button and two upload buttons. The nested Field enum
 * supplies each field and button name through its lower-case asName.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.shared.Form;

public class KeyStoreConfigurationForm extends BasicForm {

	/**
	 * Button constants sit in the same enum as the data fields, so one toEnum call maps any
	 * submitted name back to a constant.
	 */
	public enum Field {	    
		KEYSTORE_PATH, 
		KEYSTORE_DETAILS, 
		SELF_SIGNED,
		CERT_CN, 
		CERT_OU,
		CERT_O,
		CERT_L,
		CERT_S,
		CERT_C,
		CERT_FROM,
		CERT_UNTIL, 	        
		CREATE_HTTPS, 	        
		
		GENERATE_CSR,
		IMPORT_REPLY,
		IMPORT_CERT
		;
		
		/**
		 * valueOf runs on the upper-cased name, so "cert_cn" and "CERT_CN" both give CERT_CN; any
		 * failure, including a null name, is rethrown as IllegalArgumentException carrying the
		 * name.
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
	
	public KeyStoreConfigurationForm(ApplicationState application) {
		super(application);
		build();
	}
	
	private void build() {

		addStringField(Field.KEYSTORE_PATH.asName(),getLabel("label.keystore.path"),75);
		
		addFormButton(Field.KEYSTORE_DETAILS.asName(), getLabel("label.webserver.cert.details"), getLabel("button.edit"), 15, FieldOption.ADD_ROW_BEFORE);
		// The self-signed choice is given its two YesOrNo items explicitly, each with enumValue as
		// value and toString as text.
		addYesNoField(Field.SELF_SIGNED.asName(), getLabel("label.webserver.cert.selfsigned"),30)
		.addItems(new Form.ListItem(YesOrNo.yes.enumValue(),null,YesOrNo.yes.toString()), new Form.ListItem(YesOrNo.no.enumValue(),null,YesOrNo.no.toString()));
		// The eight certificate attribute fields all use width 30 and no ADD_ROW_BEFORE, so they
		// follow the self-signed field without any row break requested.
		addStringField(Field.CERT_CN.asName(), getLabel("label.webserver.cert.cn"),30);
		addStringField(Field.CERT_OU.asName(), getLabel("label.webserver.cert.ou"),30);
		addStringField(Field.CERT_O.asName(), getLabel("label.webserver.cert.o"),30);
		addStringField(Field.CERT_L.asName(), getLabel("label.webserver.cert.l"),30);
		addStringField(Field.CERT_S.asName(), getLabel("label.webserver.cert.s"),30);
		addStringField(Field.CERT_C.asName(), getLabel("label.webserver.cert.c"),30);
		addStringField(Field.CERT_FROM.asName(), getLabel("label.webserver.cert.from"),30);
		addStringField(Field.CERT_UNTIL.asName(), getLabel("label.webserver.cert.until"),30);
		// ADD_ROW_BEFORE puts the create/update button on its own row after the certificate
		// attributes.
		addFormButton(Field.CREATE_HTTPS.asName(), getLabel("label.create.keystore"), getLabel("button.gen.update"), 15, FieldOption.ADD_ROW_BEFORE);		
		
		// The CSR button opens a new row; the reply and certificate upload buttons after it carry
		// no row option.
		addFormButton(Field.GENERATE_CSR.asName(),getLabel("label.webserver.csr"), getLabel("button.webserver.download"), 15, FieldOption.ADD_ROW_BEFORE);		
		addFormButton(Field.IMPORT_REPLY.asName(),getLabel("label.webserver.reply"), getLabel("button.webserver.upload"), 15);	
		addFormButton(Field.IMPORT_CERT.asName(),getLabel("label.webserver.cert"), getLabel("button.webserver.upload"), 15);
	}

}
