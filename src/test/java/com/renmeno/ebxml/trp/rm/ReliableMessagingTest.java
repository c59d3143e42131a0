/*
 * Exercises reliable messaging end to end against the shared test server: retries to an endpoint
 * that never acknowledges, no resend after an acknowledgment, duplicate elimination on receipt,
 * and an acknowledgment racing the retry thread's re-queue. Each test builds a message with
 * MshTestServer.message and sends it. It then polls RecordingListener through MshTestServer.await
 * until the expected acknowledgment, error or receipt is recorded. DOWN_POSTS is read before
 * sending and compared afterwards, so posts made by other tests on the same server do not count.
 * The last test swaps the persistent store to a DBMS store just long enough to build its own
 * RmImpl.
 */
package com.renmeno.ebxml.trp.rm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.RecordingListener;
import com.renmeno.ebxml.msh.config.DbmsType;
import com.renmeno.ebxml.msh.config.JdbmType;
import com.renmeno.ebxml.msh.config.PersistentType;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;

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
		// Reading the counter before the send makes the later difference count only this message's
		// posts.
		int before = MshTestServer.DOWN_POSTS.get();
		long start = System.currentTimeMillis();
		MshTestServer.connection().sendMessage(msg);

		// With true, about returns what refers back to the message (acknowledgments and errors, as
		// the asserts show), not the delivered message itself.
		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		List<RecordingListener.Seen> failures = RecordingListener.about(id, true);
		assertEquals(1, failures.size());
		assertTrue(failures.get(0).errorList.contains("DeliveryFailure"));
		// Exactly two posts reached the down endpoint: the first send and one more attempt.
		assertEquals(2, MshTestServer.DOWN_POSTS.get() - before);
		// The failure must not be reported before the waits between attempts have passed.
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
		// Precondition: the CPA asks for duplicate elimination; without it the second post would
		// rightly reach the listener again.
		assertTrue(msg.isDuplicateElimination());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Serialized once, so both posts carry identical bytes and the same message id.
		msg.writeTo(body);
		for (int i = 0; i < 2; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(MshTestServer.URL).openConnection();
			conn.setDoOutput(true);
			// The Content-Type must carry the multipart boundary used in the serialized body, so
			// it is taken from the message's own MIME headers.
			conn.setRequestProperty("Content-Type", msg.getMimeHeaders().getHeader("Content-Type")[0]);
			conn.setRequestProperty("SOAPAction", "\"ebXML\"");
			try (OutputStream out = conn.getOutputStream()) {
				body.writeTo(out);
			}
			// Reading the response code makes each post complete before the next one starts; the
			// code itself is not checked.
			conn.getResponseCode();
		}
		String id = msg.getMessageId();
		// Two records about the id mean both posts were processed before receipts are counted.
		MshTestServer.await(() -> RecordingListener.about(id, true).size() >= 2);
		assertEquals(1, RecordingListener.about(id, false).size());
	}

	/** The DBMS store on H2; the retry thread's put of a message it re-queues first lets an acknowledgment of it run, as a slow JDBC put does. */
	public static class AckDuringPutStore extends DBMSPersistenceManager {
		/**
		 * Set by the test before sending; the injected acknowledgment goes through this instance.
		 */
		static RmImpl rmImpl;
		/**
		 * Non-null once the interleaving has fired, so it fires only once; the test polls it until
		 * the thread has ended.
		 */
		static Thread ack;

		public AckDuringPutStore(PersistThread persistThread, RetryThread retryThread, String dbName) {
			super(persistThread, retryThread, dbName);
		}

		public void put(ReliableMessage rm) throws TRPException {
			// Only on the retry thread, and only when the message is stored with a next retry
			// still in the future, that is, when it is being re-queued.
			if (ack == null && Thread.currentThread() instanceof RetryThread && rm.getNextRetry() > System.currentTimeMillis()) {
				ack = new Thread(() -> {
					try {
						// A TRPException ends this thread through the RuntimeException; the test
						// then sees the thread dead but the message not acked.
						rmImpl.handleAck(rm.getMessageId());
					} catch (TRPException e) {
						throw new RuntimeException(e);
					}
				});
				ack.start();
				try {
					// Waits at most one second so the acknowledgment normally completes before the
					// stale copy is stored; if it blocks longer, the put goes ahead anyway.
					ack.join(1000);
				} catch (InterruptedException e) {
				}
			}
			// The re-queued copy is stored after the acknowledgment ran; the test checks that this
			// store does not bring the retries back.
			super.put(rm);
		}
	}

	@Test
	public void acknowledgmentWhileTheRetryThreadRequeuesStopsTheRetries() throws Exception {
		PersistenceManagersTest.bindH2("mshack");
		PersistentType persistent = PropertyUtils.getServerProperties().getMshConfig().getMshConfig().getPersistent();
		// A copy of the JDBM settings, kept so they can be restored after the swap.
		JdbmType jdbm = (JdbmType) persistent.getJdbm().copy();
		persistent.unsetJdbm();
		DbmsType dbms = persistent.addNewDbms();
		dbms.setPersistentClass(AckDuringPutStore.class.getName());
		dbms.setExportName("jdbc/mshack");
		dbms.setSendTable("msh_sendtab");
		dbms.setRecvTable("msh_recvtab");
		// The config is swapped only around the constructor, so this RmImpl takes the DBMS store
		// while the server and other tests keep JDBM.
		try {
			AckDuringPutStore.rmImpl = new RmImpl();
		} finally {
			persistent.unsetDbms();
			persistent.setJdbm(jdbm);
		}
		EBXMLMessage msg = MshTestServer.message("cpa-reliable-down", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>4</order>");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		msg.writeTo(body);
		Properties props = new Properties();
		props.setProperty("msg.id", msg.getMessageId());
		// The down endpoint never acknowledges, so only the injected handleAck can mark the
		// message acked.
		props.setProperty("msg.receiver.uri", "http://localhost:8080/ebXML/down");
		props.setProperty("msg.content.type", msg.getMimeHeaders().getHeader("Content-Type")[0]);
		int before = MshTestServer.DOWN_POSTS.get();
		// Sent through this RmImpl rather than the server's connection, so its retry thread and
		// the store above are the ones in play.
		AckDuringPutStore.rmImpl.send(new ReliableMessage(props, new ByteArrayDataSource(body.toByteArray(), props.getProperty("msg.content.type")),
			ReliableMessage.RM_TYPE, false, 3, 2, "P1D"), false);

		MshTestServer.await(() -> AckDuringPutStore.ack != null && !AckDuringPutStore.ack.isAlive());
		Thread.sleep(4500); // past the retry interval (2 s) twice
		// Only the first send went out; no retry followed the acknowledgment.
		assertEquals(1, MshTestServer.DOWN_POSTS.get() - before);
		assertTrue(AckDuringPutStore.rmImpl.getSentMessage(msg.getMessageId()).isAcked());
	}
}
