package com.renmeno.ebxml;

import static org.junit.Assert.assertEquals;

import com.renmeno.ebxml.trp.messaging.EBXMLMessageFactory;
import com.renmeno.ebxml.trp.messaging.EBXMLProviderConnectionImpl;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.File;

import java.util.Vector;

import javax.xml.messaging.ProviderConnectionFactory;

import org.apache.commons.io.FileUtils;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The MSH web application (src/main/webapp) in an embedded Jetty at the sample CPAs' endpoint, one per
 * test JVM, with a copy of the sample configuration in target/test-msh: the shipped CPAs (reliable
 * ones retrying every second), cpa-reliable-down whose party B does not answer, cpa-reliable-sync whose
 * acknowledgments come in the HTTP response, cpa-sample-https whose party B is at an HTTPS connector
 * (port 8443), cpa-reliable-log acknowledged to TestAckListener, keys made by scripts/make-keys.sh (as
 * keystore and in msh-config), the message log on in target/test-msh/message-log, a fresh JDBM store and
 * RecordingListener as consumer of the reliable CPAs.
 */
public class MshTestServer {

	public static final String CPA = "cpa-sample";
	public static final String A = "urn:partyA";
	public static final String B = "urn:partyB";
	public static final String SERVICE = "urn:services:sample";
	public static final String URL = "http://localhost:8080/ebXML/msh";
	public static final String HTTPS_URL = "https://localhost:8443/ebXML/msh";

	public static final java.util.concurrent.atomic.AtomicInteger DOWN_POSTS = new java.util.concurrent.atomic.AtomicInteger();

	private static Server server;

	public static final File DIR = new File("target/test-msh");

	private static boolean configured;

	/** Writes the test configuration and loads it as the server properties. */
	public static synchronized void config() throws Exception {
		if (configured)
			return;
		FileUtils.deleteDirectory(DIR);
		File keys = new File(DIR, "keys");
		assertEquals(0, new ProcessBuilder("bash", "scripts/make-keys.sh", keys.getPath(), "changeit").inheritIO().start().waitFor());
		System.setProperty("javax.net.ssl.keyStore", new File(keys, "msh.jks").getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		File cpas = new File(DIR, "cpa");
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/cpa"), cpas);
		String reliable = read(new File(cpas, "cpa-reliable.xml"))
			.replace("<tp:RetryInterval>PT10S</tp:RetryInterval>", "<tp:RetryInterval>PT1S</tp:RetryInterval>")
			.replace("<tp:Retries>3</tp:Retries>", "<tp:Retries>2</tp:Retries>");
		write(new File(cpas, "cpa-reliable.xml"), reliable);
		int partyB = reliable.indexOf("tp:partyName=\"Party B\"");
		write(new File(cpas, "cpa-reliable-down.xml"), reliable.substring(0, partyB).replace("cpa-reliable", "cpa-reliable-down")
			+ reliable.substring(partyB).replace(URL, "http://localhost:8080/ebXML/down"));
		write(new File(cpas, "cpa-reliable-sync.xml"), reliable.replace("cpa-reliable", "cpa-reliable-sync")
			.replace("tp:syncReplyMode=\"none\" tp:ackRequested=\"always\"", "tp:syncReplyMode=\"mshSignalsOnly\" tp:ackRequested=\"always\""));
		write(new File(cpas, "cpa-sample-https.xml"), read(new File(cpas, "cpa-sample.xml")).replace("cpa-sample", "cpa-sample-https")
			.replace(URL, HTTPS_URL));
		write(new File(cpas, "cpa-reliable-log.xml"), reliable.replace("cpa-reliable", "cpa-reliable-log"));
		String listener = "    <listener><selector cpaid=\"%s\"/><class one-way-listener=\"%s\" ack-listener=\"%2$s\" error-listener=\"%2$s\"/></listener>\n";
		write(new File(DIR, "msh-config.xml"), read(new File("src/main/webapp/WEB-INF/msh-config.xml"))
			.replace("$BASEDIR/src/main/webapp/WEB-INF/cpa", "$BASEDIR/target/test-msh/cpa")
			.replace("$BASEDIR/target/msh-rm", "$BASEDIR/target/test-msh/rm")
			.replace("  <listeners>\n", "  <listeners>\n" + String.format(listener, "cpa-reliable", RecordingListener.class.getName())
				+ String.format(listener, "cpa-reliable-down", RecordingListener.class.getName())
				+ String.format(listener, "cpa-reliable-sync", RecordingListener.class.getName())
				+ String.format(listener, "cpa-interop\" to-partyid=\"urn:partyA", RecordingListener.class.getName())
				+ String.format(listener, "cpa-signed", RecordingListener.class.getName())
				+ String.format(listener, "cpa-sample-https", RecordingListener.class.getName())
				+ String.format(listener, "cpa-reliable-log", RecordingListener.class.getName())
					.replace("ack-listener=\"" + RecordingListener.class.getName(), "ack-listener=\"eb.interop.test.TestAckListener"))
			.replace("<party party-id=\"urn:partyB\" timeout=\"30000\"/>", "<party party-id=\"urn:partyB\" timeout=\"30000\" truststore-alias=\"partyb\"/>")
			.replace("target/keys/", keys.getPath() + "/")
			.replace("<message-log level=\"false\" target-dir=\"target/message-log\"/>",
				"<message-log level=\"true\" target-dir=\"" + new File(DIR, "message-log").getPath() + "\"/>"));
		// the interop code's settings: jeus.home as shipped, the engine's cache calling InteropTest's callback
		System.setProperty("jeus.home", "src/main/interop/jeus");
		System.setProperty("anylink.elc.home", new File(DIR, "anylink").getPath());
		write(new File(DIR, "anylink/env/cache.properties"), read(new File("src/main/interop/anylink/env/cache.properties"))
			.replace("split_svc=", "split_svc=eb.interop.InteropTest$Callback"));
		for (String copy : new String[] {"C:/response.xml", "I:/response.xml"})
			FileUtils.copyFile(new File("src/main/interop/response.xml"), new File(copy));
		System.setProperty("com.renmeno.ebxml.msh.configFile", new File(DIR, "msh-config.xml").getPath());
		System.setProperty("com.renmeno.ebxml.msh.config.schemaFile", "src/main/webapp/WEB-INF/schemas/msh-config.xsd");
		PropertyUtils.initServerProperties(null);
		configured = true;
	}

	static String read(File f) throws java.io.IOException {
		return FileUtils.readFileToString(f, "UTF-8");
	}

	static void write(File f, String s) throws java.io.IOException {
		FileUtils.writeStringToFile(f, s, "UTF-8");
	}

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		config();
		server = new Server(8080);
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(System.getProperty("javax.net.ssl.keyStore"));
		ssl.setKeyStorePassword("changeit");
		ssl.setCertAlias("partyb");
		ServerConnector https = new ServerConnector(server, ssl);
		https.setPort(8443);
		server.addConnector(https);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		// the endpoint of party B in cpa-reliable-down: counts the posts and answers none of them
		app.addServlet(new ServletHolder(new HttpServlet() {
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				DOWN_POSTS.incrementAndGet();
				resp.sendError(503);
			}
		}), "/ebXML/down");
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
		return message(CPA, from, to, action, refMsgId, payload);
	}

	public static EBXMLMessage message(String cpa, String from, String to, String action, String refMsgId, String payload)
			throws Exception {
		Vector payloads = new Vector();
		PayloadContainer pCont = new PayloadContainer();
		pCont.setContentID("payload-0");
		pCont.setPayload(new ByteArrayDataSource(payload, "text/xml"));
		pCont.setContentType("text/xml");
		payloads.add(pCont);
		EBXMLMessageFactory factory = (EBXMLMessageFactory) connection().createMessageFactory("ebxml");
		return (EBXMLMessage) factory.createMessage(cpa, from, to, SERVICE, action, refMsgId, payloads);
	}
}
