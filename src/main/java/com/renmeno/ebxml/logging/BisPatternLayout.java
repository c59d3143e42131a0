/*
 * Log layout whose parser is BisPatternParser, so patterns may use its module and version
 * conversion characters.
 */
package com.renmeno.ebxml.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

/** This handles the configuration and look of
 *  the log messages.
 */
public class BisPatternLayout extends PatternLayout {

	public static final String DEFAULT_LOG_PATTERN =
		 "%d [%p] [%b:%c{1}%x]: %m%n";
	
	public BisPatternLayout() {
		this(DEFAULT_LOG_PATTERN);
	}

	public BisPatternLayout(String pattern) {
		super(pattern);
	}
	
	public PatternParser createPatternParser(String pattern) {
		PatternParser result;
		// A null pattern falls back to DEFAULT_LOG_PATTERN instead of reaching the parser.
		if(pattern == null) {
			result = new BisPatternParser(DEFAULT_LOG_PATTERN);
		}
		else {
			result = new BisPatternParser(pattern);
		}
		return result;
	}
}
