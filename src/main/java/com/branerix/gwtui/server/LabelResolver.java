package com.branerix.gwtui.server;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of labels and messages in a language, from the bundle
 * <code>com/branerix/gwtui/server/labels</code>.
 */
public class LabelResolver
{
    private static final String BUNDLE = "com.branerix.gwtui.server.labels";

    private final ResourceBundle m_bundle;

    private LabelResolver(ResourceBundle a_bundle)
    {
        m_bundle = a_bundle;
    }

    public static LabelResolver getInstance(Locale a_locale)
    {
        return new LabelResolver(ResourceBundle.getBundle(BUNDLE, a_locale == null ? Locale.ENGLISH : a_locale));
    }

    /**
     * @return the text of the label with the arguments in its {n} places; the key itself when
     *         the bundle has no such label
     */
    public String getText(String a_key, Object... a_arguments)
    {
        String text;
        try
        {
            text = m_bundle.getString(a_key);
        }
        catch (MissingResourceException e)
        {
            return a_key;
        }
        return a_arguments == null || a_arguments.length == 0 ? text : MessageFormat.format(text, a_arguments);
    }
}
