package com.branerix.gwtui.server.config;

/**
 * A boolean setting that may also be left undefined.
 */
public enum TriState
{
    TRUE, FALSE, UNDEFINED;

    /**
     * @param a_value the text written by {@link #toString()}
     * @return the matching value, UNDEFINED for any other text
     */
    public static TriState toEnum(String a_value)
    {
        for (TriState state : values())
        {
            if (state.toString().equals(a_value))
            {
                return state;
            }
        }
        return UNDEFINED;
    }
}
