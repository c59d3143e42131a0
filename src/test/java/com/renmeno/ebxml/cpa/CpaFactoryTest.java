/*
 * Checks CPA loading through CpaFactory against the configuration that MshTestServer.config() sets
 * up. The lookups by party, service and action run on cpa-sample, on a derived CPA whose endpoint
 * has no type attribute, and on an unknown CPA id. The second test first writes its CPA file into
 * the test directory and only then asks the factory for it.
 */
package com.renmeno.ebxml.cpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renmeno.ebxml.MshTestServer;

import java.io.File;

import org.apache.commons.io.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;

public class CpaFactoryTest {

	@BeforeClass
	public static void loadConfig() throws Exception {
		MshTestServer.config();
	}

	@Test
	public void sampleCpaAnswersForPartyServiceAction() throws Exception {
		Cpa cpa = CpaFactory.getCpa("cpa-sample");
		MsProperty send = cpa.getMsProperty(true, "urn:partyA", "urn:services:sample", "OneWay", null, (String) null);
		assertEquals("urn:partyB", send.getRemotePartyId());
		assertEquals("http://localhost:8080/ebXML/msh", send.getEndpointURL());
		MsProperty sync = cpa.getMsProperty(true, "urn:partyA", "urn:services:sample", "Request", null, (String) null);
		assertEquals(Cpa.SYNC_MODE_RESPONSE_ONLY, sync.getSyncReplyMode());
		try {
			// urn:partyC is not in cpa-sample, and this lookup follows two that succeeded, so the
			// expected CpaException shows that an earlier lookup's result is not handed back.
			cpa.getMsProperty(true, "urn:partyC", "urn:services:sample", "OneWay", null, (String) null);
			fail("lookup for a party outside the CPA answered with the previous lookup's party");
		} catch (CpaException expected) {
		}
	}

	@Test
	public void endpointWithoutTypeIsAllPurpose() throws Exception {
		// Copies cpa-sample.xml under a new id with every tp:type="allPurpose" attribute removed
		// (String.replace replaces all occurrences), so the lookup must treat an endpoint without
		// a type as all-purpose.
		File cpas = new File(MshTestServer.DIR, "cpa");
		FileUtils.writeStringToFile(new File(cpas, "cpa-notype.xml"), FileUtils.readFileToString(new File(cpas, "cpa-sample.xml"), "UTF-8")
			.replace("cpa-sample", "cpa-notype").replace(" tp:type=\"allPurpose\"", ""), "UTF-8");
		MsProperty send = CpaFactory.getCpa("cpa-notype").getMsProperty(true, "urn:partyA", "urn:services:sample", "OneWay", null, (String) null);
		assertEquals("http://localhost:8080/ebXML/msh", send.getEndpointURL());
	}

	@Test
	public void unknownCpaIdGivesCpaException() {
		try {
			CpaFactory.getCpa("no-such-cpa");
			fail("unknown CPA loaded");
		} catch (CpaException expected) {
		}
	}
}
