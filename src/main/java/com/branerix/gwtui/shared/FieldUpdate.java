/*
 * Describes the changes to apply to one field: its value, up to three labels, enum restrictions,
 * conditional formatting, several flags and indicator messages. Several flags are Boolean objects
 * left null until their setter runs, so null marks a flag that was never set. Their setters take
 * primitives, so once set a flag can never go back to null. The hidden and disabled enum values
 * and the enum value arrive as strings and are parsed into integers when they are set.
 */
package com.branerix.gwtui.shared;

import java.util.ArrayList;
import java.util.List;

public final class FieldUpdate extends StateUpdate
{
    private String m_name;
    private String m_value;
    private String m_label;
    private String m_label2;
    private String m_label3;
    private String m_labelStyle;
    private int[] m_enumHiddenValues;
    private int[] m_enumDisabledValues;
    private Integer m_enumValue;
    private String m_enumDesc;
    /**
     * Stays null until setFilterAllowed is called, which tells "not set" apart from false.
     */
    private Boolean m_filterAllowed = null;
    private ArrayList<String> m_listValues;
    private Boolean m_mandatory = null;
    private String m_conditionalFormattingForegroundColorValue;
    private String m_conditionalFormattingBackgroundColorValue;
    private BackgroundStyle m_backgroundStyle;
    private String[] m_conditionalFormattingDescriptions;
    private Boolean m_password;
    private boolean m_autoSuggest;
    private Boolean m_browseEnabled = null;
    /**
     * Starts as an empty list rather than null, so getIndicatorMessages never returns null and
     * adding needs no check.
     */
    private List<Message> m_indicatorMessage = new ArrayList<>();

    public FieldUpdate()
    {
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String a_name)
    {
        this.m_name = a_name;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue(String a_value)
    {
        this.m_value = a_value;
    }

    public String getLabel()
    {
        return m_label;
    }

    public void setLabel(String a_label)
    {
        this.m_label = a_label;
    }

    public String getLabel2()
    {
        return m_label2;
    }

    public void setLabel2(String a_label2)
    {
        this.m_label2 = a_label2;
    }

    public String getLabel3()
    {
        return m_label3;
    }

    public void setLabel3(String a_label3)
    {
        this.m_label3 = a_label3;
    }

    public String getLabelStyle()
    {
        return m_labelStyle;
    }

    public void setLabelStyle(String a_labelStyle)
    {
        this.m_labelStyle = a_labelStyle;
    }

    public int[] getEnumHiddenValues()
    {
        return m_enumHiddenValues;
    }

    /**
     * Each call replaces the earlier array; a null or empty string gives an empty array rather
     * than null.
     */
    public void setEnumHiddenValues(String a_enumHiddenValues)
    {
        m_enumHiddenValues = createValuesArray(a_enumHiddenValues);
    }

    public int[] getEnumDisabledValues()
    {
        return m_enumDisabledValues;
    }

    public void setEnumDisabledValues(String a_enumDisabledValues)
    {
        m_enumDisabledValues = createValuesArray(a_enumDisabledValues);
    }

    /**
     * Splits on commas and parses each piece with Integer.parseInt, so "1,3,7" gives {1,3,7}.
     * Trailing empty pieces are dropped by split, so "1,3," gives {1,3}. Parsing does not trim, so
     * "1, 3" or "1,,3" throws NumberFormatException and leaves the field unchanged.
     */
    private int[] createValuesArray(String enumValues)
    {
        String[] array = (enumValues == null || enumValues.isEmpty()) ? new String[0] : enumValues.split(",");
        int[] values = new int[array.length];
        for (int i = 0; i < array.length; i++)
        {
            values[i] = Integer.parseInt(array[i]);
        }
        return values;
    }

    public Integer getEnumValue()
    {
        return m_enumValue;
    }

    /**
     * Integer.valueOf throws NumberFormatException on null or non-numeric text, and the earlier
     * value is then kept.
     */
    public void setEnumValue(String a_enumValue)
    {
        this.m_enumValue = Integer.valueOf(a_enumValue);
    }

    public String getEnumDesc()
    {
        return m_enumDesc;
    }

    public void setEnumDesc(String a_enumDesc)
    {
        this.m_enumDesc = a_enumDesc;
    }

    public Boolean isFilterAllowed()
    {
    	return m_filterAllowed;
    }

    /**
     * The primitive argument is boxed, so once this runs the flag is never null again.
     */
    public void setFilterAllowed(boolean a_filterAllowed)
    {
    	this.m_filterAllowed = a_filterAllowed;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this update.
     */
    public ArrayList<String> getListValues()
    {
        return m_listValues;
    }

    public void setListValues(ArrayList<String> a_listValues)
    {
        this.m_listValues = a_listValues;
    }

    public Boolean isMandatory()
    {
        return m_mandatory;
    }

    public void setMandatory(boolean a_mandatory)
    {
        this.m_mandatory = a_mandatory;
    }

    public String getConditionalFormattingForegroundColorValue()
    {
        return m_conditionalFormattingForegroundColorValue;
    }

    public void setConditionalFormattingForegroundColorValue(String a_conditionalFormattingForegroundColorValue)
    {
        this.m_conditionalFormattingForegroundColorValue = a_conditionalFormattingForegroundColorValue;
    }

    public String getConditionalFormattingBackgroundColorValue()
    {
        return m_conditionalFormattingBackgroundColorValue;
    }

    public void setConditionalFormattingBackgroundColorValue(String a_conditionalFormattingBackgroundColorValue)
    {
        this.m_conditionalFormattingBackgroundColorValue = a_conditionalFormattingBackgroundColorValue;
    }

    public BackgroundStyle getBackgroundstyle()
    {
        return m_backgroundStyle;
    }

    /**
     * If BackgroundStyle.toEnum throws any exception, for example on text it does not recognise,
     * the style falls back to FILL instead of passing the error on.
     */
    public void setBackgroundStyle(String style)
    {
        try
        {
            m_backgroundStyle = BackgroundStyle.toEnum(style);
        }
        catch (Exception ex)
        {
            m_backgroundStyle = BackgroundStyle.FILL;
        }
    }

    public String[] getConditionalFormattingDescriptions()
    {
        return this.m_conditionalFormattingDescriptions;
    }

    public void setConditionalFormattingDescriptions(String[] a_conditionalFormattingDescriptions)
    {
        this.m_conditionalFormattingDescriptions = a_conditionalFormattingDescriptions;
    }
    
    public void setPassword(boolean password)
    {
    	m_password = password;
    }
    
    /**
     * Returns null until setPassword is called.
     */
    public Boolean isPassword()
    {
    	return m_password;
    }

    public void setAutoSuggest(boolean autoSuggest)
    {
        this.m_autoSuggest = autoSuggest;
    }

    /**
     * Unlike the Boolean flags, this one is a primitive, so it reads false when never set.
     */
    public boolean isAutoSuggest()
    {
        return m_autoSuggest;
    }

    public void setBrowseEnabled(boolean enabled)
    {
    	this.m_browseEnabled = enabled;
    }
    
    public Boolean getBrowseEnabled()
    {
    	return m_browseEnabled;
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addIndicatorMessage(Message a_indicatorMessage)
    {
        this.m_indicatorMessage.add(a_indicatorMessage);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this update.
     */
    public List<Message> getIndicatorMessages()
    {
        return m_indicatorMessage;
    }
}
