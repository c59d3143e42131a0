package com.renmeno.ebxml.trp.rm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.RecordingListener;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReliableMessagingTest {

	@BeforeClass
	public static void startMsh() throws Exception {
		MshTestServer.start();
	}

	@Test
	public void unansweredMessageIsRetriedThenReportedAsDeliveryFailure() throws Exception {
		EBXMLMessage msg = MshTestServer.message("cpa-reliable-down", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>1</order>");
		String id = msg.getMessageId();
		int before = MshTestServer.DOWN_POSTS.get();
		long start = System.currentTimeMillis();
		MshTestServer.connection().sendMessage(msg);

		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		List<RecordingListener.Seen> failures = RecordingListener.about(id, true);
		assertEquals(1, failures.size());
		assertTrue(failures.get(0).errorList.contains("DeliveryFailure"));
		assertEquals(2, MshTestServer.DOWN_POSTS.get() - before);
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test
	public void acknowledgedMessageIsNotSentAgain() throws Exception {
		EBXMLMessage msg = MshTestServer.message("cpa-reliable", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>2</order>");
		String id = msg.getMessageId();
		MshTestServer.connection().sendMessage(msg);

		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		List<RecordingListener.Seen> acks = RecordingListener.about(id, true);
		assertEquals(1, acks.size());
		assertTrue(acks.get(0).acknowledgment);
		Thread.sleep(3000); // past the retry interval (1 s) twice
		assertEquals(1, RecordingListener.about(id, false).size());
	}

	@Test
	public void duplicateIsNotHandedToTheListenerAgain() throws Exception {
		EBXMLMessage msg = MshTestServer.message("cpa-reliable", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>3</order>");
		assertTrue(msg.isDuplicateElimination());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		msg.writeTo(body);
		for (int i = 0; i < 2; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(MshTestServer.URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", msg.getMimeHeaders().getHeader("Content-Type")[0]);
			conn.setRequestProperty("SOAPAction", "\"ebXML\"");
			try (OutputStream out = conn.getOutputStream()) {
				body.writeTo(out);
			}
			conn.getResponseCode();
		}
		String id = msg.getMessageId();
		MshTestServer.await(() -> RecordingListener.about(id, true).size() >= 2);
		assertEquals(1, RecordingListener.about(id, false).size());
	}
}
