/*
 * Checks signing on the ebXML path and the file restriction of the send servlet, against the
 * shared test server. One test signs by hand, alters the signed bytes and posts them raw to see
 * them rejected. Others send through the connection or call the send servlet with a query string,
 * then poll RecordingListener with MshTestServer.await. findPayload scans the recorded receipts
 * under their lock to pick out one payload by a marker.
 */
package com.renmeno.ebxml.trp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.RecordingListener;
import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;

import eb.interop.util.SignatureUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityTest {

	@BeforeClass
	public static void startMsh() throws Exception {
		MshTestServer.start();
	}

	@Test
	public void signedMessageIsAcceptedAndItsSignedAcknowledgmentVerified() throws Exception {
		EBXMLMessage msg = MshTestServer.message("cpa-signed", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>1</order>");
		String id = msg.getMessageId();
		MshTestServer.connection().sendMessage(msg);

		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		List<RecordingListener.Seen> received = RecordingListener.about(id, false);
		assertEquals(1, received.size());
		// The listener saw a signature on the delivered message, and below, on its acknowledgment
		// too.
		assertTrue(received.get(0).signature);
		List<RecordingListener.Seen> acks = RecordingListener.about(id, true);
		assertEquals(1, acks.size());
		assertTrue(acks.get(0).acknowledgment);
		assertTrue(acks.get(0).signature);
	}

	@Test
	public void alteredSignedMessageIsRejected() throws Exception {
		EBXMLMessage msg = MshTestServer.message("cpa-signed", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>5</order>");
		String id = msg.getMessageId();
		MsProperty toCpaProps = MshUtils.getMsProperty(CpaFactory.getCpa("cpa-signed"), true, MshTestServer.A,
			MshTestServer.SERVICE, "OneWay", null, null);
		// Signed here instead of through the connection, so the signed bytes can be changed before
		// posting.
		msg.setExternalizedSecurity(MshUtils.getSigningTokens(toCpaProps, msg, MshTestServer.URL, null));
		ByteArrayDataSource signed = MshUtils.convertMsgToByteArrayDataSource(msg);
		// The payload changes after signing, so the signature no longer matches the content.
		String altered = signed.getText().replace("<order>5</order>", "<order>6</order>");
		// Confirms a signature is present, so the rejection comes from verification and not from
		// an unsigned message.
		assertTrue(signed.getText().contains("<SignatureValue>"));

		HttpURLConnection conn = (HttpURLConnection) new URL(MshTestServer.URL).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", signed.getContentType());
		conn.setRequestProperty("SOAPAction", "\"ebXML\"");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(altered.getBytes("ISO-8859-1"));
		}
		conn.getResponseCode();

		// The error refers back to the message id, as a MessageError carrying SecurityFailure, and
		// the listener never receives the message.
		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		List<RecordingListener.Seen> errors = RecordingListener.about(id, true);
		assertEquals("MessageError", errors.get(0).action);
		assertTrue(errors.get(0).errorList.contains("SecurityFailure"));
		assertTrue(RecordingListener.about(id, false).isEmpty());
	}

	@Test
	public void messageToHttpsEndpointArrives() throws Exception {
		EBXMLMessage msg = MshTestServer.message("cpa-sample-https", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>7</order>");
		String id = msg.getMessageId();
		MshTestServer.connection().sendMessage(msg);
		// Waits for the delivered message itself and checks its payload arrived unchanged over
		// HTTPS.
		MshTestServer.await(() -> !RecordingListener.about(id, false).isEmpty());
		assertEquals("<order>7</order>", new String(RecordingListener.about(id, false).get(0).payload, "UTF-8"));
	}

	@Test
	public void sendServletSignsThePayload() throws Exception {
		// The nanoTime suffix makes the marker unique per run, so findPayload picks out this
		// message among all recorded receipts.
		String marker = "LC-" + System.nanoTime();
		File payload = new File(MshTestServer.DIR, "lcadvice.xml");
		FileUtils.writeStringToFile(payload, "<ETrade><HeaderArea/><DataArea><LCAdvice><No>" + marker
			+ "</No></LCAdvice></DataArea></ETrade>", "UTF-8");
		// The payload file lies inside MshTestServer.DIR; the page is decoded as EUC-KR.
		String page = IOUtils.toString(new URL("http://localhost:8080/ebXML/send?cpaId=cpa-signed&fromPartyId=urn:partyA"
			+ "&toPartyId=urn:partyB&serviceName=urn:services:sample&actionName=OneWay&isSigned=1&payloadFile="
			+ payload.getAbsolutePath()), "EUC-KR");
		assertTrue(page, page.contains("Message sent"));

		MshTestServer.await(() -> findPayload(marker) != null);
		byte[] signed = findPayload(marker);
		assertNotNull(signed);
		// The received payload carries its own signature; changing the marker must make
		// verification fail, which shows the signature covers the content.
		assertTrue(SignatureUtil.verify(signed));
		assertFalse(SignatureUtil.verify(new String(signed, "EUC-KR").replace(marker, marker + "x").getBytes("EUC-KR")));
	}

	@Test
	public void sendServletReadsOnlyFilesInsideItsFolder() throws Exception {
		// A file in the system temp folder, outside the servlet's folder.
		File outside = File.createTempFile("payload", ".xml");
		URL send = new URL("http://localhost:8080/ebXML/send?cpaId=cpa-sample&fromPartyId=urn:partyA"
			+ "&toPartyId=urn:partyB&serviceName=urn:services:sample&actionName=OneWay&payloadFile=" + outside.getAbsolutePath());
		// the page breaks off after the echoed parameters, as for a missing file
		assertThrows(IOException.class, () -> IOUtils.toString(send, "EUC-KR"));
	}

	/**
	 * Locks RECEIVED while iterating because receipts are added from server threads. Returns the
	 * first payload containing the marker (decoded with the platform charset), or null.
	 */
	static byte[] findPayload(String marker) {
		synchronized (RecordingListener.RECEIVED) {
			for (RecordingListener.Seen seen : RecordingListener.RECEIVED)
				if (seen.payload != null && new String(seen.payload).contains(marker))
					return seen.payload;
		}
		return null;
	}
}
