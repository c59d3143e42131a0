/*
 * Extends the log4j Logger so that each module gets loggers tied to its own resource bundle,
 * module name and version, and so that messages are given as bundle keys instead of text. The
 * static getters first call LogUtils.setupFileLogging, then ask LogManager for the logger named
 * after the class, passing a BisLoggerFactory. LogManager uses that factory only when no logger of
 * that name exists yet, so the first module to ask for a class name decides its module and bundle.
 * Each level method builds an argument array for l7dlog, whose output reaches forcedLog and is
 * wrapped as a BisLoggingEvent. The NDC methods forward to log4j's per-thread diagnostic context.
 */
package com.renmeno.ebxml.logging;

import com.renmeno.ebxml.cpa.CpaResources;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.utils.UtilsResources;

import java.util.ResourceBundle;
import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.NDC;
import org.apache.log4j.Priority;

/** Logger of the Bis modules. Each call names a key of the module's
 *  resource bundle; the bundle text is formatted with the arguments
 *  (java.text.MessageFormat, through l7dlog; an unknown key is logged
 *  as it is) and logged as a BisLoggingEvent that carries the module
 *  and version.
 */
public class Logger extends org.apache.log4j.Logger {

	/**
	 * Used as the caller class of every event in place of the fqcn log4j passes in. As a result,
	 * location info points at the code that called trace, debug and the like, not at this class or
	 * log4j.
	 */
	private static final String FQCN = Logger.class.getName();

	/* Version logged with every module */
	public static final String VERSION = "1.0";

	/**
	 * Set once by the constructor from the factory's arguments, for example "TRP" for loggers from
	 * getTrpLogger. It is read back only through getModule here.
	 */
	protected String _module;

	protected String _version;

	/**
	 * Takes the hierarchy name, which here is always the class name passed to getBisLogger, plus
	 * the module and version given to the factory.
	 */
	protected Logger(String name, String module, String version) {
		super(name);
		_module = module;
		_version = version;
	}

	public String getModule() {
		return _module;
	}

	public String getVersion() {
		return _version;
	}

	/** Logger of the TRP module (trp.* keys) */
	public static Logger getTrpLogger(Class theClass) {
		// A key is looked up only in this module's bundle. A utils.* key logged through a TRP
		// logger is not found there and is logged as the bare key.
		return getBisLogger(theClass, "TRP", TRPResources.getResourceBundle());
	}

	/** Logger of the CPA module (cpa.* keys) */
	public static Logger getCpaLogger(Class theClass) {
		return getBisLogger(theClass, "CPA", CpaResources.getResourceBundle());
	}

	/** Logger of the utilities (utils.* keys) */
	public static Logger getBisUtilsLogger(Class theClass) {
		return getBisLogger(theClass, "UTILS", UtilsResources.getResourceBundle());
	}

	/* The log file is set up (once) when a module's logger is asked for. */
	private static Logger getBisLogger(Class theClass, String module, ResourceBundle bundle) {
		// Runs on every lookup, before the hierarchy is asked, so whatever it sets up is in place
		// before the returned logger logs anything.
		LogUtils.setupFileLogging();
		// A new factory is built per call but is used only for a name with no logger yet; a later
		// call for the same class from another module gets the first logger back. The cast holds
		// only when that first logger was made by a BisLoggerFactory.
		return (Logger) LogManager.getLogger(theClass.getName(),
				new BisLoggerFactory(module, VERSION, bundle, null));
	}

	/** Every event of this logger is a BisLoggingEvent */
	protected void forcedLog(String fqcn, Priority level, Object message, Throwable t) {
		// The Priority is cast to Level, so every level handed to l7dlog, BisLevel.TRACE included,
		// must be a Level.
		callAppenders(new BisLoggingEvent(FQCN, this, (Level) level, message, t));
	}

	/**
	 * Lets callers skip costly arguments. Every level method below builds its Object[] before
	 * l7dlog checks the level, so the array is built even when the event is dropped.
	 */
	public boolean isTrace() {
		return isEnabledFor(BisLevel.TRACE);
	}

	public boolean isDebug() {
		return isDebugEnabled();
	}

	public boolean isInfo() {
		return isInfoEnabled();
	}

	/**
	 * Each overload packs its arguments into the array MessageFormat fills as {0} to {3}. With a
	 * pattern "Sent {0} to {1}" and arguments "m1", "B", the text becomes "Sent m1 to B". A value
	 * whose static type is Throwable picks the Throwable overload and becomes the event's
	 * throwable, not {0}.
	 */
	public void trace(String key) { l7dlog(BisLevel.TRACE, key, new Object[0], null); }
	public void trace(String key, Object a0) { l7dlog(BisLevel.TRACE, key, new Object[] {a0}, null); }
	public void trace(String key, Object a0, Object a1) { l7dlog(BisLevel.TRACE, key, new Object[] {a0, a1}, null); }
	public void trace(String key, Object a0, Object a1, Object a2) { l7dlog(BisLevel.TRACE, key, new Object[] {a0, a1, a2}, null); }
	public void trace(String key, Object a0, Object a1, Object a2, Object a3) { l7dlog(BisLevel.TRACE, key, new Object[] {a0, a1, a2, a3}, null); }
	public void trace(String key, Throwable t) { l7dlog(BisLevel.TRACE, key, new Object[0], t); }
	public void trace(String key, Object a0, Throwable t) { l7dlog(BisLevel.TRACE, key, new Object[] {a0}, t); }
	public void trace(String key, Object a0, Object a1, Throwable t) { l7dlog(BisLevel.TRACE, key, new Object[] {a0, a1}, t); }
	public void trace(String key, Object a0, Object a1, Object a2, Throwable t) { l7dlog(BisLevel.TRACE, key, new Object[] {a0, a1, a2}, t); }
	/**
	 * Passes the caller's array unchanged, for more than four arguments. A Throwable inside it is
	 * only a format argument and is not attached to the event.
	 */
	public void trace(String key, Object[] args) { l7dlog(BisLevel.TRACE, key, args, null); }

	/**
	 * Same shape as the trace overloads at log4j's DEBUG level. l7dlog drops the event when DEBUG
	 * is below the logger's effective level.
	 */
	public void debug(String key) { l7dlog(Level.DEBUG, key, new Object[0], null); }
	public void debug(String key, Object a0) { l7dlog(Level.DEBUG, key, new Object[] {a0}, null); }
	public void debug(String key, Object a0, Object a1) { l7dlog(Level.DEBUG, key, new Object[] {a0, a1}, null); }
	public void debug(String key, Object a0, Object a1, Object a2) { l7dlog(Level.DEBUG, key, new Object[] {a0, a1, a2}, null); }
	public void debug(String key, Object a0, Object a1, Object a2, Object a3) { l7dlog(Level.DEBUG, key, new Object[] {a0, a1, a2, a3}, null); }
	public void debug(String key, Throwable t) { l7dlog(Level.DEBUG, key, new Object[0], t); }
	public void debug(String key, Object a0, Throwable t) { l7dlog(Level.DEBUG, key, new Object[] {a0}, t); }
	public void debug(String key, Object a0, Object a1, Throwable t) { l7dlog(Level.DEBUG, key, new Object[] {a0, a1}, t); }
	public void debug(String key, Object a0, Object a1, Object a2, Throwable t) { l7dlog(Level.DEBUG, key, new Object[] {a0, a1, a2}, t); }
	public void debug(String key, Object[] args) { l7dlog(Level.DEBUG, key, args, null); }

	public void info(String key) { l7dlog(Level.INFO, key, new Object[0], null); }
	public void info(String key, Object a0) { l7dlog(Level.INFO, key, new Object[] {a0}, null); }
	public void info(String key, Object a0, Object a1) { l7dlog(Level.INFO, key, new Object[] {a0, a1}, null); }
	public void info(String key, Object a0, Object a1, Object a2) { l7dlog(Level.INFO, key, new Object[] {a0, a1, a2}, null); }
	public void info(String key, Object a0, Object a1, Object a2, Object a3) { l7dlog(Level.INFO, key, new Object[] {a0, a1, a2, a3}, null); }
	public void info(String key, Throwable t) { l7dlog(Level.INFO, key, new Object[0], t); }
	public void info(String key, Object a0, Throwable t) { l7dlog(Level.INFO, key, new Object[] {a0}, t); }
	public void info(String key, Object a0, Object a1, Throwable t) { l7dlog(Level.INFO, key, new Object[] {a0, a1}, t); }
	public void info(String key, Object a0, Object a1, Object a2, Throwable t) { l7dlog(Level.INFO, key, new Object[] {a0, a1, a2}, t); }
	public void info(String key, Object[] args) { l7dlog(Level.INFO, key, args, null); }

	public void warn(String key) { l7dlog(Level.WARN, key, new Object[0], null); }
	public void warn(String key, Object a0) { l7dlog(Level.WARN, key, new Object[] {a0}, null); }
	public void warn(String key, Object a0, Object a1) { l7dlog(Level.WARN, key, new Object[] {a0, a1}, null); }
	public void warn(String key, Object a0, Object a1, Object a2) { l7dlog(Level.WARN, key, new Object[] {a0, a1, a2}, null); }
	public void warn(String key, Object a0, Object a1, Object a2, Object a3) { l7dlog(Level.WARN, key, new Object[] {a0, a1, a2, a3}, null); }
	public void warn(String key, Throwable t) { l7dlog(Level.WARN, key, new Object[0], t); }
	public void warn(String key, Object a0, Throwable t) { l7dlog(Level.WARN, key, new Object[] {a0}, t); }
	public void warn(String key, Object a0, Object a1, Throwable t) { l7dlog(Level.WARN, key, new Object[] {a0, a1}, t); }
	public void warn(String key, Object a0, Object a1, Object a2, Throwable t) { l7dlog(Level.WARN, key, new Object[] {a0, a1, a2}, t); }
	public void warn(String key, Object[] args) { l7dlog(Level.WARN, key, args, null); }

	/**
	 * ERROR and FATAL follow the same pattern. Their keys are still looked up in the module
	 * bundle, so a missing key shows up as the raw key text.
	 */
	public void error(String key) { l7dlog(Level.ERROR, key, new Object[0], null); }
	public void error(String key, Object a0) { l7dlog(Level.ERROR, key, new Object[] {a0}, null); }
	public void error(String key, Object a0, Object a1) { l7dlog(Level.ERROR, key, new Object[] {a0, a1}, null); }
	public void error(String key, Object a0, Object a1, Object a2) { l7dlog(Level.ERROR, key, new Object[] {a0, a1, a2}, null); }
	public void error(String key, Object a0, Object a1, Object a2, Object a3) { l7dlog(Level.ERROR, key, new Object[] {a0, a1, a2, a3}, null); }
	public void error(String key, Throwable t) { l7dlog(Level.ERROR, key, new Object[0], t); }
	public void error(String key, Object a0, Throwable t) { l7dlog(Level.ERROR, key, new Object[] {a0}, t); }
	public void error(String key, Object a0, Object a1, Throwable t) { l7dlog(Level.ERROR, key, new Object[] {a0, a1}, t); }
	public void error(String key, Object a0, Object a1, Object a2, Throwable t) { l7dlog(Level.ERROR, key, new Object[] {a0, a1, a2}, t); }
	public void error(String key, Object[] args) { l7dlog(Level.ERROR, key, args, null); }

	public void fatal(String key) { l7dlog(Level.FATAL, key, new Object[0], null); }
	public void fatal(String key, Object a0) { l7dlog(Level.FATAL, key, new Object[] {a0}, null); }
	public void fatal(String key, Object a0, Object a1) { l7dlog(Level.FATAL, key, new Object[] {a0, a1}, null); }
	public void fatal(String key, Object a0, Object a1, Object a2) { l7dlog(Level.FATAL, key, new Object[] {a0, a1, a2}, null); }
	public void fatal(String key, Object a0, Object a1, Object a2, Object a3) { l7dlog(Level.FATAL, key, new Object[] {a0, a1, a2, a3}, null); }
	public void fatal(String key, Throwable t) { l7dlog(Level.FATAL, key, new Object[0], t); }
	public void fatal(String key, Object a0, Throwable t) { l7dlog(Level.FATAL, key, new Object[] {a0}, t); }
	public void fatal(String key, Object a0, Object a1, Throwable t) { l7dlog(Level.FATAL, key, new Object[] {a0, a1}, t); }
	public void fatal(String key, Object a0, Object a1, Object a2, Throwable t) { l7dlog(Level.FATAL, key, new Object[] {a0, a1, a2}, t); }
	public void fatal(String key, Object[] args) { l7dlog(Level.FATAL, key, args, null); }

	/** Nested diagnostic context of the current thread */
	public void push(String message) {
		// Pushes onto the calling thread's own stack, which a PatternLayout can print with %x.
		// Each push needs a matching pop on the same thread, for example in a finally block, or
		// the text stays on that thread's later events.
		NDC.push(message);
	}

	public String pop() {
		// Removes and returns the top entry. log4j returns an empty string when the stack is
		// empty.
		return NDC.pop();
	}

	public String getNDC() {
		// Returns the current thread's full context text without removing anything.
		return NDC.get();
	}

	/**
	 * Together with inheritNDC, this carries a context across threads: clone it in the parent
	 * thread, then inherit it in the child thread before the child logs.
	 */
	public Stack cloneNDC() {
		return NDC.cloneStack();
	}

	public void inheritNDC(Stack stack) {
		NDC.inherit(stack);
	}
}
