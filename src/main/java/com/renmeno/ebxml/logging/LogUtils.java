package com.renmeno.ebxml.logging;

import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.File;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.NullEnumeration;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/** Helper methods for Logging concerns.
 *
 */
public class LogUtils {
	
	/**
	 * Prefix for every server property read by setupFileLogging, e.g. prefix + "logfile".
	 */
	public final static String PROPERTY_BIS_KEY_BASE = 
			"com.sybase.jaguar.application.bis.";

	/* Default pattern for log messages */
	public final static String DEFAULT_LOG_PATTERN =
		 "%d [%p] [%b:%c{1}%x]: %m%n";
		
	/* Minimum level for log messages (debug messages not logged by default) */
	public final static Level DEFAULT_LEVEL = Level.INFO;
	
	/* Name of default log file */
	public final static String DEFAULT_FILE = "../logs/bis.log";
	
	/* Name of default remote host */
	public final static String DEFAULT_REMOTE_HOST = "localhost";
	
	/* Name of default remote host port number */
	public final static int DEFAULT_REMOTE_PORT = 8023;
	
	/* Wait time before retrying a connection to the remote host */
	public final static int DEFAULT_RECONNECT_WAIT = 10000;
	
	/* ROLLOVER class defaults */	
	public final static String DEFAULT_ROLLOVER_FORMAT = "yyyy-MM-dd'.txt'";	
		
	/* Name assigned to the LogAppender */
	public static final String FILE_LOGGING_APPENDER_NAME = "LogAppender";
									
	/* Name assigned to the Remote Logger Appender */
	public static final String REMOTE_LOGGING_APPENDER_NAME = "RemoteLogger";
	
	/**
	 * Empty or missing values for file, pattern and rollover keep the defaults below.
	 */
	public static void setupFileLogging() {
		String theFilename = DEFAULT_FILE;
		Level theLevel = null;
		String thePattern = DEFAULT_LOG_PATTERN;
		String rolloverFormat = DEFAULT_ROLLOVER_FORMAT;
		
		// Setup the logfile location from the server property file attribute.
		// Note: When the value is not specified in the property file, or
		// it is empty, use the default value.
		String logfile = PropertyUtils.getServerProperty(
			PROPERTY_BIS_KEY_BASE+"logfile");

		if (logfile != null && logfile.length() > 0) {
			theFilename = logfile;
		}

		// Setup the logging pattern from the server property file attribute.
		// Note: When the value is not specified in the property file, or
		// it is empty, use the default value.
		String logpattern = PropertyUtils.getServerProperty(
			PROPERTY_BIS_KEY_BASE+"logpattern");

		if (logpattern != null && logpattern.length() > 0) {
			thePattern = logpattern;
		}
		
		// Setup the logging level from the server property file attribute.
		// Note: When the value is not specified in the property file,
		// the default level is applied later.
		String loglevel = PropertyUtils.getServerProperty(
			PROPERTY_BIS_KEY_BASE+"loglevel");

		// Only null is checked: an empty or unknown value becomes DEBUG through BisLevel.toLevel,
		// not the INFO default.
		if (loglevel != null) {
		  theLevel = BisLevel.toLevel(loglevel);
		}
		
	    // Set the file rollover format
		String rollover = PropertyUtils.getServerProperty(
			PROPERTY_BIS_KEY_BASE+"rollover");
			
		if (rollover != null && rollover.length() > 0) {
			rolloverFormat = rollover;
		}

		// theLevel is still null when the property is absent; the overload then applies INFO.
		setupFileLogging(theFilename, thePattern, theLevel, rolloverFormat);
	}
	
	/** Configures a logger with a log file using the Log4J API
	 *
	 * @param filename the path and filename to be logged
	 * @param logPattern message pattern to be used
	 * @param theLevel the ranking of events to be logged
	 * @param rolloverPattern the date pattern used to roll over the log file
	 */
	public static synchronized void setupFileLogging(String filename, 
																						String logPattern, 
																						Level theLevel, 
																					  String rolloverPattern){
		// See if we already have logging initialized.
		// If so, do processing only when we need to do something.
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		// Runs under the class lock shared with setupRemoteLogging. An appender named LogAppender
		// on the root makes this call a no-op, so a second call with another file or level changes
		// nothing, not even the root level.
		Enumeration appenders = root.getAllAppenders();
		// log4j returns NullEnumeration when no appender is attached.
		if (!(appenders instanceof NullEnumeration)) {
			// The Enumeration contains at least a single appender.
			while (appenders.hasMoreElements()) {
				String name = ((Appender)appenders.nextElement()).getName();
				if (name != null && name.equals(FILE_LOGGING_APPENDER_NAME)) {
					// We found out that we already setup a log file context.
					// Return to the caller immediately, to prevent a chain of
					// loggers initialized for each CPA, when asked for CPA
					// logging.
					return;
				}
			}
		}

		// Check that we have been supplied a non-null logging pattern.
		if (logPattern == null) {
			logPattern = DEFAULT_LOG_PATTERN;
		}
		
		// Create a layout that uses the application specific layout
		// that handles formatting differently.
		BisPatternLayout layout = new BisPatternLayout(logPattern);
		
		// Set the DEFAULT level. This may be overridden
		// on the Logger factory object that will be defined
		// on another method.
		if(theLevel == null) {
			theLevel = DEFAULT_LEVEL;
		}
		// Set even if the appender below then fails; loggers given their own level by
		// BisLoggerFactory are not bound by it.
		root.setLevel(theLevel);
		
		// Set the filename parameter to default value
		// if null value was specified.
		if(filename == null) {
			filename = DEFAULT_FILE;
		}

		try {
			// Create the log directory if it doesn't exist, since
			// the FileAppender will complain with an IOEx when it
			// doesn't find the log directory.
			File logFile = new File(filename);
			// A bare file name has no parent and lands in the working directory; the mkdirs result
			// is not checked, so a failure surfaces when the appender opens the file.
			String parent = logFile.getParent();
			if (parent != null) {
				File pf = new File(parent);
				pf.mkdirs();
			}
			
			// Create a new appender attached to the root Logger,
			// based on our custom layout.
			DailyRollingFileAppender appender = new DailyRollingFileAppender(layout, filename, rolloverPattern);
			// This name is what later calls look for to detect existing file logging; each rolled
			// file is named as the base name plus the date formatted with rolloverPattern.
			appender.setName(FILE_LOGGING_APPENDER_NAME);
			appender.setAppend(true);
			// Create our custom filter based upon the property setting.
			if(PropertyUtils.isServerProperty(PROPERTY_BIS_KEY_BASE+"filter.wsi",true)) {
				Filter theFilter = new Filter() {
					public int decide(LoggingEvent event) {
						if(event instanceof BisLoggingEvent){
							return Filter.NEUTRAL;
						}
						else {
							return Filter.DENY;
						}
					}
				};
				// Add the filter to the appender instance
				appender.addFilter(theFilter);
			}
			root.addAppender(appender);
		} catch(Exception ee){
			System.err.println("setupFileLogging: Failed to setup up Log4J. "
				+"Error="+ee.getMessage());
			ee.printStackTrace();
		}
	}
	
	/**
	 * Configures remote logging on the root Logger, sending to the
	 * default host 'localhost' and the port read from the server
	 * properties (default '8023').
	 */
	public static void setupRemoteLogging() {
		// Obtain the remote host port value from the property files
		int port = PropertyUtils.getServerPropertyValue(
				"default.remote.logging.port", 
				DEFAULT_REMOTE_PORT);
		// The port property has no bis prefix; when absent, 8023 is used.
		setupRemoteLogging(org.apache.log4j.Logger.getRootLogger(), DEFAULT_REMOTE_HOST, port);
	}
	
	/**
	 * Configures remote logging on the root Logger.
	 * @param hostname the hostname to log messages to default is 'localhost'
	 * @param port the port on the remote host
	 */
	public static void setupRemoteLogging(String hostname, int port) {
		setupRemoteLogging(org.apache.log4j.Logger.getRootLogger(), hostname, port);
	}
			
	/**
	 * Configures remote logging on the given Logger, unless a remote
	 * appender is already attached.
	 * @param logger the logger instance to attach this appender to
	 * @param hostname the hostname to log messages to default is 'localhost'
	 * @param port the port on the remote host
	 */
	public static synchronized void setupRemoteLogging(
		org.apache.log4j.Logger logger, String hostname, int port)
	{

		// See if we already have logging initialized.
		// If so, do processing only when we need to do something.
		Enumeration appenders = logger.getAllAppenders();
		// Checks only the given logger, so each logger passed in can get its own remote appender.
		if (!(appenders instanceof NullEnumeration)) {
			// The Enumeration contains at least a single appender.
			while (appenders.hasMoreElements()) {
				String name = ((Appender)appenders.nextElement()).getName();
				if (name != null && name.equals(REMOTE_LOGGING_APPENDER_NAME)) {
					// We found out that we already setup a remote logging
					// context. Return to the caller immediately.
					return;
				}
			}
		}

		// Set the hostname to 'localhost' if null
		if (hostname == null) {
			hostname = DEFAULT_REMOTE_HOST;
		}
		
    SocketAppender sp = new SocketAppender(hostname, port);
		sp.setName(REMOTE_LOGGING_APPENDER_NAME);    
    // Attempts to reconnect after a lost connection are spaced 10000 ms, i.e. 10 s, apart.
    sp.setReconnectionDelay(DEFAULT_RECONNECT_WAIT);
    logger.addAppender(sp);
	}
}
