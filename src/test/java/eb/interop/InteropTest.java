/*
 * Drives the interop servlets and ebXML listeners on the shared server. SOAP calls with an
 * attachment go to the batch, image, image gateway, echo and send servlets. ebXML messages on
 * cpa-interop use actions that select the reply, stress, batch and signing listeners. startMsh
 * binds an in-memory H2 DataSource with the shipped table before the server starts, so the stress
 * listener has a table to write to. Results are checked in files under target/interop, in that
 * table, in the batch log and in Callback.path, which the engine's success callback sets.
 */
package eb.interop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import anylink.batch.BatchResultCallback;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.RecordingListener;
import com.renmeno.ebxml.trp.messaging.EBXMLMessageFactory;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.security.DsigUtils;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;

import imageserver.ImageServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.security.PrivateKey;
import java.util.Base64;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xml.security.encryption.XMLCipher;
import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class InteropTest {

	/**
	 * Today's date in the yyyyMMdd form that appears in the saved file names.
	 */
	static final String DATE = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/** The success callback of the engine's batch application APPL01 (cache.properties). */
	public static class Callback implements BatchResultCallback {
		/**
		 * Volatile because the engine's thread writes it while the test thread polls it.
		 */
		static volatile String path;
		public void success(byte[] header, String dataFilePath, String[] fileCodes, boolean last) {
			// Joins the data file path, characters 35 to 40 of the header and the first file code;
			// the batch test expects both the slice and the code to be the biz code 702101.
			path = dataFilePath + "|" + new String(header).substring(35, 41) + "|" + fileCodes[0];
		}
	}

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the table created in startMsh survives.
	 */
	static JdbcDataSource anylink = new JdbcDataSource();

	@BeforeClass
	public static void startMsh() throws Exception {
		// the server-wide DataSource "anylink" of the stress listeners, with the shipped table
		anylink.setURL("jdbc:h2:mem:anylink;DB_CLOSE_DELAY=-1");
		try (Connection con = anylink.getConnection()) {
			con.createStatement().execute(FileUtils.readFileToString(new File("src/main/webapp/WEB-INF/sql/al-stress-tab.sql"), "UTF-8"));
		}
		// Bound in Jetty's JNDI under that name before the server starts.
		new Resource("anylink", anylink);
		MshTestServer.start();
	}

	/**
	 * Fixed header: bank 081, current file 01 of 02 in total. These values reappear in names such
	 * as 081_DATE_IMGA77_0102.
	 */
	static String banca(String bizCode, String business) {
		return "<Bancassurance><HeaderArea><HDB_TRX_ID>TRX000001</HDB_TRX_ID><HDB_BAK_ID>081</HDB_BAK_ID>"
			+ "<HDB_BIZ_CODE>" + bizCode + "</HDB_BIZ_CODE><HDB_CUR_FILE>01</HDB_CUR_FILE><HDB_TOT_FILE>02</HDB_TOT_FILE>"
			+ "</HeaderArea><BusinessArea>" + business + "</BusinessArea></Bancassurance>";
	}

	/**
	 * A null header leaves the SOAP body empty and a null attachment sends none; the fault cases
	 * use both. The reply is returned synchronously.
	 */
	static SOAPMessage call(String path, String banca, byte[] attachment) throws Exception {
		SOAPMessage msg = MessageFactory.newInstance().createMessage();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		if (banca != null)
			msg.getSOAPBody().addDocument(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(banca.getBytes("UTF-8"))));
		if (attachment != null)
			msg.addAttachmentPart(msg.createAttachmentPart(new DataHandler(new ByteArrayDataSource(attachment, "application/octet-stream"))));
		return SOAPConnectionFactory.newInstance().createConnection().call(msg, "http://localhost:8080" + path);
	}

	/**
	 * Serializes the whole reply, attachments included, as UTF-8 text for contains checks.
	 */
	static String text(SOAPMessage msg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void batchFileIsSavedAndTheHeaderEchoed() throws Exception {
		SOAPMessage reply = call("/interop/batch", banca("702101", ""), "batch data".getBytes());
		// Saved as bank_biz_date.dat, here 081_702101_ plus today's date.
		assertEquals("batch data", FileUtils.readFileToString(new File("target/interop/batch/081_702101_" + DATE + ".dat"), "UTF-8"));
		assertTrue(text(reply).contains("<HDB_BIZ_CODE>702101</HDB_BIZ_CODE>"));
		// a request without its banca header is answered with a fault
		assertNotNull(call("/interop/batch", null, "batch data".getBytes()).getSOAPBody().getFault());
	}

	@Test
	public void imageIsSavedWithItsInfoFile() throws Exception {
		call("/interop/image", banca("702201", "<IMG_SIZE>5</IMG_SIZE><APPL_NO>A77</APPL_NO>"), "image".getBytes());
		// Name traced from the header: bank 081, date, IMG plus APPL_NO A77, then current and
		// total file 01 and 02.
		String name = "target/interop/image/081_" + DATE + "_IMGA77_0102";
		assertEquals("image", FileUtils.readFileToString(new File(name + ".tif"), "UTF-8"));
		assertTrue(FileUtils.readFileToString(new File(name + ".inf"), "UTF-8").contains("APPL_NO=A77"));
	}

	@Test
	public void imageIsRelayedToTheImageServer() throws Exception {
		File folder = new File(MshTestServer.DIR, "image-server");
		// Receives relayed images on port 9190 into folder; it runs on its own thread and is
		// closed in finally.
		ImageServer server = new ImageServer(9190, folder);
		new Thread(server).start();
		try {
			String docName = "\uBCF4\uD5D8\uCCAD\uC57D\uC11C"; // five Korean characters, 15 bytes
			// The document name goes in just before HDB_CUR_FILE, and the reply must echo the
			// multi-byte name unchanged.
			SOAPMessage reply = call("/interop/imagegw", banca("702201", "<IMG_SIZE>6</IMG_SIZE><APPL_NO>A78</APPL_NO>")
				.replace("<HDB_CUR_FILE>", "<HDB_DOC_NAME>" + docName + "</HDB_DOC_NAME><HDB_CUR_FILE>"), "image2".getBytes());
			// The relayed image is stored under its APPL_NO.
			assertArrayEquals("image2".getBytes(), FileUtils.readFileToByteArray(new File(folder, "A78.tif")));
			assertTrue(text(reply).contains("<HDB_RET_CODE>000</HDB_RET_CODE>"));
			assertTrue(text(reply).contains("<HDB_DOC_NAME>" + docName + "</HDB_DOC_NAME>"));
			// a request without an image gets a fault and is not relayed with the previous one
			reply = call("/interop/imagegw", banca("702201", "<IMG_SIZE>6</IMG_SIZE><APPL_NO>A79</APPL_NO>"), null);
			assertNotNull(reply.getSOAPBody().getFault());
			assertFalse(new File(folder, "A79.tif").exists());
		} finally {
			server.close();
		}
	}

	@Test
	public void sendServletReadsOnlyFilesInsideItsFolder() throws Exception {
		File outside = File.createTempFile("payload", ".txt");
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:8080/interop/send").openConnection();
		con.setDoOutput(true);
		// bodyFile lies inside the project, while payloadFile lies in the temp folder, outside.
		con.getOutputStream().write(("soapAction=echo&endpointURL=http://localhost:8080/interop/echo"
			+ "&bodyFile=src/main/interop/banca-batch.xml&payloadFile=" + outside.getAbsolutePath()).getBytes("UTF-8"));
		// the page breaks off after the echoed parameters, as for a missing file
		assertThrows(IOException.class, () -> IOUtils.toString(con.getInputStream(), "EUC-KR"));
	}

	@Test
	public void echoServletReturnsTheRequest() throws Exception {
		assertTrue(text(call("/interop/echo", banca("702101", ""), "x".getBytes())).contains("<HDB_TRX_ID>TRX000001</HDB_TRX_ID>"));
	}

	/**
	 * Each payload becomes a text/xml container with content id payload-0, payload-1 and so on;
	 * the action chooses which listener runs.
	 */
	static EBXMLMessage message(String action, String... payloads) throws Exception {
		Vector containers = new Vector();
		for (int i = 0; i < payloads.length; i++) {
			PayloadContainer pCont = new PayloadContainer();
			pCont.setContentID("payload-" + i);
			pCont.setPayload(new ByteArrayDataSource(payloads[i], "text/xml"));
			pCont.setContentType("text/xml");
			containers.add(pCont);
		}
		EBXMLMessageFactory factory = (EBXMLMessageFactory) MshTestServer.connection().createMessageFactory("ebxml");
		return (EBXMLMessage) factory.createMessage("cpa-interop", MshTestServer.A, MshTestServer.B, "urn:services:interop", action, null, containers);
	}

	@Test
	public void listenerRepliesWithANewMessage() throws Exception {
		EBXMLMessage msg = message("Test12Send", "<order>12</order>");
		String id = msg.getMessageId();
		MshTestServer.connection().sendMessage(msg);
		MshTestServer.await(() -> !RecordingListener.about(id, true).isEmpty());
		// The listener's answer is a new message that refers back to the sent id, with action
		// Test12Receive.
		assertEquals("Test12Receive", RecordingListener.about(id, true).get(0).action);
	}

	@Test
	public void stressListenerInsertsARow() throws Exception {
		EBXMLMessage msg = message("Stress11", "<order>stress</order>");
		// The stress listener keys its row by the conversation id, which the query below matches
		// against msg_id.
		String conversation = msg.getConversationId();
		MshTestServer.connection().sendMessage(msg);
		String[] state = new String[1];
		MshTestServer.await(() -> {
			try (Connection con = anylink.getConnection()) {
				PreparedStatement ps = con.prepareStatement("SELECT state FROM AL_STRESS_TAB WHERE msg_id = ?");
				ps.setString(1, conversation);
				ResultSet rs = ps.executeQuery();
				// Captures state only when a row exists and its state is non-null, so the wait
				// ends only once the row is complete.
				return rs.next() && (state[0] = rs.getString(1)) != null;
			} catch (java.sql.SQLException e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("10", state[0]);
	}

	@Test
	public void batchListenersSaveTheDataFile() throws Exception {
		// The first payload is the banca header and the second holds the batch data.
		MshTestServer.connection().sendMessage(message("Batch", banca("702101", ""), "ebxml batch"));
		File batch = new File("target/interop/batch/081_702101_" + DATE + ".dat");
		// Waiting for the full length ensures the file is completely written before it is read.
		MshTestServer.await(() -> batch.exists() && batch.length() == "ebxml batch".length());
		assertEquals("ebxml batch", FileUtils.readFileToString(batch, "UTF-8"));

		// BatchGW goes through the engine: the file is written as DATE_biz.dat under unify, and
		// then the success callback fires.
		MshTestServer.connection().sendMessage(message("BatchGW", banca("702101", ""), "unified batch"));
		MshTestServer.await(() -> Callback.path != null);
		File unified = new File("target/interop/unify/" + DATE + "_702101.dat");
		assertEquals(unified.getPath() + "|702101|702101", Callback.path);
		assertEquals("unified batch", FileUtils.readFileToString(unified, "UTF-8"));
		// Log rows are pipe-separated: INSERT rows for INST01 and APPL01, and an UPDATE row with
		// fail code 0000, the engine's success code, and the data file path.
		String log = FileUtils.readFileToString(new File(MshTestServer.DIR, "anylink/log/batchfile.log"), "UTF-8");
		assertTrue(log.contains("INSERT|INST01|APPL01|"));
		assertTrue(log.contains("|9|0000|" + unified.getPath()));
	}

	@Test
	public void requestFlowEncryptsAndSignsTheOutgoingMessage() throws Exception {
		File store = new File(MshTestServer.DIR, "keys/msh.jks");
		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "changeit".toCharArray());
		}
		// These system properties name the signing key and the recipient certificate (Base64 of
		// its encoding) used by the outgoing flow.
		System.setProperty("signgate.keystore", store.getPath());
		System.setProperty("signgate.password", "changeit");
		System.setProperty("signgate.alias", "partya");
		System.setProperty("signgate.recipient.cert", Base64.getEncoder().encodeToString(keys.getCertificate("partyb").getEncoded()));
		EBXMLMessage msg = message("DsigSend", "<order>dsig</order>");
		// Runs the outgoing flow on msg in place; the asserts below show it signs the message and
		// encrypts its payload.
		MessagingUtils.submitMessageToConsumer(msg);
		msg.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		assertTrue(out.toString("UTF-8").contains("<ds:SignatureValue>"));
		// the posted signature verifies as the receiving MSH checks it
		EBXMLMessage posted = (EBXMLMessage) new EBXMLMessageFactory().createMessage(
			new ByteArrayDataSource(out.toByteArray(), msg.getMimeHeaders().getHeader("Content-Type")[0]));
		assertTrue(DsigUtils.verify(posted, null));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document encrypted = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
			msg.getPayloadContainer("ebxmlpayload00@g2b.co.kr").getPayloadBytes()));
		XMLCipher cipher = XMLCipher.getInstance();
		// Initialized without a data key; the key-encryption key set next unwraps the key carried
		// in the encrypted payload, and the decrypted text must be the original dsig.
		cipher.init(XMLCipher.DECRYPT_MODE, null);
		cipher.setKEK((PrivateKey) keys.getKey("partyb", "changeit".toCharArray()));
		assertEquals("dsig", cipher.doFinal(encrypted, encrypted.getDocumentElement()).getDocumentElement().getTextContent());
	}
}
