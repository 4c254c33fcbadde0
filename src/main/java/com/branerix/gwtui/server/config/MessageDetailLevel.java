package com.branerix.gwtui.server.config;

/**
 * How much detail error messages show to the user.
 */
public enum MessageDetailLevel
{
    VERBOSE, CONCISE, LIMITED;

    /**
     * @return the value that stands for this level in a list box.
     */
    public int enumValue()
    {
        return ordinal() + 1;
    }

    /**
     * @param a_value a list box value as given by {@link #enumValue()}
     * @return the level with that value
     */
    public static MessageDetailLevel parse(String a_value)
    {
        int value = Integer.parseInt(a_value);
        for (MessageDetailLevel level : values())
        {
            if (level.enumValue() == value)
            {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown message detail level: " + a_value);
    }
}
