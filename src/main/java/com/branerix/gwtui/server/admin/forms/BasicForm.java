package com.branerix.gwtui.server.admin.forms;

import com.branerix.form.shared.DisplayType;
import com.branerix.form.shared.ModelType;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.xform.XFieldButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the form of a server-side screen: its fields, in the order they are added, on tabs,
 * shown in the details view, the grid (overview) or both.
 */
public class BasicForm
{
    /** Where and how a field is shown. */
    public enum FieldOption
    {
        /** The user can't change the field. */
        READONLY,
        /** The field is in the details view too, beside the overview. */
        IN_VIEW,
        /** The field is a column of the grid (overview) rather than a field of the details view. */
        IN_OVERVIEW,
        /** The field starts a new row. */
        ADD_ROW_BEFORE,
        /** The field stands behind the one before it, on the same row. */
        FIELD_BEHIND
    }

    private final ApplicationState m_application;
    private final List<FormField> m_fields = new ArrayList<FormField>();

    public BasicForm(ApplicationState a_application)
    {
        m_application = a_application;
    }

    public String getLabel(String a_key)
    {
        return m_application.getLabel(a_key);
    }

    private FormField add(String a_name, String a_label, DisplayType a_type, ModelType a_modelType, int a_width, FieldOption... a_options)
    {
        FormField field = new FormField(a_name, a_label, a_type, a_modelType, a_width, a_options);
        m_fields.add(field);
        return field;
    }

    public FormField addStringField(String a_name, String a_label, int a_width, FieldOption... a_options)
    {
        return add(a_name, a_label, DisplayType.TEXT, ModelType.STRING, a_width, a_options);
    }

    /**
     * @param a_lines how many lines the text field shows
     */
    public FormField addStringField(String a_name, String a_label, int a_width, int a_lines, FieldOption... a_options)
    {
        FormField field = add(a_name, a_label, a_lines > 1 ? DisplayType.TEXTAREA : DisplayType.TEXT, ModelType.STRING, a_width, a_options);
        field.m_field.setHeight(a_lines);
        return field;
    }

    public FormField addIntegerField(String a_name, String a_label, int a_width, FieldOption... a_options)
    {
        return add(a_name, a_label, DisplayType.TEXT, ModelType.INTEGER, a_width, a_options);
    }

    public FormField addListBoxField(String a_name, String a_label, int a_width, FieldOption... a_options)
    {
        return add(a_name, a_label, DisplayType.DDLISTBOX, ModelType.ENUM, a_width, a_options);
    }

    public FormField addYesNoField(String a_name, String a_label, int a_width, FieldOption... a_options)
    {
        return add(a_name, a_label, DisplayType.CHECKBOX, ModelType.ENUM, a_width, a_options);
    }

    /**
     * A field whose value the user can also choose in another screen.
     */
    public FormField addZoomField(String a_name, String a_label, int a_width, FieldOption... a_options)
    {
        FormField field = addStringField(a_name, a_label, a_width, a_options);
        field.m_field.setZoomField(true);
        return field;
    }

    /**
     * A field that only shows a value.
     */
    public FormField addOutputField(String a_name, String a_label, int a_width)
    {
        FormField field = add(a_name, a_label, DisplayType.TEXT, ModelType.STRING, a_width, FieldOption.READONLY, FieldOption.FIELD_BEHIND);
        field.m_field.setInput(false);
        return field;
    }

    /**
     * A button that gives the form command of its name.
     */
    public FormField addFormButton(String a_name, String a_label, String a_buttonLabel, int a_width, FieldOption... a_options)
    {
        FormField field = add(a_name, a_label, DisplayType.DBUTTON, ModelType.STRING, a_width, a_options);
        field.m_field.setLabels(new ArrayList<String>(Arrays.asList(a_label, a_buttonLabel)));
        field.m_field.setDButtonCommand(a_name);
        field.m_field.setFieldButton(new XFieldButton(a_name));
        return field;
    }

    /**
     * A group of fields under a title, laid out in columns.
     */
    public FormField addGroup(String a_title, int a_columns)
    {
        FormField field = add("group" + (m_fields.size() + 1), a_title, DisplayType.UNKNOWN, ModelType.STRING, a_columns, FieldOption.ADD_ROW_BEFORE);
        field.m_field.setLabelOnly(true);
        field.m_field.setInput(false);
        return field;
    }

    /**
     * Adds what each field holds to the form.
     */
    public void addModelDataToForm(Form a_form)
    {
        for (FormField field : m_fields)
        {
            a_form.addModelData(field.m_field.getModelData());
        }
    }

    /**
     * @return the fields of the details view, of all tabs
     */
    public Form.Field[] createDetailsView()
    {
        return createDetailsView(-1);
    }

    /**
     * @return the fields of the details view on the tab (counted from 0)
     */
    public Form.Field[] createDetailsView(int a_tab)
    {
        List<Form.Field> fields = new ArrayList<Form.Field>();
        for (FormField field : m_fields)
        {
            if (field.m_inDetails && (a_tab < 0 || field.m_tabNr == a_tab))
            {
                fields.add(field.m_field);
            }
        }
        return fields.toArray(new Form.Field[fields.size()]);
    }

    /**
     * @return the columns of the grid
     */
    public Form.Field[] createGridView()
    {
        List<Form.Field> fields = new ArrayList<Form.Field>();
        for (FormField field : m_fields)
        {
            if (field.m_inOverview)
            {
                fields.add(field.m_field);
            }
        }
        return fields.toArray(new Form.Field[fields.size()]);
    }

    /**
     * A field of the form, where it is shown, and on which tab.
     */
    public static class FormField
    {
        private final Form.Field m_field = new Form.Field();
        private final String m_name;
        private final ModelType m_modelType;
        private final int m_width;
        private int m_tabNr;
        private boolean m_inDetails;
        private boolean m_inOverview;
        private Form.ListItem[] m_items;

        FormField(String a_name, String a_label, DisplayType a_type, ModelType a_modelType, int a_width, FieldOption... a_options)
        {
            List<FieldOption> options = Arrays.asList(a_options);
            m_name = a_name;
            m_modelType = a_modelType;
            m_width = a_width;
            m_inOverview = options.contains(FieldOption.IN_OVERVIEW);
            m_inDetails = !m_inOverview || options.contains(FieldOption.IN_VIEW);
            m_field.setName(a_name);
            m_field.setType(a_type);
            m_field.setWidth(a_width);
            m_field.setLabels(new ArrayList<String>(Collections.singletonList(a_label)));
            m_field.setReadonly(options.contains(FieldOption.READONLY));
            m_field.setInput(true);
            if (options.contains(FieldOption.ADD_ROW_BEFORE))
            {
                m_field.addProperty("addRowBefore", "true");
            }
            if (options.contains(FieldOption.FIELD_BEHIND))
            {
                m_field.addProperty("fieldBehind", "true");
            }
            updateModelData();
        }

        private void updateModelData()
        {
            m_field.setModelData(new Form.ModelData(m_name, m_modelType, m_width, false, m_items));
        }

        /**
         * Sets the items of a list box.
         */
        public FormField addItems(Form.ListItem... a_items)
        {
            m_items = a_items;
            updateModelData();
            return this;
        }

        public FormField setTabNr(int a_tabNr)
        {
            m_tabNr = a_tabNr;
            return this;
        }

        public void setInDetails(boolean a_inDetails)
        {
            m_inDetails = a_inDetails;
        }

        /**
         * Shows a yes/no field as a check mark.
         */
        public void setCheckmark(boolean a_checkmark)
        {
            m_field.setType(a_checkmark ? DisplayType.CHECKMARK : DisplayType.CHECKBOX);
        }
    }
}
