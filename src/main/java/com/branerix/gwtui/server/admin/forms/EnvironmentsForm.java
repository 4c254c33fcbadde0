/*
 * Builds the admin form for defining an environment by registering its fields one after another on
 * the inherited BasicForm. General connection and message-poll fields carry no tab number. The
 * baanlogin-ssl group goes on tab 1 and the connection-test group on tab 2. Each group's first
 * field starts a new row. The cloud flag passed to the constructor decides only whether the test
 * tab gets a tenant field.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.admin.session.Environments;
import com.branerix.gwtui.server.admin.session.SystemMessagePoll;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.shared.Form;

public class EnvironmentsForm extends BasicForm {

	/**
	 * Tab numbers given to setTabNr to group the baanlogin-ssl and test fields; the protocol, poll
	 * and general fields get no tab number.
	 */
	private static final int TAB_BAANLOGIN_SSL = 1;
	private static final int TAB_TEST = 2;
	
	/**
	 * The cloud flag is handed straight to createFields and is not stored, so it only affects
	 * which fields the form gets when it is built.
	 */
	public EnvironmentsForm(ApplicationState application, boolean cloud) {
		super(application);
		createFields(this, cloud);
	}
	
	/**
	 * Adds every field to formDefinition and returns that same object; the constructor passes
	 * this, so the fields land on the form under construction.
	 */
	private BasicForm createFields(BasicForm formDefinition, boolean cloud) {
		formDefinition.addStringField(Environments.Field.NAME.asName(),getLabel("label.envname"),20,FieldOption.IN_OVERVIEW);
		formDefinition.addStringField(Environments.Field.HOST.asName(),getLabel("label.hostname"),20,FieldOption.IN_OVERVIEW,FieldOption.ADD_ROW_BEFORE);
		formDefinition.addStringField(Environments.Field.BSE.asName(),getLabel("label.bse"),20,FieldOption.IN_OVERVIEW);
		// The protocol list offers exactly three Activation choices, each item built from the
		// constant's enumValue and its toString text.
		formDefinition.addListBoxField(Environments.Field.ACTIVATION.asName(),getLabel("label.protocol"),10,FieldOption.IN_OVERVIEW)
		              .addItems(new Form.ListItem(Activation.rexec.enumValue(),null,Activation.rexec.toString())
		                       ,new Form.ListItem(Activation.baanlogin.enumValue(),null,Activation.baanlogin.toString())
                               ,new Form.ListItem(Activation.baanlogin_ssl.enumValue(),null,Activation.baanlogin_ssl.toString())
		                       );
		formDefinition.addIntegerField(Environments.Field.PORT.asName(),getLabel("label.port"),10,FieldOption.IN_OVERVIEW);
		formDefinition.addStringField(Environments.Field.BSHELL_NAME.asName(),getLabel("label.bshell"),10,FieldOption.IN_OVERVIEW);
		formDefinition.addStringField(Environments.Field.COMMAND.asName(),getLabel("label.command"),60);
		// ADD_ROW_BEFORE starts the message-poll pair on a new row; the yes/no field is given its
		// two items explicitly.
		formDefinition.addYesNoField(Environments.Field.SYSMSG.asName(),getLabel("label.mess.poll"),10,FieldOption.ADD_ROW_BEFORE)
		              .addItems(new Form.ListItem(YesOrNo.yes.enumValue(),null,YesOrNo.yes.toString())
                               ,new Form.ListItem(YesOrNo.no.enumValue(),null,YesOrNo.no.toString())
                               );
		// The poll-interval list holds five SystemMessagePoll choices, each built the same way as
		// the protocol items.
		formDefinition.addListBoxField(Environments.Field.POLLRATE.asName(),getLabel("label.poll.int"),5)
		.addItems(new Form.ListItem(SystemMessagePoll.s15.enumValue(),null,SystemMessagePoll.s15.toString())
                 ,new Form.ListItem(SystemMessagePoll.s30.enumValue(),null,SystemMessagePoll.s30.toString())
                 ,new Form.ListItem(SystemMessagePoll.m1.enumValue(),null,SystemMessagePoll.m1.toString())
                 ,new Form.ListItem(SystemMessagePoll.m2.enumValue(),null,SystemMessagePoll.m2.toString())
                 ,new Form.ListItem(SystemMessagePoll.m5.enumValue(),null,SystemMessagePoll.m5.toString())
                 );
		// baanlogin-ssl
		formDefinition.addYesNoField(Environments.Field.USE_UPN.asName(),getLabel("label.erp.useupn"),10)
        .addItems(new Form.ListItem(YesOrNo.yes.enumValue(),null,YesOrNo.yes.toString())
        		,new Form.ListItem(YesOrNo.no.enumValue(),null,YesOrNo.no.toString())
                ).setTabNr(TAB_BAANLOGIN_SSL);
		formDefinition.addStringField(Environments.Field.USERNAME.asName(),getLabel("label.ln.username"),10,FieldOption.ADD_ROW_BEFORE).setTabNr(TAB_BAANLOGIN_SSL);		
		formDefinition.addStringField(Environments.Field.PASSWORD.asName(),getLabel("label.ln.password"),10).setTabNr(TAB_BAANLOGIN_SSL);
		formDefinition.addStringField(Environments.Field.DAEMONDIR.asName(),getLabel("label.daemon.path"),30).setTabNr(TAB_BAANLOGIN_SSL);
		// This button and the log field use literal names instead of an Environments.Field
		// constant, so any code handling them has to use these exact strings.
		formDefinition.addFormButton("DO_KEYSTORES",getLabel("label.ssl.keystore"),getLabel("button.gen.update"),15,FieldOption.ADD_ROW_BEFORE).setTabNr(TAB_BAANLOGIN_SSL);	
		formDefinition.addStringField("KEYSTORES_LOG",getLabel("label.log"),60,5).setTabNr(TAB_BAANLOGIN_SSL);	
		// Test
		formDefinition.addStringField(Environments.Field.TEST_USER.asName(),getLabel("label.username"),10,FieldOption.ADD_ROW_BEFORE).setTabNr(TAB_TEST);
		formDefinition.addStringField(Environments.Field.TEST_PASSWORD.asName(),getLabel("label.password"),10).setTabNr(TAB_TEST);
		// Only cloud forms get the tenant field; a non-cloud form has no TEST_TENANT entry at all.
		if (cloud) {
		   formDefinition.addStringField(Environments.Field.TEST_TENANT.asName(),getLabel("label.tenant"),10).setTabNr(TAB_TEST);
		}
		// The test button takes width 8 where the keystore button takes 15, and ADD_ROW_BEFORE
		// puts it on its own row below the test credentials.
		formDefinition.addFormButton("DO_CONNECTION",getLabel("label.connection"),getLabel("button.test"),8,FieldOption.ADD_ROW_BEFORE).setTabNr(TAB_TEST);
		return formDefinition;
	}
	
}
