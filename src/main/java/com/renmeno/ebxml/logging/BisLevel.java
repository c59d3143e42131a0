package com.renmeno.ebxml.logging;

import java.io.Serializable;

import org.apache.log4j.Level;

/** This class extends org.apache.log4j.Level by
 *  adding a level to the set already defined by Log4J.
 *  In this scenario, we add the TRACE logging level.
 */
public class BisLevel extends Level implements Serializable {
	
	/** This handles the custom Level
	 */
	public static final int TRACE_INT = 5000;

	/**
	 * 5000 is below the log4j DEBUG value of 10000, so TRACE events pass only when the threshold
	 * is TRACE or ALL.
	 */
	public static final Level TRACE = new BisLevel(TRACE_INT, "TRACE", 7);

	protected BisLevel(int level, String levelStr, int syslogEquivalent) {
	  super(level, levelStr, syslogEquivalent);
	}

	/** Returns all the possible levels supported by this Logger,
	 *  where the default Level were amended by the inclusion of the BisLevel.
	 */
	public static Level[] getAllPossibleLevels() {
		// A new array on each call, from most to least severe.
		return new Level[] {
			Level.FATAL, 
			Level.ERROR, 
			Level.WARN, 
			Level.INFO, 
			Level.DEBUG,
			TRACE
		};
	}

	/** Convert the String argument to a Level. If the conversion fails,
	 *  then this method returns Level.DEBUG
	 */
	public static Level toLevel(String sArg) {
	  return toLevel(sArg, Level.DEBUG);
	}

	/**
	 *  Convert an integer argument to a Level. If the conversion fails, then 
	 *  this method returns Level.DEBUG
	 */
	public static Level toLevel(int val) {
	  return toLevel(val, Level.DEBUG);
	}

	/** Convert an integer argument to a Level. If the conversion
	 *  fails, then this method returns the specified default Level.
	 */
	public static Level toLevel(int val, Level defaultLevel) {
	  // Checked first because the log4j lookup does not know 5000 and would return the default.
	  if (val == TRACE_INT) {
			return TRACE;
		} else {
			return Level.toLevel(val, defaultLevel);
		}
	}

	/** Convert the String argument to a Level. If the
	 *  string is TRACE, this method returns the TRACE Level. Otherwise
	 *  if the conversion fails, then this method returns the specified 
	 *  default Level.
	 */
	public static Level toLevel(String sArg, Level defaultLevel) {
		// null yields the default without any lookup.
		if(sArg == null) {
			return defaultLevel;
		}
		// Case-insensitive, so "trace" and "Trace" also map to TRACE.
		if(sArg.toUpperCase().equals("TRACE")) {
			return TRACE;
		} else {
			return Level.toLevel(sArg, defaultLevel);
		}
	}
	
	
}
