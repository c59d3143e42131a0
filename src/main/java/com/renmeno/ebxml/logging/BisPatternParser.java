package com.renmeno.ebxml.logging;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/** This class implements the formatting of the logging
 *  messages issued within Bis, adding the module and
 *  version conversion characters to the Log4J syntax.
 */
public class BisPatternParser extends PatternParser {
	
	/**
	 * Conversion characters added to the log4j set; a character handled here hides any log4j
	 * meaning it has, all others go to the base parser.
	 */
	protected static final char MODULE_CHAR = 'b';
	
	protected static final char VERSION_CHAR = 'v';

	public BisPatternParser(String pattern) {
		super(pattern);
	}
	
	
	/**
	* 		b	Used to output the module of the
	* 				logging event. e.g. EBC/SVC
	* 		v	Used to output the version of the
	* 				logging event. e.g. v1.0
	*/
  public void finalizeConverter(char formatChar) {
	  // formattingInfo carries the width and alignment parsed before the character, e.g. %-6b pads
	  // the module to six places.
	  PatternConverter pc = null;
		switch(formatChar) {
			case MODULE_CHAR:
				pc = new ModulePatternConverter(formattingInfo);
				// Clears the collected text after the converter is added, as the base parser does
				// for its own characters.
				currentLiteral.setLength(0);
				addConverter(pc);
				break; 
			case VERSION_CHAR: 
				pc = new VersionPatternConverter(formattingInfo);
				currentLiteral.setLength(0);
				addConverter(pc);
				break;
		    default:
		    	super.finalizeConverter(formatChar);
	  	}
	}
  
  //~ Inner Classes ////////////////////////////////////////////////////////

	private static abstract class BisPatternConverter extends PatternConverter {
	  //~ Constructors ///////////////////////////////////////////////////////

	  BisPatternConverter(FormattingInfo formattingInfo) {
		super(formattingInfo);
	  }

	  //~ Methods ////////////////////////////////////////////////////////////

	  public String convert(LoggingEvent event) {
		// Events not created as BisLoggingEvent, such as those from plain log4j loggers, give null
		// here.
		String result = null;
		BisLoggingEvent appEvent = null;
		if(event instanceof BisLoggingEvent) {
			appEvent = (BisLoggingEvent)event;
			result = convert(appEvent);
		}
		return result;
	  }

	  public abstract String convert(BisLoggingEvent event);
	}


	private static class ModulePatternConverter extends BisPatternConverter {
	  //~ Constructors ///////////////////////////////////////////////////////

	  ModulePatternConverter(FormattingInfo formatInfo) {
		super(formatInfo);
	  }

	  //~ Methods ////////////////////////////////////////////////////////////

	  public String convert(BisLoggingEvent event) {
		// null when the factory had no module set.
		return event._module;
	  }
	}

	private static class VersionPatternConverter extends BisPatternConverter {
	  //~ Constructors ///////////////////////////////////////////////////////

	  VersionPatternConverter(FormattingInfo formatInfo) {
		super(formatInfo);
	  }

	  //~ Methods ////////////////////////////////////////////////////////////

	  public String convert(BisLoggingEvent event) {
		return event._version;
	  }
	}

}
