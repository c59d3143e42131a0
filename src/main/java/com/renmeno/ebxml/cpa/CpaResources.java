package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.utils.PropertyUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Utility class - get property values from cpa properties resource bundle
 */
public class
CpaResources {

    /**
     * Base name only. getBundle adds the locale suffix itself and falls back to less specific
     * variants, ending at the base CpaBundle properties.
     */
    private static final String CPA_BUNDLE = "com.renmeno.ebxml.cpa.CpaBundle";
    public static final String XML_LANG_DEFAULT = "en-US";
    private static ResourceBundle _resources = null;
    private static String _xmlLang = null;

    static {
        // The locale comes from server properties. With no language set, the JVM default locale
        // picks the bundle. If no bundle is found at all, getBundle throws
        // MissingResourceException and the class fails to initialize.
        String language = PropertyUtils.getServerProperty("language.code");
        String country = PropertyUtils.getServerProperty("country.code");
        // The Locale constructor rejects a null country, so a missing country becomes "" (meaning
        // no country).
        if (country == null) {
            country = "";
        }
        if ((language == null) || (language.length() == 0)) {
            _resources = ResourceBundle.getBundle(CPA_BUNDLE);
        } else {
            Locale locale = new Locale(language, country);
            _resources = ResourceBundle.getBundle(CPA_BUNDLE, locale);
        }

        // The tag follows the locale of the bundle actually loaded, not the one asked for. For
        // example, asking for fr_CA when only CpaBundle_fr exists gives "fr". Landing on the base
        // bundle gives an empty language, so the tag is "en-US".
        Locale loc = _resources.getLocale();
        language = loc.getLanguage();
        if ((language != null) && (language.length() > 0)) {
            country = loc.getCountry();
            if ((country != null) && (country.length() > 0)) {
                // Uses a hyphen ("en-US") as xml:lang expects, not the underscore of
                // Locale.toString.
                _xmlLang = new StringBuffer().append(language).append('-').append(country).toString();
            } else {
                _xmlLang = language;
            }
        } else {
            _xmlLang = XML_LANG_DEFAULT;
        }
    }

    public static ResourceBundle getResourceBundle() {
        return _resources;
    }

    public static String getXmlLang() {
        return _xmlLang;
    }

    /**
     * Get the value of the specified property in the bundle
     *
     * @param    key: the property name
     * @return    String: the property value
     * return the default value if the value is null or on an exception
     */
    public static String getResourceProperty(String key, String theDefault) {
        // A missing key throws MissingResourceException and a non-string value throws
        // ClassCastException. Both, and an empty value, yield theDefault, which may itself be
        // null.
        try {
            String value = _resources.getString(key);
            if ((value == null) || (value.length() == 0)) {
                value = theDefault;
            }
            return value;
        } catch (Exception e) {
            return theDefault;
        }
    }

    /**
     * Get the value of the specified property in the bundle
     *
     * @param    key: the property name
     * @return    String: the property value
     * return null value if the value is null or on an exception
     */
    public static String getResourceProperty(String key) {
        // A missing key and an empty value both give null, so callers cannot tell them apart.
        try {
            String value = _resources.getString(key);

            //treat zero length strings as null
            if ((value != null) && (value.length() == 0)) {
                value = null;
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the Property value as an integer
     * @param key the property name
     * @param defaultValue the default value if the value is null or on an exception
     * @param minumumValue an attempt to set value lower than minimum value is reset to minimum value
     */
    public static int getResourcePropertyValue(String key, int defaultValue, int minumumValue) {
        // The floor also applies to the default. For example, default 0 with minimum 1 returns 1.
        int theValue = getResourcePropertyValue(key, defaultValue);
        if (theValue < minumumValue) {
            theValue = minumumValue;
        }
        return theValue;

    }

    /**
     * Get the Property value as an integer
     * @param key the property name
     * @param defaultValue the default value if the value is null or on an exception
     */

    public static int getResourcePropertyValue(String key, int defaultValue) {
        String stringValue = getResourceProperty(key);
        int theValue;
        if (stringValue != null) {
            try {
                // A non-numeric or out-of-range value such as "3000000000" returns the default
                // instead of throwing.
                theValue = Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                theValue = defaultValue;
            }
        } else {
            theValue = defaultValue;
        }
        return theValue;

    }

    /**
     * Get the Property value as an long
     * @param key the property name
     * @param defaultValue the default value if the value is null or on an exception
     */

    public static long getResourcePropertyLongValue(String key, long defaultValue) {
        String stringValue = getResourceProperty(key);
        long theValue;
        if (stringValue != null) {
            try {
                // Same fallback as the int form, but over the long range.
                theValue = Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                theValue = defaultValue;
            }
        } else {
            theValue = defaultValue;
        }
        return theValue;
    }

    /**
     * Get the Property value as an boolean
     *
     */
    public static boolean isResourceProperty(String key, boolean bDefault) {
        // Only the exact lowercase "true" counts. "TRUE" or "yes" gives false even when bDefault
        // is true; a missing or empty value gives bDefault.
        return (getResourceProperty(key, "" + bDefault).equals("true"));
    }

    public static String formatString(String key, Object arg0) {
        String formatString = getResourceProperty(key);
        if (formatString == null) {
            // Returns text instead of throwing, so the result is never null for a missing key.
            return "Unknown resource key: " + key;
        } else {
            Object[] args = new Object[1];
            args[0] = arg0;
            // Single quotes escape in MessageFormat, so "can't" must be written "can''t". A
            // malformed pattern throws IllegalArgumentException, which is not caught here.
            MessageFormat formatter = new MessageFormat(formatString);
            return formatter.format(args);
        }
    }

    /**
     * Same as the one-argument form, with {0} and {1}.
     */
    public static String formatString(String key, Object arg0, Object arg1) {
        String formatString = getResourceProperty(key);
        if (formatString == null) {
            return "Unknown resource key: " + key;
        } else {
            Object[] args = new Object[2];
            args[0] = arg0;
            args[1] = arg1;
            MessageFormat formatter = new MessageFormat(formatString);
            return formatter.format(args);
        }
    }

    /**
     * Same as the one-argument form, with {0} to {2}.
     */
    public static String formatString(String key, Object arg0, Object arg1, Object arg2) {
        String formatString = getResourceProperty(key);
        if (formatString == null) {
            return "Unknown resource key: " + key;
        } else {
            Object[] args = new Object[3];
            args[0] = arg0;
            args[1] = arg1;
            args[2] = arg2;
            MessageFormat formatter = new MessageFormat(formatString);
            return formatter.format(args);
        }
    }

    /**
     * Same as the one-argument form, with {0} to {3}.
     */
    public static String formatString(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        String formatString = getResourceProperty(key);
        if (formatString == null) {
            return "Unknown resource key: " + key;
        } else {
            Object[] args = new Object[4];
            args[0] = arg0;
            args[1] = arg1;
            args[2] = arg2;
            args[3] = arg3;
            MessageFormat formatter = new MessageFormat(formatString);
            return formatter.format(args);
        }
    }

}
