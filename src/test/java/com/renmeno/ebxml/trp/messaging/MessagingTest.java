/*
 * Exercises the messaging API against the running test MSH. It covers a one-way message whose
 * payload the receiving side saves to a file, a synchronous request answered with a Response, and
 * a raw HTTP post naming an unknown CPA that is answered with a SOAP fault. It also covers an
 * asynchronous reply routed to the listener class and context given at send time.
 * MshTestServer.await covers the asynchronous delivery.
 */
package com.renmeno.ebxml.trp.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagingTest {

	@BeforeClass
	public static void startMsh() throws Exception {
		MshTestServer.start();
	}

	@Test
	public void oneWayMessageReachesTheListener() throws Exception {
		EBXMLMessage msg = MshTestServer.message(MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>7</order>");
		// Saved payload files are named from the message id after scanFileName, so this prefix
		// matches only this message's files.
		String prefix = "pload-" + MessagingUtils.scanFileName(msg.getMessageId());
		// A one-way send returns no reply.
		assertNull(MshTestServer.connection().sendMessage(msg));

		File tmp = MessagingUtils.getSaveRecLocation(); // msg.received
		// The wait accepts any matching file, and the next line then requires exactly one.
		MshTestServer.await(() -> tmp.list((dir, name) -> name.startsWith(prefix)).length > 0);
		File[] saved = tmp.listFiles((dir, name) -> name.startsWith(prefix));
		assertEquals(1, saved.length);
		assertEquals("<order>7</order>", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
	}

	@Test
	public void syncRequestIsAnsweredByReqRespListener() throws Exception {
		EBXMLMessage msg = MshTestServer.message(MshTestServer.A, MshTestServer.B, "Request", null, "<order>8</order>");
		EBXMLMessage reply = (EBXMLMessage) MshTestServer.connection().call(msg);
		assertEquals("Response", reply.getAction());
		assertEquals(msg.getMessageId(), reply.getRefToMessageId());
		assertTrue(reply.getPayloadContainer(0).getPayloadAsString().contains("Received your message correctly"));
	}

	@Test
	public void unknownCpaIsAnsweredWithSoapFault() throws Exception {
		EBXMLMessage msg = MshTestServer.message(MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>9</order>");
		// The header now names a CPA the MSH does not know, so the only answer can be a fault.
		msg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getMessageHeader().setCPAId("no-such-cpa");
		msg.needSave();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		msg.writeTo(body);

		// Posts the serialized bytes over plain HTTP so that the 500 status and the fault body
		// from the error stream can be read directly.
		HttpURLConnection conn = (HttpURLConnection) new URL(MshTestServer.URL).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", msg.getMimeHeaders().getHeader("Content-Type")[0]);
		conn.setRequestProperty("SOAPAction", "\"ebXML\"");
		try (OutputStream out = conn.getOutputStream()) {
			body.writeTo(out);
		}
		assertEquals(500, conn.getResponseCode());
		String fault = IOUtils.toString(conn.getErrorStream(), "UTF-8");
		assertTrue(fault.contains("SOAP-ENV:Fault"));
		assertTrue(fault.contains("no-such-cpa"));
	}

	/**
	 * Given by class at send time; setContext receives the context passed to sendMessage, and
	 * onMessage copies it and the reply into static volatile fields that the test thread reads.
	 */
	public static class ReplyListener implements OnewayListener, AsyncContextListener {
		static volatile Object context;
		static volatile SOAPMessage reply;
		private Object _context;
		public void setContext(Object ctx) { _context = ctx; }
		public void onMessage(SOAPMessage msg) { context = _context; reply = msg; }
	}

	@Test
	public void asyncReplyGoesToTheListenerGivenAtSendTime() throws Exception {
		EBXMLMessage msg = MshTestServer.message(MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>10</order>");
		String context = "order-10";
		MshTestServer.connection().sendMessage(msg, context, ReplyListener.class);

		// The answer goes from B back to A with RefToMessageId set to the first message's id,
		// which ties it to the listener and context registered for that send.
		EBXMLMessage answer = MshTestServer.message(MshTestServer.B, MshTestServer.A, "OneWay", msg.getMessageId(), "<ok/>");
		MshTestServer.connection().sendMessage(answer);
		MshTestServer.await(() -> ReplyListener.reply != null);
		assertEquals(context, ReplyListener.context);
		assertNotNull(ReplyListener.reply);
		assertEquals(answer.getMessageId(), ((EBXMLMessage) ReplyListener.reply).getMessageId());
	}
}
