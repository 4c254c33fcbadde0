package com.branerix.form.shared;

/**
 * Null, empty or unmatched names all throw inside toEnum and come back as UNKNOWN, so toEnum never
 * throws.
 */
public enum DisplayType
{
    TEXT,
    DDLISTBOX,
    DDCOMBOBOX,
    CHECKBOX,
    CHECKMARK,
    OPTIONSET,
    DATE,
    TIME,
    TEXTAREA,
    HTMLAREA,
    IMAGE,
    IFRAME,
    IMGLISTBOX,
    COLORLISTBOX,
    CHART,
    DBUTTON,
    COLORPICKER,
    DURATION,
    FILEUPLOAD,
    UNKNOWN;

    /**
     * Convert string to enum value ignoring case, or return UNKNOWN if doesn't match.
     */
    public static DisplayType toEnum(String a_str)
    {
        try
        {
            return DisplayType.valueOf(a_str.toUpperCase());
        }
        catch (Exception ex)
        {
            return UNKNOWN;
        }
    }
}
