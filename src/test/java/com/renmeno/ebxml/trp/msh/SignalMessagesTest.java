/*
 * Covers ebXML signal messages through the running test MSH: synchronous and asynchronous
 * Ping/Pong, and status requests for a stored and an unknown message. It also covers an
 * acknowledgment returned in a synchronous reply and an error list sent back for a message with
 * the wrong version. Acks and errors are observed through RecordingListener, which finds them by
 * RefToMessageId. The asynchronous Pong is observed only through a log4j appender on
 * ReceiveMessaging's logger.
 */
package com.renmeno.ebxml.trp.msh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.RecordingListener;
import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.trp.messaging.ReceiveMessaging;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.StatusResponse;

import com.renmeno.ebxml.trp.messaging.EBXMLMessageFactory;
import com.renmeno.ebxml.utils.GUIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignalMessagesTest {

	@BeforeClass
	public static void startMsh() throws Exception {
		MshTestServer.start();
	}

	@Test
	public void syncPingIsAnsweredWithPong() throws Exception {
		// With true the Pong comes back as the return value, and it must come from B.
		EBXMLMessage pong = (EBXMLMessage) MshTestServer.connection().sendPing(MshTestServer.CPA, MshTestServer.A, MshTestServer.B, true);
		assertEquals("Pong", pong.getAction());
		assertEquals(MshTestServer.B, pong.getFirstFromPartyId());
	}

	@Test
	public void asyncPongReachesTheMsh() throws Exception {
		List<String> logged = new ArrayList<String>();
		AppenderSkeleton capture = new AppenderSkeleton() {
			protected void append(LoggingEvent e) { synchronized (logged) { logged.add(e.getRenderedMessage()); } }
			public void close() { }
			public boolean requiresLayout() { return false; }
		};
		// The asynchronous Pong arrives on its own delivery, so its arrival is seen only in the
		// text logged by ReceiveMessaging.
		Logger.getLogger(ReceiveMessaging.class.getName()).addAppender(capture);
		try {
			MshTestServer.connection().sendPing(MshTestServer.CPA, MshTestServer.A, MshTestServer.B, false);
			MshTestServer.await(() -> { synchronized (logged) { return logged.stream().anyMatch(m -> m.startsWith("Pong from urn:partyB")); } });
			synchronized (logged) {
				assertTrue(logged.stream().anyMatch(m -> m.startsWith("Pong from urn:partyB answers Ping")));
			}
		} finally {
			// Removed in finally so that appenders do not pile up on the shared logger across
			// tests.
			Logger.getLogger(ReceiveMessaging.class.getName()).removeAppender(capture);
		}
	}

	@Test
	public void statusOfStoredAndUnknownMessages() throws Exception {
		EBXMLMessage msg = MshTestServer.message("cpa-reliable", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>1</order>");
		String id = msg.getMessageId(), conv = msg.getConversationId();
		MshTestServer.connection().sendMessage(msg);
		// the acknowledgment rewrites the stored message; ask once that is done
		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		// The wait above only shows that the ack was delivered, and the pause leaves time for the
		// stored message to be updated.
		Thread.sleep(500);

		// A synchronous status request for the message just sent; the stored message must answer
		// Received with a timestamp.
		EBXMLMessage res = (EBXMLMessage) MshTestServer.connection().sendStatusRequest("cpa-reliable", id, conv, true, false, false);
		StatusResponse status = res.getEBXMLEnvelope().getEBXMLEnvelopeBody().getStatusResponse();
		assertEquals(StatusResponse.ATTR_RECEIVED_VALUE, status.getMessageStatusValue());
		assertNotNull(status.getTimestamp());

		// A MessageId the store never saw, sent through StatusRequestHandler directly, so the
		// response must be NotRecognized.
		Properties unknown = new Properties();
		unknown.setProperty("msg.id", "unknown@test");
		unknown.setProperty("msg.conv.id", conv);
		unknown.setProperty("msg.cpa.id", "cpa-reliable");
		unknown.setProperty("msg.from.id", MshTestServer.A);
		unknown.setProperty("msg.to.id", MshTestServer.B);
		StatusRequestHandler request = new StatusRequestHandler(CpaFactory.getCpa("cpa-reliable"), unknown, true, false, false);
		request.sendStatusRequest();
		status = request.getStatusResponseMsg().getEBXMLEnvelope().getEBXMLEnvelopeBody().getStatusResponse();
		assertEquals(StatusResponse.ATTR_NOT_RECOGNIZED_VALUE, status.getMessageStatusValue());
	}

	@Test
	public void acknowledgmentInTheSyncReplyReachesTheAckListener() throws Exception {
		// the CPA-based factory method refuses sync reply with acknowledgment; the properties one builds it
		File payload = new File(MshTestServer.DIR, "order2.xml");
		FileUtils.writeStringToFile(payload, "<order>2</order>", "UTF-8");
		String id = GUIDGenerator.getGUID();
		Properties props = new Properties();
		props.setProperty("MessageID", id);
		props.setProperty("InstanceID", "conv-" + id);
		props.setProperty("TPAID", "cpa-reliable-sync");
		props.setProperty("Service", MshTestServer.SERVICE);
		props.setProperty("Action", "OneWay");
		props.setProperty("FromParty", MshTestServer.A);
		props.setProperty("ToParty", MshTestServer.B);
		// One attached file; the N.FileReference keys are numbered from 0 up to Count minus 1.
		props.setProperty("FileReference.Count", "1");
		props.setProperty("0.FileReference.Location", payload.getPath());
		props.setProperty("0.FileReference.ContentType", "text/xml");
		props.setProperty("0.FileReference.ContentID", "order2");
		EBXMLMessage msg = (EBXMLMessage) ((EBXMLMessageFactory) MshTestServer.connection().createMessageFactory("ebxml")).createMessage(props);
		assertTrue(msg.isSyncReply() && msg.isExpectsAcknowledgment());
		MshTestServer.connection().sendMessage(msg);
		// The ack carries the sent id as its RefToMessageId, which is how RecordingListener.about
		// finds it.
		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		List<RecordingListener.Seen> acks = RecordingListener.about(id, true);
		assertEquals(1, acks.size());
		assertTrue(acks.get(0).acknowledgment);
	}

	@Test
	public void brokenMessageIsAnsweredWithErrorListToTheErrorListener() throws Exception {
		EBXMLMessage msg = MshTestServer.message("cpa-reliable", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>3</order>");
		String id = msg.getMessageId();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		msg.writeTo(body);
		// ISO-8859-1 maps each byte to one char and back, so only the version attribute changes
		// and the rest of the MIME body survives the edit.
		String broken = body.toString("ISO-8859-1").replaceFirst("eb:version=\"2.0\"", "eb:version=\"1.0\"");
		HttpURLConnection conn = (HttpURLConnection) new URL(MshTestServer.URL).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", msg.getMimeHeaders().getHeader("Content-Type")[0]);
		conn.setRequestProperty("SOAPAction", "\"ebXML\"");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(broken.getBytes("ISO-8859-1"));
		}
		// Reading the status completes the exchange; the error list is expected to reach the error
		// listener separately.
		conn.getResponseCode();

		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		List<RecordingListener.Seen> errors = RecordingListener.about(id, true);
		assertEquals(1, errors.size());
		assertEquals("MessageError", errors.get(0).action);
		assertTrue(errors.get(0).errorList.contains("version"));
		// No message with this id as its own MessageId reached the consumer, so the broken message
		// was not delivered.
		assertTrue(RecordingListener.about(id, false).isEmpty());
	}
}
