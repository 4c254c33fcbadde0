package com.branerix.gwtui.server.admin.session;

/**
 * The values of a yes/no list box field.
 */
public enum YesOrNo
{
    yes, no;

    /**
     * @return the value that stands for this answer in a list box
     */
    public int enumValue()
    {
        return ordinal() + 1;
    }

    public static YesOrNo valueOf(boolean a_yes)
    {
        return a_yes ? yes : no;
    }

    /**
     * @return the list box value of the answer, as text
     */
    public static String strEnumValueOf(boolean a_yes)
    {
        return String.valueOf(valueOf(a_yes).enumValue());
    }

    /**
     * @param a_value a list box value as given by {@link #enumValue()}
     */
    public static boolean isYes(String a_value)
    {
        return String.valueOf(yes.enumValue()).equals(a_value);
    }
}
