package com.renmeno.ebxml.utils;

import java.lang.reflect.Constructor;

/**
 * This class is the factory class for ServerProperties.
 *
 * @short This class is the factory class for ServerProperties.
 */
public class ServerFactory
{
    /** Server Configuration System Property Key */
    private static final String SERVER_CONFIG_PROPERTY = "com.renmeno.ebxml.serverPropertiesClass";

    /** Default Server Configuration class */
    private static final String DEFAULT_SERVER_PROPS = "com.renmeno.ebxml.utils.JServerPropertiesImpl";

    static Class serverPropertiesClass;

    static Class objectClass;

    protected ServerFactory()
    {
    }

    public static ServerFactory newInstance() throws BISException
    {
        return new ServerFactory();
    }

    /**
     * Creates the server properties implementation instance object
     * and passed the context object as an argument.
     *
     * @param        context  The context object passed to the implementation's constructor.
     * @return       The ServerProperties class
     * @see ServerProperties
     */
    public ServerProperties getServerProperties(Object context) throws BISException
    {
        // Load System Property...
        String theClassName = System.getProperty(SERVER_CONFIG_PROPERTY);
        if (theClassName == null)
            theClassName = DEFAULT_SERVER_PROPS;

        if (theClassName.endsWith(".class"))
            theClassName = theClassName.substring(0, theClassName.length()
                    - (".class").length());

        ClassLoader theClassLoader = (serverPropertiesClass==null?(serverPropertiesClass=ServerFactory.classForName("com.renmeno.ebxml.utils.ServerProperties")):serverPropertiesClass).getClassLoader();
        try
        {
            Class cls = null;
            if (theClassLoader == null)
                cls = Class.forName(theClassName);
            else
                cls = theClassLoader.loadClass(theClassName);
            if (cls == null)
                throw new BISException("Unable to load class for system property defined: " + theClassName);
            Constructor cstr = cls.getConstructor(new Class[] {objectClass==null?(objectClass=ServerFactory.classForName("java.lang.Object")):objectClass});
            return (ServerProperties) cstr.newInstance(new Object [] {context});
        }
        catch (BISException ee)
        {
            System.err.println("ServerFactory: getServerProperties()"
                               + " failed." + " Error=" + ee.getMessage());
            throw ee;
        }
        catch (Throwable ee)
        {
            System.err.println("ServerFactory: getServerProperties()"
                    + " failed." + " Error=" + ee.getMessage());
            ee.printStackTrace();
            throw new BISException("Unable to load class for system property defined: " + theClassName);
        }
    }

    static Class classForName(String className) {
        try {
	    return Class.forName(className);
        } catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
