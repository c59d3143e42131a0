/*
 * Loads one localized message bundle when the class is initialized and serves string, number,
 * boolean and MessageFormat lookups from it through static methods. The bundle's locale comes from
 * the server properties "language.code" and "country.code", while the xml:lang tag is derived from
 * the locale the bundle actually resolved to. Every lookup goes through the two
 * getResourceProperty methods, so missing or empty entries become a default or null rather than an
 * exception.
 */
package com.renmeno.ebxml.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class UtilsResources
{
    /** Default language for locale if failed */
    public static final String XML_LANG_DEFAULT = "en-US";

    private static ResourceBundle _resources;

    private static String _xmlLang;

    /**
     * Runs once per class load; if getBundle throws here, class initialization fails and every
     * later use of the class fails with it.
     */
    static
    {
        String language = PropertyUtils.getServerProperty("language.code");
        String country = PropertyUtils.getServerProperty("country.code");

        // An empty country, unlike null, is accepted by the Locale constructor and gives a
        // language-only locale.
        if (country == null)
            country = "";

        if (language == null
                || language.length() ==0)
            _resources = ResourceBundle.getBundle("com.renmeno.ebxml.utils.BisUtilsBundle");
        else
        {
            Locale loc = new Locale(language, country);
            _resources = ResourceBundle.getBundle("com.renmeno.ebxml.utils.BisUtilsBundle", loc);
        }
        // Reads back the locale the bundle came from; if only the base bundle matched, its
        // language is empty and _xmlLang falls back to en-US.
        Locale loc = _resources.getLocale();
        language = loc.getLanguage();
        if (language == null
            || language.length() <= 0)
            _xmlLang = XML_LANG_DEFAULT;
        else
        {
            country = loc.getCountry();
            if (country == null
                    || country.length() <= 0)
            {
                _xmlLang =  language;
            }
            else
                _xmlLang = language + '-' + country;
        }
    }

    public static ResourceBundle getResourceBundle()
    {
        return _resources;
    }

    /**
     * Gets the xml:lang name for the current locale.
     **/
    public static String getXmlLang()
    {
        return _xmlLang;
    }

    /**
     * A missing key makes getString throw, and the catch returns theDefault, as the empty-value
     * check does; key absent with default "x" gives "x".
     */
    public static String getResourceProperty(String key, String theDefault)
    {
        try
        {
            String value = _resources.getString(key);
            if (value == null
                    || value.length() == 0)
                value = theDefault;

            return value;
        }
        catch (Exception ee)

        {
            return theDefault;
        }
    }

    /**
     * Yields null for both missing and empty entries, which the numeric and formatting helpers
     * treat as not set.
     */
    public static String getResourceProperty(String key)
    {
        try
        {
            String value = _resources.getString(key);
            if (value != null
                    && value.length() == 0)
                value = null;

            return value;
        }
        catch (Exception ee)
        {
            return null;
        }
    }

    /**
     * Clamps only from below: a stored "3" with minimum 5 gives 5, and a default under the minimum
     * is raised as well.
     */
    public static int getResourcePropertyValue(String key, int defaultValue, int minumumValue)
    {
        int theValue = getResourcePropertyValue(key, defaultValue);
        if (theValue < minumumValue)
            theValue = minumumValue;
        return theValue;
    }


    /**
     * Integer.parseInt rejects surrounding spaces and values beyond the int range, so those fall
     * back to defaultValue.
     */
    public static int getResourcePropertyValue(String key, int defaultValue)
    {

        String stringValue = getResourceProperty(key);
        if (stringValue != null)
        {


            try
            {
                return Integer.parseInt(stringValue);
            }
            catch (NumberFormatException ee)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public static long getResourcePropertyLongValue(String key, long defaultValue)
    {

        String stringValue = getResourceProperty(key);
        if (stringValue != null)
        {

            try
            {
                return Long.parseLong(stringValue);
            }
            catch (NumberFormatException ee)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * Compares case-sensitively with "true", so "TRUE" reads as false; an absent or empty key uses
     * bDefault through its string form.
     */
    public static boolean isResourceProperty(String key, boolean bDefault)
    {
        return getResourceProperty(key, "" + bDefault).equals("true");
    }

    /**
     * With no pattern a readable message is returned instead of an exception; otherwise "Saved
     * {0}" with "a.txt" gives "Saved a.txt".
     */
    public static String formatString(String key, Object arg0)
    {
        String formatString = getResourceProperty(key);
        if (formatString == null)
            return "Unknown resource key: " + key;

        Object  args[] = new Object[1];
        args[0] = arg0;
        MessageFormat   formatter =  new MessageFormat((String)formatString);
        return formatter.format(args);
    }

    /**
     * MessageFormat treats single quotes in the pattern as quoting and throws
     * IllegalArgumentException for a malformed pattern.
     */
    public static String formatString(String key, Object arg0, Object arg1)
    {
        String formatString = getResourceProperty(key);
        if (formatString == null)
            return "Unknown resource key: " + key;
        Object  args[] = new Object[2];
        args[0] = arg0;
        args[1] = arg1;
        MessageFormat   formatter =  new MessageFormat((String)formatString);
        return formatter.format(args);
    }

    public static String formatString(String key, Object arg0, Object arg1, Object arg2)
    {
        String formatString = getResourceProperty(key);
        if (formatString == null)
            return "Unknown resource key: " + key;
        Object  args[] = new Object[3];
        args[0] = arg0;
        args[1] = arg1;
        args[2] = arg2;
        MessageFormat   formatter =  new MessageFormat((String)formatString);
        return formatter.format(args);
    }

    public static String formatString(String key, Object arg0, Object arg1, Object arg2, Object arg3)
    {
        String formatString = getResourceProperty(key);
        if (formatString == null)
            return "Unknown resource key: " + key;
        Object  args[] = new Object[4];
        args[0] = arg0;
        args[1] = arg1;
        args[2] = arg2;
        args[3] = arg3;
        MessageFormat   formatter =  new MessageFormat((String)formatString);
        return formatter.format(args);
    }
}
