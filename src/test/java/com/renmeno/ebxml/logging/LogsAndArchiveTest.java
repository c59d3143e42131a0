/*
 * Checks, against a running test MSH, where a sent message leaves traces: the per-day message log,
 * the sent and received archive folders, and the file log. It also checks for a line written by
 * the ack listener of a reliable CPA, and for log events shipped over a socket to a separate log4j
 * hierarchy. Messages are handled asynchronously, so each test polls with MshTestServer.await
 * before asserting.
 */
package com.renmeno.ebxml.logging;

import static org.junit.Assert.assertTrue;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.net.SocketNode;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.RootLogger;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogsAndArchiveTest {

	@BeforeClass
	public static void startMsh() throws Exception {
		MshTestServer.start();
	}

	static String read(File file) throws Exception {
		// A file that does not exist yet reads as empty text, so polling before the log is created
		// keeps waiting instead of throwing.
		return file.exists() ? FileUtils.readFileToString(file, "UTF-8") : "";
	}

	static boolean anyFileContains(String dir, String text) throws Exception {
		File[] files = new File(dir).listFiles();
		// listFiles gives null when the directory is missing, and that case counts as no match.
		for (File f : files == null ? new File[0] : files)
			if (f.isFile() && read(f).contains(text))
				return true;
		return false;
	}

	@Test
	public void messagesGoToMessageLogArchiveAndFileLog() throws Exception {
		EBXMLMessage msg = MshTestServer.message(MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>1</order>");
		String id = msg.getMessageId();
		MshTestServer.connection().sendMessage(msg);

		// The message log file is named per day, with the month, day and four-digit year in
		// MMddyyyy form.
		File messageLog = new File(MshTestServer.DIR, "message-log/ebXML_" + new SimpleDateFormat("MMddyyyy").format(new Date()) + ".log");
		// Waits only for the Receive entry; the Send entry is then asserted without a wait of its
		// own.
		MshTestServer.await(() -> { try { return read(messageLog).contains("Receive " + id); } catch (Exception e) { return false; } });
		assertTrue(read(messageLog).contains("Send " + id));
		assertTrue(read(messageLog).contains("Receive " + id));
		assertTrue(anyFileContains("target/test-archive/sent", id));
		assertTrue(anyFileContains("target/test-archive/received", id));
		String fileLog = read(new File("target/test-logs/msh.log"));
		assertTrue(fileLog.contains("[INFO] [TRP 1.0:EBXMLMessageFactory]: Message " + id + " of CPA cpa-sample"));
	}

	@Test
	public void ackListenerAppendsToMessageLog() throws Exception {
		File messageLog = new File(MshTestServer.DIR, "message-log/ebXML_" + new SimpleDateFormat("MMddyyyy").format(new Date()) + ".log");
		EBXMLMessage msg = MshTestServer.message("cpa-reliable-log", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>2</order>");
		String id = msg.getMessageId();
		MshTestServer.connection().sendMessage(msg);
		MshTestServer.await(() -> { try { return read(messageLog).contains("[eb.interop.test.TestAckListener]"); } catch (Exception e) { return false; } });
		String log = read(messageLog);
		// The message id must appear after the ack listener's tag, not just anywhere in the log,
		// where the Send and Receive entries also contain it.
		int ack = log.indexOf("[eb.interop.test.TestAckListener]");
		assertTrue(ack >= 0 && log.indexOf(id, ack) > 0);
	}

	@Test
	public void remoteLoggingSendsEventsToSocketReceiver() throws Exception {
		List<String> received = new ArrayList<String>();
		Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.ALL));
		hierarchy.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) { synchronized (received) { received.add(e.getRenderedMessage()); } }
			public void close() { }
			public boolean requiresLayout() { return false; }
		});
		try (ServerSocket server = new ServerSocket(0)) {
			// Port 0 lets the system pick a free port, which reaches LogUtils through this
			// property before remote logging is set up.
			System.setProperty("default.remote.logging.port", String.valueOf(server.getLocalPort()));
			LogUtils.setupRemoteLogging();
			try (Socket socket = server.accept()) {
				// SocketNode reads serialized events from the accepted connection and logs them
				// into the private hierarchy, whose root appender records their rendered text.
				new Thread(new SocketNode(socket, hierarchy)).start();
				Logger.getTrpLogger(LogsAndArchiveTest.class).info("trp.ebxml.log.0004");
				MshTestServer.await(() -> { synchronized (received) { return received.contains("Remote logging is on"); } });
				synchronized (received) {
					assertTrue(received.contains("Remote logging is on"));
				}
			}
		} finally {
			// Takes the remote appender off the real root logger so that later logging does not
			// keep writing to the closed socket.
			org.apache.log4j.Logger.getRootLogger().removeAppender(LogUtils.REMOTE_LOGGING_APPENDER_NAME);
		}
	}
}
