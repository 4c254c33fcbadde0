/*
 * A serializable form-field description that setters fill in and the IField getters read back for
 * layout and behaviour. The boolean options are not separate fields: setAspect adds each one to
 * the m_aspects set or removes it, and the is-methods test that set. Several getters combine their
 * answer with the optional model data. Without model data, the type falls back to STRING, the max
 * length to 0 and the list items to an empty list, and mandatory then depends only on the aspect.
 */
package com.branerix.gwtui.shared.xform;

import com.branerix.form.shared.DisplayType;
import com.branerix.form.shared.IField;
import com.branerix.form.shared.IFieldButton;
import com.branerix.form.shared.IListItem;
import com.branerix.form.shared.ModelType;
import com.branerix.gwtui.shared.Form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class XField implements IField, Serializable {
    //-----------------------------------
    // Properties
    //-----------------------------------

    public void setType(DisplayType type) { this.m_displayType = type; }
    public Form.ModelData getModelData() { return m_modelData; }
    public void setModelData(Form.ModelData modelData) { this.m_modelData = modelData; }
    public void setWidth(int width) { this.m_width = width; }
    public void setHeight(int height) { this.m_height = height; }
    /**
     * Each flag setter adds its aspect when true and removes it when false, so repeated calls are
     * harmless and the last call wins.
     */
    public void setAboveField(boolean set) { setAspect(Aspect.LABELABOVE, set); }
    public void setLabelOnly(boolean set) { setAspect(Aspect.LABELONLY, set); }
    public void setName(String name) { this.m_name = name; }
    /**
     * The value is kept boxed so that "never set" is a null Integer. Calling setBehindListItem(-1)
     * makes hasBehindListItem true, yet getBehindListItem still returns -1.
     */
    public void setBehindListItem(int behind) { this.m_behindListItem = behind; }
    public void setCheckboxOnGroup(boolean set) { setAspect(Aspect.CHECKBOX_ON_GROUP, set); }
    public void setLabels(List<String> labels) { this.m_labels = labels; }
    public void setAlignRight(boolean set) { setAspect(Aspect.RIGHTALIGNED, set); }
    public void setPersoLabelStyle(String style) { this.m_persoLabelStyle = style; }
    public void setReadonly(boolean set) { setAspect(Aspect.READONLY, set); }
    public void setZoomField(boolean set) { setAspect(Aspect.ZOOM, set); }
    public void setMandatory(boolean set) { setAspect(Aspect.MANDATORY, set); }
    public void setInput(boolean set) { setAspect(Aspect.INPUT, set); }
    public void setShowDays(boolean set) { setAspect(Aspect.SHOWDAYS, set); }
    public void setShowSeconds(boolean set) { setAspect(Aspect.SHOWSECONDS, set); }
    public void setSwatchOnly(boolean set) { setAspect(Aspect.SWATCHONLY, set); }
    public void setNoColor(boolean set) { setAspect(Aspect.NOCOLOR, set); }
    public void setFieldButton(XFieldButton button) { this.m_fieldButton = button; }
    public void setDButtonCommand(String dbuttonCommand) { this.m_dButtonCommand = dbuttonCommand; }
    public void setPixelWidth(int pixelWidth) { this.m_pixelWidth = pixelWidth; }
    public void setPixelHeight(int pixelHeight) { this.m_pixelHeight = pixelHeight; }
    public void setDependsOnFieldName(String fieldName) { m_dependOnFieldName = fieldName; }
    public String getDependsOnFieldName() { return m_dependOnFieldName; }
    public void setSegment(int segment) { m_segment = segment; }

    public void setParentField(XField parent) { m_parentField = parent; }

    /**
     * The map is created on the first put. A repeated key overwrites the earlier value, and
     * getProperty returns null both for a missing key and when nothing was ever added.
     */
    public void addProperty(String key, String value) {
        if (m_properties == null) {
            m_properties = new HashMap<>();
        }
        m_properties.put(key, value);
    }

    //-----------------------------------
    // Getter
    //-----------------------------------

    @Override
    public DisplayType getType() { return m_displayType; }

    @Override
    public ModelType getModelItemType() { return m_modelData != null ? m_modelData.getType() : ModelType.STRING; }

    @Override
    public int getMaxLength() { return m_modelData != null ? m_modelData.getMaxLength() : 0; }

    @Override
    public int getWidth() { return m_width; }

    @Override
    public int getHeight() { return m_height; }

    @Override
    public int getAboveHeight() {
        // Example with labels A, B, C: if the label-above aspect is set and label-only is not, the
        // result is 3, otherwise 2. With no labels Math.max keeps the result at 0 instead of -1.
        int aboveHeight = getLabels().size();
        return isAboveField() && !isLabelOnly()? aboveHeight : Math.max(0, aboveHeight - 1);
    }
    @Override
    public boolean hasSeparateLabel() {
        DisplayType displayType = getType();
        // Checkboxes, checkmarks and D-buttons show their label themselves. Every other type,
        // including a null type, gets a separate label.
        return displayType != DisplayType.CHECKBOX && displayType != DisplayType.CHECKMARK && displayType != DisplayType.DBUTTON;
    }

    @Override
    public boolean isAboveField() { return getLabel() != null && m_aspects.contains(Aspect.LABELABOVE); }

    @Override
    public boolean isLabelOnly() { return m_aspects.contains(Aspect.LABELONLY); }

    @Override
    public String getName() { return m_name; }

    @Override
    public boolean isFieldHidden() { return false;}

    @Override
    public boolean isOptionSet() { return getType() == DisplayType.OPTIONSET; }

    @Override
    public boolean hasBehindListItem() { return m_behindListItem != null; }

    @Override
    public int getBehindListItem() { return hasBehindListItem() ? m_behindListItem :  -1; }

    @Override
    public List<IListItem> getListItems() {
        // Each call builds a fresh list, so callers can change the result without touching the
        // model data. It is empty when the model data or its enum data is null.
        List<IListItem> result = new ArrayList<>();
        if (m_modelData != null && m_modelData.getEnumData() != null) {
            for (IListItem listItem : m_modelData.getEnumData()) {
                result.add(listItem);
            }
        }
        return result;
    }

    @Override
    public boolean isCheckboxOnGroup() { return m_aspects.contains(Aspect.CHECKBOX_ON_GROUP); }

    /**
     * Returns the first label, or null when the list is null or empty.
     */
    @Override
    public String getLabel() { return m_labels != null && !m_labels.isEmpty() ? m_labels.get(0) : null; }

    @Override
    public List<String> getLabels() {
        // When no labels were set, a new empty list is returned and not stored, so anything added
        // to it is lost. Otherwise the stored list itself is returned.
        return m_labels != null ? m_labels : new ArrayList<String>();
    }

    @Override
    public boolean isAlignRight() { return m_aspects.contains(Aspect.RIGHTALIGNED); }

    @Override
    public boolean hasPersoLabelStyle() { return m_persoLabelStyle != null; }

    @Override
    public String getPersoLabelStyle() { return m_persoLabelStyle; }

    /**
     * Both conditions are needed: READONLY only matters for input fields, and a field without
     * INPUT is never editable.
     */
    @Override
    public boolean isEditable() { return isInput() && !m_aspects.contains(Aspect.READONLY); }

    @Override
    public boolean isZoomField() { return m_aspects.contains(Aspect.ZOOM); }

    @Override
    public boolean isMandatory() {
        // Either source makes the field mandatory, so clearing the MANDATORY aspect cannot
        // override model data that is mandatory.
        if (m_modelData != null && m_modelData.isMandatory()) return true;
        return m_aspects.contains(Aspect.MANDATORY);
    }

    @Override
    public boolean isInput() { return m_aspects.contains(Aspect.INPUT); }

    @Override
    public boolean isShowDays() { return m_aspects.contains(Aspect.SHOWDAYS); }

    @Override
    public boolean isShowSeconds() { return m_aspects.contains(Aspect.SHOWSECONDS); }

    @Override
    public boolean isSwatchOnly() { return m_aspects.contains(Aspect.SWATCHONLY); }

    @Override
    public boolean isNoColor() { return m_aspects.contains(Aspect.NOCOLOR); }

    @Override
    public boolean hasFieldButton() { return m_fieldButton != null; }

    @Override
    public IFieldButton getFieldButton() { return m_fieldButton; }

    @Override
    public String getDButtonCommand() { return  m_dButtonCommand; }

    @Override
    public int getPixelWidth() { return m_pixelWidth; }

    @Override
    public int getPixelHeight() { return m_pixelHeight; }

    @Override
    public int getSegment() { return m_segment; }

    @Override
    public XField getParentField() { return m_parentField; }

    @Override
    public String getProperty(String key) {
        String result = null;
        if (m_properties != null) {
            result = m_properties.get(key);
        }
        return result;
    }

    //-----------------------------------
    // Convenience methods
    //-----------------------------------

    public boolean isCheckBoxType() {
        DisplayType displayType = getType();
        return displayType == DisplayType.CHECKBOX || displayType == DisplayType.CHECKMARK;
    }

    @Override
    public boolean hasSegmentBefore() {
        // The segment defaults to -1, so an unset segment and segments 0 and 1 give false, while 2
        // or more gives true.
        if (m_segment > 1) {
            return true;
        }
        return false;
    }


    //-----------------------------------
    // Types
    //-----------------------------------

    public enum Aspect {
        /**
         * Each constant is one boolean option, present in m_aspects when set and absent when
         * cleared.
         */
        MANDATORY,
        READONLY,
        INPUT,
        LABELABOVE,
        ZOOM,
        LABELONLY,
        SHOWSECONDS,
        RIGHTALIGNED,
        NOCOLOR,
        SWATCHONLY,
        CHECKBOX_ON_GROUP,
        SHOWDAYS
    }


    //-----------------------------------
    // Members
    //-----------------------------------

    private String m_name;
    private DisplayType m_displayType;
    private Form.ModelData m_modelData;
    private int m_width;
    private int m_height;
    /**
     * Both pixel sizes stay -1 until set, unlike m_width and m_height, which default to 0.
     */
    private int m_pixelWidth = -1;
    private int m_pixelHeight = -1;
    private Integer m_behindListItem;
    private List<String> m_labels;
    private XFieldButton m_fieldButton;
    private String m_dButtonCommand;
    private String m_persoLabelStyle;
    /**
     * Created in the only constructor, so the aspect getters and setAspect can use it without a
     * null check.
     */
    private HashSet<Aspect> m_aspects;
    private String m_dependOnFieldName;
    private int m_segment = -1;
    private XField m_parentField;
    private HashMap<String, String> m_properties;

    public XField()
    {
        m_aspects = new HashSet<>();
    }

    /**
     * HashSet ignores a duplicate add and a remove of an absent element, so setting an aspect
     * twice, or clearing one that was never set, changes nothing.
     */
    private void setAspect(Aspect aspect, boolean set) {
        if (set)
        {
            m_aspects.add(aspect);
        }
        else
        {
            m_aspects.remove(aspect);
        }
    }
}
