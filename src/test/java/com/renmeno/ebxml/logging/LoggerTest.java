/*
 * Checks that the CPA logger turns a message key into its bundle text with the arguments filled
 * in, at the custom TRACE level and tagged with the CPA module. It also checks that an error event
 * keeps the exact exception object. Capture holds the events in memory so their rendered text can
 * be compared.
 */
package com.renmeno.ebxml.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggerTest {

	static class Capture extends AppenderSkeleton {
		List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		protected void append(LoggingEvent e) { events.add(e); }
		public void close() { }
		public boolean requiresLayout() { return false; }
	}

	@Test
	public void keysBecomeBundleTextWithArguments() {
		Logger log = Logger.getCpaLogger(LoggerTest.class);
		Capture capture = new Capture();
		log.addAppender(capture);
		log.setLevel(BisLevel.TRACE);
		assertTrue(log.isTrace());

		// The key's text takes dx1 and 3 as its two arguments, which gives the rendered message
		// asserted below.
		log.trace("cpa.DocExchangeObject.retries", "dx1", "3");
		Exception failure = new Exception("boom");
		log.error("cpa.factory.error.init", failure);

		LoggingEvent trace = capture.events.get(0);
		assertEquals("DocExchange dx1: Retries=3", trace.getRenderedMessage());
		assertEquals(BisLevel.TRACE, trace.getLevel());
		assertEquals("CPA", ((BisLoggingEvent) trace).getModule());
		LoggingEvent error = capture.events.get(1);
		assertEquals("The CPA factory failed to start", error.getRenderedMessage());
		assertSame(failure, error.getThrowableInformation().getThrowable());
	}
}
