package com.renmeno.ebxml.trp.utils;

import com.renmeno.ebxml.utils.PropertyUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Language specific resources.
 */
public class TRPResources {

  // The xml:lang value used when the resource locale has no language.
  public static final String XML_LANG_DEFAULT = "en-US";

  /**
   * The Resource bundle that contains language specific properties.
   */
  private static ResourceBundle _resources;

  /**
   * The xml:lang string of the resource locale.
   */
  private static String _xmlLang;

  /**
   * Initializes static variables for this class.
   */
  static {
    // Get arguments from server properties file if set.
    String language = PropertyUtils.getServerProperty("language.code");
    String country = PropertyUtils.getServerProperty("country.code");
    // A missing country becomes empty so that the Locale constructor never gets null.
    if (country == null) {
      country = "";
    }

    // If language specified, load the specfic language resource bundle.
    if (language == null || language.length() == 0) {
      // With no language, the default locale lookup is used. A missing bundle makes getBundle
      // throw MissingResourceException, which fails class initialization.
      _resources = ResourceBundle.getBundle("com.renmeno.ebxml.trp.TrpBundle");
    }
    else {
      _resources = ResourceBundle.getBundle("com.renmeno.ebxml.trp.TrpBundle",
          new Locale(language, country));
    }

    // Set the xml:lang string to be language-country.
    Locale loc = _resources.getLocale();
    // The tag comes from the bundle actually loaded, not the one requested. Asking for ko/KR but
    // finding only the base bundle gives an empty language and so "en-US". A ko_KR bundle gives
    // "ko-KR".
    language = loc.getLanguage();
    if (language != null && language.length() > 0) {
      country = loc.getCountry();
      if (country != null && country.length() > 0) {
        _xmlLang = language + '-' + country;
      }
      else _xmlLang = language;
    }
    else _xmlLang = XML_LANG_DEFAULT;
  }

  /**
   * Gets the Trp Resource Bundle.
   *
   * @return The resource bundle.
   */
  public static ResourceBundle getResourceBundle() {
    return _resources;
  }

  /**
   * Gets the locale for this language specific resources.
   *
   * @return The xml:lang string.
   */
  public static String getXmlLang() {
    return _xmlLang;
  }

  /**
   * Gets a resource property value. If null is returned by the resource
   * property then the default value is used instead.
   *
   * @param key
   *          The property key.
   * @param theDefault
   *          The default value to use if we do not get a value.
   * @return The property value.
   */
  public static String getResourceProperty(String key, String theDefault) {
    // Get the property value from the resources.
    // Return the default if no value obtained in the resources.
    try {
      // Missing keys, non-string values or any other failure yield the default. An empty string
      // also counts as absent.
      String value = _resources.getString(key);
      if (value == null || value.length() == 0) {
        value = theDefault;
      }
      return value;
    } catch (Exception ee) {
      return theDefault;
    }
  }

  /**
   * Gets a resource property value. If property does not exist null is
   * returned.
   *
   * @param key
   *          The property key.
   * @return The property value.
   */
  public static String getResourceProperty(String key) {
    // Not like getServerProperty or PropertyUtils, we don't store the properties
    // because resource bundle is already stored in some place.
    try {
      String value = _resources.getString(key);
      // Empty values are reported as null, the same as missing keys.
      if (value != null && value.length() == 0) {
        value = null;
      }
      return value;
    } catch (Exception ee) {
      return null;
    }
  }

  /**
   * Gets the int value for a key in the resource properties with a specified
   * minimum value.
   *
   * @param key
   *          The property key.
   * @param defaultValue
   *          The value that is returned if the key can not be converted to an
   *          int or if the value is null.
   * @param minumumValue
   *          The minimum value, if the value is less than the minimum the
   *          minimum is returned.
   */
  public static int getResourcePropertyValue(String key, int defaultValue,
      int minumumValue) {
    // Get the property value from the resources.
    int theValue = getResourcePropertyValue(key, defaultValue);

    // If value is less than minimum, Return the minimum.
    if (theValue < minumumValue) {
      // The default is clamped too: with the key missing, default 0 and minimum 1, the result is
      // 1.
      theValue = minumumValue;
    }
    return theValue;
  }

  /**
   * Gets the int value for a key in the resource bundle.
   *
   * @param key
   *          The key to get the value.
   * @param defaultValue
   *          The value that is returned if the key can not be converted to an
   *          int or if the value is null.
   */
  public static int getResourcePropertyValue(String key, int defaultValue) {
    // Get the property value from the resources.
    String stringValue = getResourceProperty(key);

    // If string representation exists, convert it to an integer.
    if (stringValue != null) {
      try {
        // The value is not trimmed, so " 5" fails to parse and gives the default.
        return Integer.parseInt(stringValue);
      } catch (NumberFormatException ee) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**
   * Gets the long value for a property key in the resource properties.
   *
   * @param key
   *          The property key.
   * @param defaultValue
   *          The value that is returned if the property value can not be
   *          converted to an long or if the value is null.
   */
  public static long getResourcePropertyLongValue(String key, long defaultValue) {
    // Get the property value from the resources.
    String stringValue = getResourceProperty(key);

    // If value exists, convert it to a long.
    if (stringValue != null) {
      try {
        // Like the int variant, a value with spaces or out of range returns the default.
        return Long.parseLong(stringValue);
      } catch (NumberFormatException ee) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**
   * Gets the boolean value for a key in the resource properties.
   */
  public static boolean isResourceProperty(String key, boolean bDefault) {
    // Get the property value.
    return getResourceProperty(key, bDefault + "").equals("true");
  }

  public static String formatString(String key, Object arg0) {

    String formatString = getResourceProperty(key);

    // A missing key returns a marker string instead of throwing, so callers always get text.
    if (formatString == null)
      return "Unknown resource key: " + key;

    Object[] args = new Object[1];
    args[0] = arg0;

    // MessageFormat treats single quotes in the resource as quoting and throws
    // IllegalArgumentException on a malformed pattern.
    MessageFormat formatter = new MessageFormat(formatString);
    return (formatter.format(args));
  }

  public static String formatString(String key, Object arg0, Object arg1) {

    String formatString = getResourceProperty(key);

    if (formatString == null)
      return "Unknown resource key: " + key;

    Object[] args = new Object[2];
    args[0] = arg0;
    args[1] = arg1;

    MessageFormat formatter = new MessageFormat(formatString);
    return (formatter.format(args));
  }

  public static String formatString(String key, Object arg0, Object arg1,
      Object arg2) {

    String formatString = getResourceProperty(key);

    if (formatString == null)
      return "Unknown resource key: " + key;

    Object[] args = new Object[3];
    args[0] = arg0;
    args[1] = arg1;
    args[2] = arg2;

    MessageFormat formatter = new MessageFormat(formatString);
    return (formatter.format(args));
  }

  public static String formatString(String key, Object arg0, Object arg1,
      Object arg2, Object arg3) {

    String formatString = getResourceProperty(key);

    if (formatString == null)
      return "Unknown resource key: " + key;

    Object[] args = new Object[4];
    args[0] = arg0;
    args[1] = arg1;
    args[2] = arg2;
    args[3] = arg3;

    MessageFormat formatter = new MessageFormat(formatString);
    return (formatter.format(args));
  }
}
