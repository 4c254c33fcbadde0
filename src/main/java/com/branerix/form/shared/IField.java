package com.branerix.form.shared;

import java.util.List;

/**
 * Extracts all relevant data required for GUI generation from the Form.System model.
 */
public interface IField
{
    /**
     * UNKNOWN is a possible value, for example when the type came from DisplayType.toEnum with an
     * unmatched name.
     */
    DisplayType getType();

    ModelType getModelItemType();

    int getMaxLength();

    /**
     * Return the width of the field in character width - taking default to
     * mean the same as the maximum length.
     */
    int getWidth();
    
    /** 
     * Return the height of the field in rows.
     */
    int getHeight();
    
    /**
     * Return the pixel width of the field - using default width if pixel width not specified
     */
    int getPixelWidth();
    
    /**
     * Return the pixel height of the field - using default height if pixel height not specified
     */
    int getPixelHeight();

    /**
     * Return the height of the label above the field in pixels.
     */
    int getAboveHeight();
    
    /** 
     * Return true if the field has a label which is separate from the field input control - like checkboxes
     */
    boolean hasSeparateLabel();
    
    /**
     * Convenience method to check whether the field layout should be stacked on top of the label ( as for widescreen fields )
     */
    boolean isAboveField();
    
    /**
     * Return true if the field is a label only field - has no contents.
     */
    boolean isLabelOnly();

    String getName();

    boolean isFieldHidden();
    
    boolean isOptionSet();
    
    boolean hasBehindListItem();
    
    /**
     * An int cannot be null, so whether a behind list item exists is reported by hasBehindListItem
     * rather than by this value.
     */
    int getBehindListItem();
    
    List<IListItem> getListItems();
    
    boolean isCheckboxOnGroup();

    /**
     * Get the default label text, will be null if field is labeled in some other way ( e.g. as part of a group )
     */
    String getLabel();
    
    List<String> getLabels();
    
    /** 
     * Return true if the contents of the field should be right aligned.
     */
    boolean isAlignRight();

    boolean hasPersoLabelStyle();

    /**
     * This is paired with hasPersoLabelStyle, which tells whether a style is present before this
     * string is read.
     */
    String getPersoLabelStyle();

    boolean isEditable();
    
    boolean isZoomField();

    boolean isMandatory();

    boolean isInput();

    boolean isShowDays();
    
    boolean isShowSeconds();

    boolean isSwatchOnly();

    boolean isNoColor();
    
    boolean hasFieldButton();
    
    /**
     * This is paired with hasFieldButton, which tells whether a button exists before this is read.
     */
    IFieldButton getFieldButton();
    
    String getDButtonCommand();

    boolean hasSegmentBefore();

    int getSegment();

    IField getParentField();

    String getProperty(String a_propertyName);
}
