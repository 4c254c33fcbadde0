package com.branerix.component.shared;

/**
 * The look of the browser client.
 */
public enum SkinTheme
{
    LIGHT, DARK, HIGHCONTRAST;

    /**
     * @param a_name a theme name in any case, may be null
     * @return the theme of that name, the default (LIGHT) for null or an unknown name
     */
    public static SkinTheme strToEnum(String a_name)
    {
        for (SkinTheme theme : values())
        {
            if (theme.name().equalsIgnoreCase(a_name))
            {
                return theme;
            }
        }
        return LIGHT;
    }
}
