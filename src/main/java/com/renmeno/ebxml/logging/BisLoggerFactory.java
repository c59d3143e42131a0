package com.renmeno.ebxml.logging;

import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggerFactory;

/** This class is used to enable a Module/Version specified 
 *  Logger to be created and used by the Bis Application classes.
 *  Each Module/Logger can have its own Level regardless of the
 *  root logger level.
 */
public class BisLoggerFactory implements LoggerFactory {
	
	/* Name of module (can be UND or TRP or so on) */
	protected String _module;
	
	/* Version number (e.g. 1.0) */
	protected String _version;
	
	/* A message resource bundle associated with the Logger */
	protected ResourceBundle _messageBundle;	
	
	/* Orginal logging level supplied by the client */
	protected Level _level;
	
	/**
	 * Any argument may be null; a null bundle or level is simply not applied to new loggers.
	 */
	public BisLoggerFactory(String moduleName, 
												String versionName,
												ResourceBundle bundle,
												Level theLevel)
	{
		_module = moduleName;
		_version = versionName;
		_messageBundle = bundle;		
		_level = theLevel;
	}

	public String getModule() {
		return _module;
	}

	public String getVersion() {
		return _version;
	}
	
	public ResourceBundle getMessageBundle() {
		return _messageBundle;
	}

	public Level getLevel() {
		return _level;
	}
	
	/** Special purpose method called by Log4J to provide custom
	 *  Logger implementations implementing this interface, a
	 *  hook to create instances of their logger.
	 */
	public org.apache.log4j.Logger makeNewLoggerInstance(String name) {
		//create a new instance for the module and version
		Logger result = new Logger(name, _module, _version);
		//set the message bundle for this logger
		if(_messageBundle != null) {
			// Fields are read only here, when log4j creates a logger for a name not seen before;
			// loggers already created keep the module, version, bundle and level they got.
			result.setResourceBundle(_messageBundle);
		}
		if(_level != null) {
			// Without an explicit level the logger inherits its effective level from its parents,
			// such as the root level set in LogUtils.
			result.setLevel(_level);
		}
		return result;
	}
	
	/** Sets the module
	 */
	public void setModule(String module) {
		_module = module;
	}
	
	public void setMessageBundle(ResourceBundle bundle) {
		_messageBundle = bundle;
	}

	public void setLevel(Level theLevel) {
	  _level = theLevel;
	}
	public void setVersion(String version) {
	  _version = version;
	}
	
	
}
