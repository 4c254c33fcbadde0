/*
 * Holds the layout of a session's form: an array of pages, each with detail fields and grid
 * fields, two lists of tool bars chosen by a right-side flag, and a list of model data describing
 * each named field. Pages are set as a whole array, while tool bars and model data are added one
 * at a time. The getters hand back the stored arrays and lists themselves, so a caller that
 * changes them changes the form. The nested types are value holders whose no-argument constructors
 * leave every field null, zero or false.
 */
package com.branerix.gwtui.shared;

import com.branerix.form.shared.IListItem;
import com.branerix.form.shared.ModelType;
import com.branerix.gwtui.shared.xform.XField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a session's form: its pages with their fields, and its tool bars.
 */
public class Form implements Serializable
{
    /**
     * Null until setPages is called; unlike the lists below it has no starting value.
     */
    private Page[] m_pages;
    /**
     * Tool bars added with a_right false. All three lists start empty and nothing here removes
     * from them.
     */
    private ArrayList<ToolBar> m_toolBars = new ArrayList<ToolBar>();
    private ArrayList<ToolBar> m_rightToolBars = new ArrayList<ToolBar>();
    private ArrayList<ModelData> m_modelData = new ArrayList<ModelData>();

    public Form()
    {
    }

    public Page[] getPages()
    {
        return m_pages;
    }

    /**
     * Stores the caller's array itself, not a copy.
     */
    public void setPages(Page[] a_pages)
    {
        m_pages = a_pages;
    }

    /**
     * @param a_right true for a tool bar on the right side of the form
     */
    public void addToolBar(boolean a_right, ToolBar a_toolBar)
    {
        (a_right ? m_rightToolBars : m_toolBars).add(a_toolBar);
    }

    /**
     * Returns the stored list itself, so adding to it has the same effect as addToolBar.
     */
    public List<ToolBar> getToolBars(boolean a_right)
    {
        return a_right ? m_rightToolBars : m_toolBars;
    }

    public void addModelData(ModelData a_modelData)
    {
        m_modelData.add(a_modelData);
    }

    /**
     * The stored list itself, in the order addModelData was called.
     */
    public List<ModelData> getModelData()
    {
        return m_modelData;
    }

    /**
     * A page of the form: its fields in detail view, or the columns of its grid.
     */
    public static class Page implements Serializable
    {
        private String m_title;
        private Field[] m_fields;
        /**
         * Fields used as grid columns, kept apart from the detail fields; either array may be null
         * if the caller passes null.
         */
        private Field[] m_gridFields;

        public Page()
        {
        }

        public Page(String a_title, Field[] a_fields, Field[] a_gridFields)
        {
            m_title = a_title;
            m_fields = a_fields;
            m_gridFields = a_gridFields;
        }

        public String getTitle()
        {
            return m_title;
        }

        public Field[] getFields()
        {
            return m_fields;
        }

        public Field[] getGridFields()
        {
            return m_gridFields;
        }
    }

    /**
     * A field of a form.
     */
    public static class Field extends XField
    {
    }

    /**
     * What a field holds: its type, length, list items and whether it must be filled.
     */
    public static class ModelData implements Serializable
    {
        private String m_name;
        private ModelType m_type;
        /**
         * Taken as given with no range check; the no-argument constructor leaves it 0.
         */
        private int m_maxLength;
        private boolean m_mandatory;
        /**
         * Items for a list field; null when a caller passes none or uses the no-argument
         * constructor.
         */
        private ListItem[] m_enumData;

        public ModelData()
        {
        }

        public ModelData(String a_name, ModelType a_type, int a_maxLength, boolean a_mandatory, ListItem[] a_enumData)
        {
            m_name = a_name;
            m_type = a_type;
            m_maxLength = a_maxLength;
            m_mandatory = a_mandatory;
            m_enumData = a_enumData;
        }

        public String getName()
        {
            return m_name;
        }

        public ModelType getType()
        {
            return m_type;
        }

        public int getMaxLength()
        {
            return m_maxLength;
        }

        public boolean isMandatory()
        {
            return m_mandatory;
        }

        public ListItem[] getEnumData()
        {
            return m_enumData;
        }
    }

    /**
     * An item of a list box: its value, icon and label.
     */
    public static class ListItem implements IListItem, Serializable
    {
        /**
         * The int returned through getValue; nothing here checks that values are unique within a
         * list.
         */
        private int m_value;
        private String m_icon;
        private String m_label;

        public ListItem()
        {
        }

        public ListItem(int a_value, String a_icon, String a_label)
        {
            m_value = a_value;
            m_icon = a_icon;
            m_label = a_label;
        }

        @Override
        public int getValue()
        {
            return m_value;
        }

        public String getIcon()
        {
            return m_icon;
        }

        @Override
        public String getLabel()
        {
            return m_label;
        }
    }

    /**
     * A tool bar with its command items.
     */
    public static class ToolBar implements Serializable
    {
        private Item[] m_items;
        /**
         * False unless the two-argument constructor sets it.
         */
        private boolean m_vertical;

        public ToolBar()
        {
        }

        public ToolBar(Item[] a_items, boolean a_vertical)
        {
            m_items = a_items;
            m_vertical = a_vertical;
        }

        public Item[] getItems()
        {
            return m_items;
        }

        public boolean isVertical()
        {
            return m_vertical;
        }

        /**
         * A command of a tool bar.
         */
        public static class Item implements Serializable
        {
            private CommandId m_commandId;
            private String m_icon;
            private String m_label;
            private boolean m_standard;
            /**
             * Separator and toggle are independent flags, and nothing here stops an item from
             * having both.
             */
            private boolean m_separator;
            private boolean m_toggle;

            public Item()
            {
            }

            /**
             * @param a_standard true for a standard command that the client shows with its own
             *                   icon and label
             */
            public Item(CommandId a_commandId, String a_icon, String a_label, boolean a_standard, boolean a_separator, boolean a_toggle)
            {
                m_commandId = a_commandId;
                m_icon = a_icon;
                m_label = a_label;
                m_standard = a_standard;
                m_separator = a_separator;
                m_toggle = a_toggle;
            }

            public CommandId getCommandId()
            {
                return m_commandId;
            }

            public String getIcon()
            {
                return m_icon;
            }

            public String getLabel()
            {
                return m_label;
            }

            public boolean isStandard()
            {
                return m_standard;
            }

            public boolean isSeparator()
            {
                return m_separator;
            }

            public boolean isToggle()
            {
                return m_toggle;
            }
        }
    }
}
