package com.branerix.gwtui.server.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time formats.
 */
public final class DateUtil
{
    private DateUtil()
    {
    }

    /**
     * @return the pattern of the locale's short date format, for example "M/d/yy"
     */
    public static String getLocaleDateFormat(Locale a_locale)
    {
        return pattern(DateFormat.getDateInstance(DateFormat.SHORT, a_locale));
    }

    /**
     * @param a_style a DateFormat style, such as DateFormat.MEDIUM
     * @return the pattern of the locale's time format of that style
     */
    public static String getLocaleTimeFormat(Locale a_locale, int a_style)
    {
        return pattern(DateFormat.getTimeInstance(a_style, a_locale));
    }

    private static String pattern(DateFormat a_format)
    {
        return a_format instanceof SimpleDateFormat ? ((SimpleDateFormat) a_format).toPattern() : "";
    }

    /**
     * @return the date as text, for example "2026-12-31 23:59:59", empty for null
     */
    public static String printDate(Date a_date)
    {
        return a_date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(a_date);
    }
}
