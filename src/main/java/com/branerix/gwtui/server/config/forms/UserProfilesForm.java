/*
 * Builds the form for editing a user profile, with one field per Field constant and names taken
 * from the lowercased constant name. The constructor runs createFields once, and whether the form
 * is for the cloud decides if the environment name field appears. Fields are spread over tabs:
 * profile basics on the default tab, display and model options on tab 1, and appearance,
 * accessibility and power-user options in groups on tab 2. List values are enum ordinals or yes/no
 * values, so those enums must keep their order.
 */
package com.branerix.gwtui.server.config.forms;

import com.branerix.component.shared.SkinTheme;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.server.config.TriState;
import com.branerix.gwtui.shared.Form.ListItem;

public class UserProfilesForm extends BasicForm
{
	public static enum Field
	{
		ENVNAME,
		
		PROFILENAME,
		DEFPROFILE,
		BSHELL, COMMAND,
		DEFMODEL, DEMCOMPANY, DEMCOMP_DESCR, DEMMODEL, DEMMODEL_DESCR, 
		DEMVERSION, DEMVERSION_DESCR, DEMOPTPHASE, DEMOPTPHASE_DESCR, 
		USEERP,
		ONLYMAIN,
		SHOWEXCLUDED,
		UNKNOWN, ARIA, SKIN, LISTBOX_QUICK_SELECTION;
		
		/**
		 * Maps a field name back to its constant in any case, e.g. "demcomp_descr" gives
		 * DEMCOMP_DESCR. Unknown text, and null (whose toUpperCase throws), give UNKNOWN.
		 */
		public static Field toEnum(String value) 
		{
			try 
			{
				return Field.valueOf(value.toUpperCase());
			}
			catch(Exception ex)
			{
				return UNKNOWN;
			}
		}
		
		/**
		 * Inverse of toEnum; this lowercase form is the field name registered on the form.
		 */
		public String asName()
		{
			return this.toString().toLowerCase();
		}
	}
	
	public UserProfilesForm(ApplicationState a_application, boolean inCloud)
	{
		super(a_application);
		
		createFields(inCloud);
	
	}
	
	private void createFields(boolean inCloud)
	{
		// Outside the cloud a read-only environment name is shown; in the cloud the field is not
		// added at all.
		if (!inCloud)
		{
			addStringField(Field.ENVNAME.asName(), getLabel("label.envname"), 20, BasicForm.FieldOption.READONLY, BasicForm.FieldOption.IN_VIEW); 
		}
		addStringField(Field.PROFILENAME.asName(), getLabel("label.profile.name"), 10, BasicForm.FieldOption.IN_OVERVIEW);
		// The default-profile flag is shown as a checkmark in the overview and kept out of the
		// detail view.
		BasicForm.FormField field = addYesNoField(Field.DEFPROFILE.asName(), getLabel("label.def.profile"), 10, BasicForm.FieldOption.IN_OVERVIEW)
			.addItems(
					new ListItem(YesOrNo.yes.enumValue(), null, YesOrNo.yes.toString()), 
					new ListItem(YesOrNo.no.enumValue(), null, YesOrNo.no.toString()));
		field.setInDetails(false);
		field.setCheckmark(true);
		addStringField(Field.BSHELL.asName(), getLabel("label.bshell"), 10);       
		addStringField(Field.COMMAND.asName(), getLabel("label.command"), 60, 3); 
		
		// The three-way lists store TriState ordinals, with a blank entry for UNDEFINED, so
		// reordering TriState would change what the saved values mean.
		field = addListBoxField(Field.SHOWEXCLUDED.asName(), getLabel("label.show.excluded"), 10)
				.addItems(
					new ListItem(TriState.UNDEFINED.ordinal(), null, ""),
					new ListItem(TriState.FALSE.ordinal(), null, getLabel("mess.no")),
					new ListItem(TriState.TRUE.ordinal(), null, getLabel("mess.yes")));
		field.setTabNr(1);
		field = addListBoxField(Field.ONLYMAIN.asName(), getLabel("label.only.main"), 10)
				.addItems(
					new ListItem(TriState.UNDEFINED.ordinal(), null, ""),
					new ListItem(TriState.FALSE.ordinal(), null, getLabel("mess.no")),
					new ListItem(TriState.TRUE.ordinal(), null, getLabel("mess.yes")));
		field.setTabNr(1);
		field = addYesNoField(Field.USEERP.asName(), getLabel("label.same.as.erp"), 10)
				.addItems(
					new ListItem(YesOrNo.yes.enumValue(), null, YesOrNo.yes.toString()), 
					new ListItem(YesOrNo.no.enumValue(), null, YesOrNo.no.toString()));
		field.setTabNr(1);
		
		field = addYesNoField(Field.DEFMODEL.asName(), getLabel("label.def.model"), 10)
				.addItems(
					new ListItem(YesOrNo.yes.enumValue(), null, YesOrNo.yes.toString()), 
					new ListItem(YesOrNo.no.enumValue(), null, YesOrNo.no.toString()));
		field.setTabNr(1);
		
		// Each code field here is followed by an unlabeled output field of width 30 that holds its
		// description, all of them on tab 1.
		field = addZoomField(Field.DEMCOMPANY.asName(), getLabel("label.dem.company"), 10, BasicForm.FieldOption.FIELD_BEHIND);
		field.setTabNr(1);
		field = addOutputField(Field.DEMCOMP_DESCR.asName(), "", 30);
		field.setTabNr(1);	
		
		field = addZoomField(Field.DEMMODEL.asName(), getLabel("label.dem.model"), 10, BasicForm.FieldOption.FIELD_BEHIND);
		field.setTabNr(1);
		field = addOutputField(Field.DEMMODEL_DESCR.asName(), "", 30);
		field.setTabNr(1);
		
		// Version and option phase are read-only text fields, not zoom fields like company and
		// model.
		field = addStringField(Field.DEMVERSION.asName(), getLabel("label.dem.version"), 10, new FieldOption[] {BasicForm.FieldOption.FIELD_BEHIND, BasicForm.FieldOption.READONLY});
		field.setTabNr(1);
		field = addOutputField(Field.DEMVERSION_DESCR.asName(), "", 30);
		field.setTabNr(1);
		
		field = addStringField(Field.DEMOPTPHASE.asName(), getLabel("label.dem.optphase"), 10, new FieldOption[] {BasicForm.FieldOption.FIELD_BEHIND, BasicForm.FieldOption.READONLY});
		field.setTabNr(1);
		field = addOutputField(Field.DEMOPTPHASE_DESCR.asName(), "", 30);
		field.setTabNr(1);	
		
		// Appearance
		addGroup(getLabel("label.appearance.settings"), 2).setTabNr(2);
		
		// Skins
		final SkinTheme[] a_list = SkinTheme.values();
		ListItem itmLst[] = new ListItem[a_list.length];		
		// One entry per skin theme, keyed by ordinal, with a label key built from the lowercased
		// name, so a constant FOO uses "label.skin.foo".
		for (int i = 0; i < a_list.length; ++i)
		{			
			itmLst[i] = new ListItem(a_list[i].ordinal(), null, getLabel("label.skin." + a_list[i].toString().toLowerCase())); 
		}		
		addListBoxField(Field.SKIN.asName(), getLabel("label.skin"), 10).addItems(itmLst).setTabNr(2);
		
		
		// Accessibility
		addGroup(getLabel("label.accessibility.settings"), 2).setTabNr(2);
		// Lists "disabled" first for the no value, then "enabled" for yes; quick selection below
		// uses the same layout.
		addListBoxField(Field.ARIA.asName(), getLabel("label.aria"), 10)
		.addItems(
				new ListItem(YesOrNo.no.enumValue(), null, getLabel("mess.disabled")),
				new ListItem(YesOrNo.yes.enumValue(), null, getLabel("mess.enabled")))
		.setTabNr(2);
		
		// Power user
		addGroup(getLabel("label.poweruser.settings"), 2).setTabNr(2);
		addListBoxField(Field.LISTBOX_QUICK_SELECTION.asName(), getLabel("label.quick.selection"), 10)
		.addItems(
				new ListItem(YesOrNo.no.enumValue(), null, getLabel("mess.disabled")),
				new ListItem(YesOrNo.yes.enumValue(), null, getLabel("mess.enabled")))
		.setTabNr(2);
		
	}	

}
