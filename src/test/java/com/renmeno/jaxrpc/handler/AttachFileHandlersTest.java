/*
 * Runs the client handler on an empty outgoing SOAP message configured with two file paths. The
 * result is serialized and parsed back as if it came off the wire. The server handler then runs on
 * that copy, and the saved files are compared byte for byte with the originals. Context is the
 * minimal SOAPMessageContext both handlers receive, keeping its properties in a HashMap. The
 * second test deletes the save folder, so saving must fail with JAXRPCException.
 */
package com.renmeno.jaxrpc.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The README's JAX-RPC example: the two handlers run as a JAX-RPC runtime runs them, the client
 * handler on an outgoing request, the server handler on the request as it arrives.
 */
public class AttachFileHandlersTest {

	/** The message context a JAX-RPC runtime hands to its handlers. */
	static class Context implements SOAPMessageContext {
		private SOAPMessage message;
		private Map properties = new HashMap();
		Context(SOAPMessage message) { this.message = message; }
		public SOAPMessage getMessage() { return message; }
		public void setMessage(SOAPMessage message) { this.message = message; }
		/**
		 * An empty array, so the handlers see no SOAP roles.
		 */
		public String[] getRoles() { return new String[0]; }
		public void setProperty(String name, Object value) { properties.put(name, value); }
		public Object getProperty(String name) { return properties.get(name); }
		public void removeProperty(String name) { properties.remove(name); }
		public boolean containsProperty(String name) { return properties.containsKey(name); }
		public Iterator getPropertyNames() { return properties.keySet().iterator(); }
	}

	/** The folder ServerAttachFileHandler writes to, relative to the working directory here. */
	static final File SAVED = new File("I:/jeus/Jeus42/webhome/servlet_home/webapps/soap/WEB-INF/data");

	@Test
	public void clientAttachesTheFilesAndServerSavesThem() throws Exception {
		Map config = new HashMap();
		// The handler config: absolute paths of two files in the working directory, later compared
		// with the saved copies.
		config.put("files", new String[] {new File("pom.xml").getAbsolutePath(), new File("README.md").getAbsolutePath()});
		ClientAttachFileHandler client = new ClientAttachFileHandler();
		client.init(new HandlerInfo(ClientAttachFileHandler.class, config, null));
		Context outgoing = new Context(MessageFactory.newInstance().createMessage());
		assertTrue(client.handleRequest(outgoing));

		SOAPMessage sent = outgoing.getMessage();
		// saveChanges fixes the MIME headers, including the multipart boundary, before the message
		// is written out.
		sent.saveChanges();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		sent.writeTo(wire);
		MimeHeaders headers = new MimeHeaders();
		// Only Content-Type is carried over; its boundary is what lets the parser split the
		// attachments again.
		headers.addHeader("Content-Type", sent.getMimeHeaders().getHeader("Content-Type")[0]);
		Context incoming = new Context(MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(wire.toByteArray())));

		// Emptied and recreated, so the comparison reads copies made by this run.
		FileUtils.deleteDirectory(SAVED);
		SAVED.mkdirs();
		ServerAttachFileHandler server = new ServerAttachFileHandler();
		server.init(new HandlerInfo(ServerAttachFileHandler.class, new HashMap(), null));
		assertTrue(server.handleRequest(incoming));
		// Each attachment must be saved under its original file name with identical bytes.
		for (String name : new String[] {"pom.xml", "README.md"})
			assertArrayEquals(FileUtils.readFileToByteArray(new File(name)), FileUtils.readFileToByteArray(new File(SAVED, name)));
	}

	@Test(expected = JAXRPCException.class)
	public void serverHandlerFailsWhenAnAttachmentCannotBeSaved() throws Exception {
		SOAPMessage msg = MessageFactory.newInstance().createMessage();
		// One attachment, while the folder is deleted and not recreated, so saving it must fail.
		msg.addAttachmentPart(msg.createAttachmentPart("data", "text/plain"));
		FileUtils.deleteDirectory(SAVED);
		ServerAttachFileHandler server = new ServerAttachFileHandler();
		server.init(new HandlerInfo(ServerAttachFileHandler.class, new HashMap(), null));
		server.handleRequest(new Context(msg));
	}
}
