/*
 * Builds the admin form for the deployer and application-server credentials. The untabbed part has
 * password pairs, address, port and login, a test-connection button and a log field. The
 * server-type argument decides whether a tab with WebSphere server, node and cell fields is added.
 * Every name comes from the nested Field enum through asName.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.session.WorkbenchDeployer;

public class WorkbenchDeployerForm extends BasicForm {

	/**
	 * Tab number used only by the WebSphere-specific fields.
	 */
	private static final int TAB_WEBSPHERE = 1;
	
	public enum Field {	    
		NEW_APPLICATION_SERVER_PASSWORD,
		CONFIRM_APPLICATION_SERVER_PASSWORD,
		NEW_DEPLOYER_PASSWORD,	        
		CONFIRM_DEPLOYER_PASSWORD,
		APPLICATION_SERVER_ADDRESS, 
		NODE_NAME, 
		CELL_NAME,
		SERVER_NAME,
		PORT_NUMBER, 
		SERVER_LOGIN_NAME,
		TEST_CONNECTION,
		LOG;
		
		/**
		 * Upper-cases before valueOf, so lower-case asName output maps back; an unknown or null
		 * name becomes IllegalArgumentException.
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
	
	/**
	 * The server type is passed straight to build and not stored, so it only affects which fields
	 * exist.
	 */
	public WorkbenchDeployerForm(ApplicationState application, WorkbenchDeployer.AppServerType type) {
		super(application);
		build(type);
	}
	
	private void build(WorkbenchDeployer.AppServerType type) {

		addStringField(Field.NEW_DEPLOYER_PASSWORD.asName(),getLabel("label.wd.new.workbench.password"),40);
		addStringField(Field.CONFIRM_DEPLOYER_PASSWORD.asName(),getLabel("label.wd.con.workbench.password"),40);
		
		addStringField(Field.APPLICATION_SERVER_ADDRESS.asName(),getLabel("label.wd.host.address"),40,FieldOption.ADD_ROW_BEFORE);
		addStringField(Field.PORT_NUMBER.asName(),getLabel("label.wd.port"),40);
		addStringField(Field.SERVER_LOGIN_NAME.asName(),getLabel("label.wd.loginname"),40);	
		addStringField(Field.NEW_APPLICATION_SERVER_PASSWORD.asName(),getLabel("label.wd.new.appserver.password"),40);
		addStringField(Field.CONFIRM_APPLICATION_SERVER_PASSWORD.asName(),getLabel("label.wd.con.appserver.password"),40);

		// Test
		addFormButton(Field.TEST_CONNECTION.asName(), getLabel("label.wd.testconn.buttonlabel"), getLabel("label.wd.testconn.button"), 15, FieldOption.ADD_ROW_BEFORE);
		
		// The log field takes 70 and 15, where the single-line fields in this form pass only a
		// width of 40.
		addStringField(Field.LOG.asName(),getLabel("label.log"),70,15);
		
		// Only WEBSPHERE adds the server, node and cell fields on tab 1; every other type leaves
		// the form without them and without a tab 1.
		switch (type) {
    		case WEBSPHERE:
				addStringField(Field.SERVER_NAME.asName(),getLabel("label.wd.ws.server"),40).setTabNr(TAB_WEBSPHERE);
				addStringField(Field.NODE_NAME.asName(),getLabel("label.wd.ws.node"),40).setTabNr(TAB_WEBSPHERE);
				addStringField(Field.CELL_NAME.asName(),getLabel("label.wd.ws.cell"),40).setTabNr(TAB_WEBSPHERE);	
				break;
            default:
				break;				
		}
		
	}

}
