package com.renmeno.ebxml;

import com.renmeno.ebxml.trp.messaging.EBXMLMessageFactory;
import com.renmeno.ebxml.trp.messaging.EBXMLProviderConnectionImpl;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;

import java.util.Vector;

import javax.xml.messaging.ProviderConnectionFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/** The MSH web application (src/main/webapp) in an embedded Jetty at the sample CPA's endpoint, one per test JVM. */
public class MshTestServer {

	public static final String CPA = "cpa-sample";
	public static final String A = "urn:partyA";
	public static final String B = "urn:partyB";
	public static final String SERVICE = "urn:services:sample";
	public static final String URL = "http://localhost:8080/ebXML/msh";

	private static Server server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		System.setProperty("com.renmeno.ebxml.msh.configFile", "src/main/webapp/WEB-INF/msh-config.xml");
		server = new Server(8080);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
	}

	/** Waits up to 20 s for a one-way delivery, which the MSH sends from its own thread. */
	public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	public static EBXMLProviderConnectionImpl connection() throws Exception {
		return (EBXMLProviderConnectionImpl) ProviderConnectionFactory.newInstance().createConnection();
	}

	/** A message of the sample CPA built by the client API, with one XML payload. */
	public static EBXMLMessage message(String from, String to, String action, String refMsgId, String payload)
			throws Exception {
		Vector payloads = new Vector();
		PayloadContainer pCont = new PayloadContainer();
		pCont.setContentID("payload-0");
		pCont.setPayload(new ByteArrayDataSource(payload, "text/xml"));
		pCont.setContentType("text/xml");
		payloads.add(pCont);
		EBXMLMessageFactory factory = (EBXMLMessageFactory) connection().createMessageFactory("ebxml");
		return (EBXMLMessage) factory.createMessage(CPA, from, to, SERVICE, action, refMsgId, payloads);
	}
}
