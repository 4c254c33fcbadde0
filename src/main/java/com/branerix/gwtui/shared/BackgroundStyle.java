package com.branerix.gwtui.shared;

/**
 * How a conditional background colour fills a field.
 */
public enum BackgroundStyle
{
    FILL, BORDER;

    /**
     * @throws IllegalArgumentException when the text names no style
     */
    public static BackgroundStyle toEnum(String a_style)
    {
        return valueOf(a_style.toUpperCase());
    }
}
