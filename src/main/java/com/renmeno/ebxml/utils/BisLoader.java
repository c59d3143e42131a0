/*
 * Creates service implementations by key from a fixed table built in the static initializer.
 * getInstance validates its arguments, maps the key to an implementation class name and confirms
 * the interface class can be loaded. newInstance then loads the implementation through the class
 * loader captured at class initialization, checks that the class directly declares the named
 * interface, and calls its no-argument constructor. Loading failures surface as BISException,
 * while an unknown key yields null rather than an error.
 */
package com.renmeno.ebxml.utils;

import com.renmeno.ebxml.logging.Logger;

import java.util.HashMap;

/**
 * BisLoader.java
 * <p>
 */
public class BisLoader extends ClassLoader {

	private static Logger _log = Logger.getBisUtilsLogger(com.renmeno.ebxml.utils.BisLoader.class);
    private static final String BISCONFIG_PROPERTY = "com.renmeno.ebxml.configLocation";
    private static final String BISCONFIG_XMLDOC = "bisconfig.xml";
    private static final String BISCONFIG_XSDDOC = "bisconfig.dtd";

    /**
     * Static fields initialize in textual order, so _log must stay declared above this line:
     * findClassLoader logs through it during class initialization.
     */
    private static ClassLoader _classLoader = findClassLoader(com.renmeno.ebxml.utils.BisLoader.class);

    private static HashMap defaultImplMap;

    static {
        // Keys are case-sensitive strings. Adding a service means adding an entry here, because
        // getClassName reads no other source of mappings.
        defaultImplMap= new HashMap();
        defaultImplMap.put("TRP.ReceiverHandler", "com.renmeno.ebxml.extensions.jeus.ReceiverHandlerImpl");
        defaultImplMap.put("TRP.SenderHandler", "com.renmeno.ebxml.extensions.jeus.SenderHandlerImpl");
        defaultImplMap.put("CPA", "com.renmeno.ebxml.cpa.CpaImpl");
        defaultImplMap.put("CPA_MGMT", "com.renmeno.ebxml.cpa.CpaMgmtImpl");
        defaultImplMap.put("CPA_MGMT_SIMULATION", "com.renmeno.ebxml.cpa.CpaMgmtSimulationImpl");

        defaultImplMap.put("TRP.REQRESPLISTENER", "com.renmeno.ebxml.trp.messaging.ReqRespListenerImpl");
        defaultImplMap.put("TRP.ONEWAYLISTENER", "com.renmeno.ebxml.trp.messaging.OnewayListenerImpl");
        defaultImplMap.put("RM", "com.renmeno.ebxml.trp.rm.RmHandlerImpl");
        defaultImplMap.put("NR", "com.renmeno.ebxml.trp.msh.NrHandlerImpl");
        defaultImplMap.put("TRP.KEYSTORE", "com.renmeno.ebxml.trp.security.KeyStoreHandlerImpl");
        defaultImplMap.put("TRP.SSL", "com.renmeno.ebxml.trp.security.SSLHandlerImpl");
       }

    private static ClassLoader findClassLoader(Class theClass) {
        // A null loader stands for the bootstrap loader, hence the fallback.
        ClassLoader cl = theClass.getClassLoader();
        if (cl == null) {
            cl = com.renmeno.ebxml.utils.BisLoader.class.getClassLoader();
        }

		if( _log.isTrace() )
				_log.trace("utils.log.0001","Found classLoader: " + cl);

        if( _log.isTrace() )
				_log.trace("utils.log.0001","ClassLoader classpath: "
                            + System.getProperty("java.class.path"));

        return cl;
    }

	/**
	 * Instantiate the impl class and check that it implements the given interface.
	 *
	 * @param className	- The name of the impl class to instantiate.
	 * @return Object	- The instantiated object associated with the service.
	 * @throws BISException
	 */

    private static Object newInstance(String className, ClassLoader classLoader, String interfName)
        throws BISException {

		if (_log.isTrace()) {
			_log.trace("utils.log.0001","newInstance: className=" + className + "; interfaceName=" + interfName);
		}
        try {
            Class cls = null;
            // getInstance always passes _classLoader, so this branch runs only when that field is
            // null.
            if (classLoader == null) {
		        if (_log.isTrace()) {
				    _log.trace("utils.log.0001","newInstance: classLoader is null. Call forName method of the Class.");
                }
                cls = Class.forName(className);
            }
            else {
                cls  = classLoader.loadClass(className);
            }
			if (cls == null) {
		        if (_log.isTrace()) {
		    		 _log.trace("utils.log.0001","newInstance: '" + className+"' can not be loaded.");
                 }
				throw new BISException("'" + className+"' can not be loaded.");
			}

			// Rejects a class of the wrong type before any constructor runs, so a mismatched class
			// is never constructed.
			if(!validClass(cls, interfName)) {
        		_log.error("utils.log.0001", "Provider " + className + " does not implement " + interfName);
                throw new BISException("Provider "+className+" doesn't implement "+interfName);
            }
            // Needs an accessible no-argument constructor; any failure here lands in the Throwable
            // branch below.
            return cls.newInstance();

        } catch (ClassNotFoundException cnfe) {
		  	if (_log.isTrace()) {
		    	_log.trace("utils.log.0001", "Class Not Found " + className, cnfe);
			}
            throw new BISException("Provider '"+className+"' class not found.");
        } catch (BISException be) {
            throw be;
        } catch (Throwable e){
		  	if (_log.isTrace()) {
		    	_log.trace("utils.log.0001","Exception encountered for " + className, e);
          	}
			e.printStackTrace();
      		throw new BISException("Provider "+className+" could not be "
    				+ " instantiated: ");
        }
    }

    /**
     * Gets an instance of the impl class mapped to keyName, which must implement
	 * interfaceClassName. Returns null if no class is mapped to keyName.
	 *
	 * @param keyName       - The Key that is used to find the impl class name
	 * @param interfaceClassName - The interface that the implemented class should implement
	 * @return Object       - The instantiated object associated with the service.
	 * @throws BISException - Missing arguments, or the interface or impl class could not be loaded.
     */
    public static Object getInstance(String keyName, String interfaceClassName)
            throws BISException {

         Object classObj = null;

        // Null or empty arguments fail fast, before the table is consulted.
        if((keyName == null || keyName.length() == 0)
            || (interfaceClassName == null || interfaceClassName.length() == 0)) {
            throw new BISException("Key or interfaceClassName is not set.");
        }

        String theClassName=null;
	    try {
           // Unknown keys return null; for example, key "RM" yields
           // com.renmeno.ebxml.trp.rm.RmHandlerImpl, while "rm" yields null.
           theClassName = getClassName(keyName);
           if(theClassName == null)
              return null;
	    } catch(BISException be) {
           throw be;
        }
        if (_log.isTrace()) {
           _log.trace("utils.bisloader.getInstance.0002", keyName, theClassName);
        }

        ClassLoader theClassLoader=null;
        try {
           // Only proves that the interface class can be loaded through this class's own loader;
           // the Class object is discarded, and validClass later compares by name.
           Class.forName(interfaceClassName);
           theClassLoader = _classLoader;
        } catch (ClassNotFoundException cnfe) {
		   if (_log.isTrace()) {
			   _log.trace("utils.log.0001","Interface class '"+interfaceClassName+"' is not found.");
           }
           throw new BISException("Interface Class '"+interfaceClassName+"' is not found.");
        }

        try {
            classObj = newInstance(theClassName, theClassLoader, interfaceClassName);
        } catch (BISException be) {
            throw be;
        }
        return classObj;
    }

    private static String getClassName(String keyName) throws BISException {
        String className;
        className = (String) defaultImplMap.get(keyName);
        return className;
    }

    private static boolean validClass(Class cls, String interfName) {
		Class [] theInterfaces = null;
		String interfaceName;
		boolean interfEqual = false;

		theInterfaces = cls.getInterfaces();

	    for (int i = 0; i < theInterfaces.length; i++) {
		    interfaceName = theInterfaces[i].getName();

		    // Compares fully qualified names against the interfaces the class declares itself, so
		    // an interface inherited from a superclass or through another interface does not
		    // count. The loop keeps scanning after a match.
		    if (interfName.equals(interfaceName)) {
		        interfEqual = true;
		    }

		}
		return interfEqual;
    }

}
