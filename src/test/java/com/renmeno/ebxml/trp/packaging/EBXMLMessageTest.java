/*
 * Round-trips an ebXML message through its MIME form. build() makes a message with one XML
 * payload, one binary payload and an AckRequested; write() serializes it; parse() reads the bytes
 * back with the Content-Type written at send time. One test compares every header value and both
 * payloads after parsing, and the other damages the serialized header and expects either an error
 * list or a SOAP fault.
 */
package com.renmeno.ebxml.trp.packaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.mime.EBXMLMimeMultipart;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.xml.soap.MimeHeaders;

import org.junit.Test;

public class EBXMLMessageTest {

	static EBXMLMessage build() throws Exception {
		Vector from = new Vector();
		from.add(new PartyId("urn:partyA"));
		Vector to = new Vector();
		to.add(new PartyId("urn:partyB"));
		Vector payloads = new Vector();
		payloads.add(new PayloadContainer(new ByteArrayDataSource("<order>1</order>", "text/xml")));
		// Bytes 0 and 255 show that binary payloads come back byte for byte, not through a text
		// encoding.
		payloads.add(new PayloadContainer(new ByteArrayDataSource(new byte[] {0, 1, 2, (byte) 255}, "application/octet-stream")));
		return MshUtils.createEBXMLMessage(null, "cpa-sample", "conv-1", new Service("urn:services:sample"),
			"OneWay", new From(from, "Sender"), new To(to, "Receiver"), payloads, false, false, null, new AckRequested());
	}

	static byte[] write(EBXMLMessage msg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		return out.toByteArray();
	}

	static EBXMLMessage parse(byte[] bytes, String contentType) throws Exception {
		MimeHeaders headers = new MimeHeaders();
		// The Content-Type carries the multipart boundary, so parsing needs the header that was
		// written with the message.
		headers.addHeader("Content-Type", contentType);
		return new EBXMLMessage(new ByteArrayInputStream(bytes), headers);
	}

	@Test
	public void writtenMessageParsesBackWithSameValues() throws Exception {
		EBXMLMessage msg = build();
		byte[] bytes = write(msg);
		String contentType = msg.getMimeHeaders().getHeader("Content-Type")[0];

		EBXMLMessage back = parse(bytes, contentType);
		assertEquals(msg.getMessageId(), back.getMessageId());
		assertEquals("cpa-sample", back.getCPAId());
		assertEquals("conv-1", back.getConversationId());
		assertEquals("urn:services:sample", back.getServiceValue());
		assertEquals("OneWay", back.getAction());
		assertEquals("urn:partyA", back.getFirstFromPartyId());
		assertEquals("urn:partyB", back.getFirstToPartyId());
		assertTrue(back.isExpectsAcknowledgment());
		assertEquals(2, back.getEBXMLEnvelope().getEBXMLEnvelopeBody().getManifest().getNumberReferences());
		assertEquals(2, back.getNumberPayloads());
		assertEquals("<order>1</order>", new String(back.getPayloadContainer(0).getPayloadBytes(), "UTF-8"));
		assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, back.getPayloadContainer(1).getPayloadBytes());
		// A well-formed message gives no error list.
		assertEquals(null, back.checkForErrorList(null));

		EBXMLMimeMultipart mime = new EBXMLMimeMultipart(new ByteArrayDataSource(bytes, contentType), null);
		// Three MIME parts: the SOAP envelope plus the two payloads that the manifest's two
		// references point to.
		assertEquals(3, mime.getCount());
		assertTrue(new String(bytes, "UTF-8").contains("eb:MessageHeader"));
	}

	@Test
	public void brokenHeadersGiveErrorListOrFault() throws Exception {
		EBXMLMessage msg = build();
		// ISO-8859-1 maps every byte to one char, so the text edits below leave the binary payload
		// intact when turned back into bytes.
		String text = new String(write(msg), "ISO-8859-1");
		String contentType = msg.getMimeHeaders().getHeader("Content-Type")[0];

		EBXMLMessage wrongVersion = parse(text.replaceFirst("eb:version=\"2.0\"", "eb:version=\"1.0\"")
			.getBytes("ISO-8859-1"), contentType);
		ErrorList errors = wrongVersion.checkForErrorList(null);
		assertNotNull(errors);
		// The wrong version is reported as an error list whose highest severity is Error, not as
		// an exception.
		assertTrue(errors.isHighestSeverityError());

		try {
			// (?s) lets the dot match line breaks, so the whole MessageData element is removed
			// from the header.
			parse(text.replaceFirst("(?s)<eb:MessageData>.*</eb:MessageData>", "").getBytes("ISO-8859-1"), contentType);
			fail("MessageHeader without MessageData accepted");
		} catch (TRPSOAPException fault) {
			// EBXMLMessage wraps the header's Client fault into a Server fault
			assertEquals(TRPConstants.FAULT_CODE_CLIENT, ((TRPSOAPException) fault.getTargetException()).getFaultCode());
		}
	}
}
