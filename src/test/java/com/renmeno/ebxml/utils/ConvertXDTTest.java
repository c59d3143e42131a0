/*
 * Checks that ConvertXDT.getDuration splits an xsd:duration into day, hour, minute and second
 * fields, and that null yields zero days.
 */
package com.renmeno.ebxml.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertXDTTest {

	@Test
	public void readsDuration() {
		DurationXDT d = ConvertXDT.getDuration("P1DT2H30M");
		assertEquals(1, d.days);
		assertEquals(2, d.hours);
		assertEquals(30, d.minutes);
		assertEquals(0, d.seconds);
		assertEquals(0, ConvertXDT.getDuration(null).days);
	}
}
