/*
 * Derives language and locale strings and Locale objects from request parameters, falling back to
 * the request's own locale and then to en_US. Also builds the application key string.
 * getLocaleString falls back to getLanguageString, and both turn hyphens into underscores.
 * toLocale shortens an unparsable value to its language part.
 */
package com.branerix.gwtui.server.login;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static utility methods.
 */
public class Utils {

    public static String getLocaleString(final HttpServletRequest a_request) {
        String locale = a_request.getParameter("inforCurrentLocale"); //$NON-NLS-1$

        if (StringUtils.isEmpty(locale)) {
            locale = getLanguageString(a_request);
        }

        // locale cannot be empty here, because getLanguageString always returns at least en_US.
        locale = locale.replace("-", "_"); //$NON-NLS-1$ //$NON-NLS-2$

        return (locale);
    }

    public static String getLanguageString(final HttpServletRequest a_request) {
        String language = a_request.getParameter("inforCurrentLanguage"); //$NON-NLS-1$

        if (StringUtils.isEmpty(language)) {
            Locale locale = a_request.getLocale();
            language = locale.getLanguage();
            // Some Java runtimes report Hebrew under a legacy code, so comparing against what new
            // Locale("he") yields catches that code and forces "he".
            if (language.equals(new Locale("he").getLanguage())) {
                language = "he";
            }

            // The country is appended with a hyphen, so "en" plus "US" becomes "en-US", and later
            // "en_US".
            if (!StringUtils.isEmpty(locale.getCountry())) {
                language = language + '-' + locale.getCountry();
            }
        }

        if (StringUtils.isEmpty(language)) {
            language = "en-US"; //$NON-NLS-1$
        }

        language = language.replace("-", "_"); //$NON-NLS-1$ //$NON-NLS-2$

        return (language);
    }

    public static Locale getLocaleLanguage(final HttpServletRequest a_request) {
        final String languageString = getLanguageString(a_request);
        return toLocale(languageString);
    }

    public static Locale getLocaleLocale(final HttpServletRequest a_request) {
        return toLocale(getLocaleString(a_request));
    }

    /**
     * If parsing fails, the text before the first underscore is retried; when no such prefix
     * exists, en_US is returned. Example: "de_XX1" fails and becomes "de".
     */
    private static Locale toLocale(final String a_languageString) {
        Locale locale;

        try {
            locale = LocaleUtils.toLocale(a_languageString);
        } catch (IllegalArgumentException e2) {
            int separator = a_languageString.indexOf('_');

            if (separator > 0) {
                locale = toLocale(a_languageString.substring(0, separator));
            } else {
                locale = LocaleUtils.toLocale("en_US"); //$NON-NLS-1$
            }
        }
        return locale;
    }

    /**
     * Example: LogicalId "abc" gives "applicationId:abc", while an absent or empty LogicalId gives
     * just "applicationId".
     */
    public static String getApplicationKey(final HttpServletRequest a_request) {
        String logicalId = a_request.getParameter("LogicalId"); //$NON-NLS-1$
        String applicationKey = "applicationId"; //$NON-NLS-1$

        if (StringUtils.isNotEmpty(logicalId)) {
            applicationKey += ":" + logicalId; //$NON-NLS-1$
        }

        return applicationKey;
    }
}
