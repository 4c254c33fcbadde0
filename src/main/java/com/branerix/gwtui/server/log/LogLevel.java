package com.branerix.gwtui.server.log;

/**
 * The log levels the administrator can choose for the server log.
 */
public enum LogLevel
{
    DEBUG, INFO, ERROR;

    /**
     * @return the value that stands for this level in a list box
     */
    public int enumValue()
    {
        return ordinal() + 1;
    }

    /**
     * @param a_value a list box value as given by {@link #enumValue()}
     */
    public static LogLevel parse(String a_value)
    {
        int value = Integer.parseInt(a_value);
        for (LogLevel level : values())
        {
            if (level.enumValue() == value)
            {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown log level: " + a_value);
    }
}
