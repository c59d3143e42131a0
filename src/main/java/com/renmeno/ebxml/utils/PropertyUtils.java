package com.renmeno.ebxml.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * Access to the server properties and helpers for message Properties.
 * A server property is read from the ServerProperties made by
 * initServerProperties (msh-config.xml); keys it does not hold, and every
 * key before it is made, are read from the JVM system properties.
 */
public class PropertyUtils
{
    private static ServerProperties _serverProps;

    /**
     * Loads the server properties through ServerFactory, once; later calls keep them.
     * @param context the ServletContext of the web application, or null
     */
    public static synchronized void initServerProperties(Object context) throws BISException
    {
        if (_serverProps == null)
            _serverProps = ServerFactory.newInstance().getServerProperties(context);
    }

    public static ServerProperties getServerProperties()
    {
        return _serverProps;
    }

    public static String getServerProperty(String key)
    {
        String value = null;
        if (_serverProps != null)
            value = _serverProps.getServerProperty(key);
        if (value == null)
            value = System.getProperty(key);
        return value;
    }

    public static String getServerProperty(String key, String theDefault)
    {
        String value = getServerProperty(key);
        return value == null ? theDefault : value;
    }

    public static boolean isServerProperty(String key, boolean bDefault)
    {
        String value = getServerProperty(key);
        return value == null ? bDefault : value.trim().equalsIgnoreCase("true");
    }

    public static int getServerPropertyValue(String key, int defaultValue)
    {
        return toInt(getServerProperty(key), defaultValue);
    }

    public static String getProperty(Properties props, String key)
    {
        return props == null ? null : props.getProperty(key);
    }

    public static String getProperty(Properties props, String key, String theDefault)
    {
        String value = getProperty(props, key);
        return value == null ? theDefault : value;
    }

    public static boolean isProperty(Properties props, String key, boolean bDefault)
    {
        String value = getProperty(props, key);
        return value == null ? bDefault : value.trim().equalsIgnoreCase("true");
    }

    public static int getPropertyValue(Properties props, String key, int defaultValue)
    {
        return toInt(getProperty(props, key), defaultValue);
    }

    /**
     * Writes the properties as one string (Base64 of Properties.store), the inverse of
     * getPropertiesFromEncodedString.
     */
    public static String savePropertiesToEncodedString(Properties props, String header) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        props.store(out, header);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static Properties getPropertiesFromEncodedString(String encoded) throws Exception
    {
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
        return props;
    }

    private static int toInt(String value, int defaultValue)
    {
        if (value == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ee)
        {
            return defaultValue;
        }
    }
}
