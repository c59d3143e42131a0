package com.renmeno.ebxml.logging;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/** This capture the BIS LoggingEvent properties
 *  which should be of concern. In this case, we need the 
 *  associated Module and Version parameters.
 */
public class BisLoggingEvent extends LoggingEvent implements Serializable {
	
	/** (Overloaded constructor). Instantiate a LoggingEvent from the supplied
	 *  parameters, taking Module and Version from the logger.
	 */
	public BisLoggingEvent(String fqnOfLoggerClass,
		Logger theLogger, Level level, Object message, Throwable throwable) {
		  super(fqnOfLoggerClass, theLogger, level, message, throwable);
		// Module and version are copied when the event is made, so later changes to the logger do
		// not alter events already created; the pattern converters read these public fields
		// directly.
		_module = theLogger.getModule();
		_version = theLogger.getVersion();
	}

	public String _module;
	
	public String _version;
	
	/** Returns the logger's Module property
	 */
	public String getModule() {
  	return _module;
	}
	
	/** Returns the logger's Version property
	 */
	public String getVersion() {
    return _version;
	}
}
