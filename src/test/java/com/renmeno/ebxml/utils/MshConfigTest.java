/*
 * Loads msh-config.xml through JServerPropertiesImpl, which takes its file from a system property.
 * The first test checks one server property and the listener lookup by CPA, service, action and
 * parties. The second checks that a copy breaking the schema is refused with TRPException. That
 * test points the property back at the shipped file in finally, so later readers of the server
 * properties see a valid config.
 */
package com.renmeno.ebxml.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renmeno.ebxml.msh.config.ListenersType;
import com.renmeno.ebxml.trp.utils.TRPException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MshConfigTest {

	static final String CONFIG = "src/main/webapp/WEB-INF/msh-config.xml";

	@Test
	public void sampleConfigIsValidatedAndRead() throws Exception {
		System.setProperty("com.renmeno.ebxml.msh.configFile", CONFIG);
		JServerPropertiesImpl props = new JServerPropertiesImpl(null);
		assertEquals("./src/main/webapp/WEB-INF/cpa", props.getServerProperty("cpa.docRootDirectory"));

		ListenersType listeners = props.getMshConfig().getMshConfig().getListeners();
		assertEquals("com.renmeno.ebxml.trp.messaging.ReqRespListenerImpl",
			MshConfigUtil.findListenerClassName(listeners, true, "cpa-sample", "urn:services:sample",
				"Request", null, "urn:partyA", null, "urn:partyB"));
		// A service that no listener entry matches gives null.
		assertNull(MshConfigUtil.findListenerClassName(listeners, true, "cpa-sample", "urn:services:other",
				"Request", null, "urn:partyA", null, "urn:partyB"));
	}

	@Test
	public void configBreakingTheSchemaIsRefused() throws Exception {
		File bad = new File("target/bad-config/msh-config.xml");
		bad.getParentFile().mkdirs();
		// Only persist-duration changes, to a non-numeric value, so a refusal can come only from
		// that attribute's type.
		Files.write(bad.toPath(), new String(Files.readAllBytes(new File(CONFIG).toPath()), "UTF-8")
			.replace("persist-duration=\"30\"", "persist-duration=\"thirty\"").getBytes("UTF-8"));
		// The schema file is named only for this test and cleared afterwards.
		System.setProperty("com.renmeno.ebxml.msh.config.schemaFile", "src/main/webapp/WEB-INF/schemas/msh-config.xsd");
		System.setProperty("com.renmeno.ebxml.msh.configFile", bad.getPath());
		try {
			new JServerPropertiesImpl(null);
			fail("invalid msh-config accepted");
		} catch (TRPException expected) {
		} finally {
			System.clearProperty("com.renmeno.ebxml.msh.config.schemaFile");
			System.setProperty("com.renmeno.ebxml.msh.configFile", CONFIG);
		}
	}
}
