package com.renmeno.ebxml;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

/**
 * One-way, ack and error consumer of the tests' reliable CPAs: notes what it gets (the MSH destroys
 * a received message once its consumer returns).
 */
public class RecordingListener implements OnewayListener {

	public static class Seen {
		public String messageId, refToMessageId, action, errorList;
		public boolean acknowledgment, signature;
		public byte[] payload;
	}

	public static final List<Seen> RECEIVED = new ArrayList<Seen>();

	public void onMessage(SOAPMessage msg) {
		EBXMLMessage ebmsg = (EBXMLMessage) msg;
		Seen seen = new Seen();
		seen.messageId = ebmsg.getMessageId();
		seen.refToMessageId = ebmsg.getRefToMessageId();
		seen.action = ebmsg.getAction();
		seen.acknowledgment = ebmsg.hasAcknowledgment();
		seen.signature = ebmsg.hasSignature();
		try {
			if (ebmsg.isPayloads())
				seen.payload = ebmsg.getPayloadContainer(0).getPayloadBytes();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		if (ebmsg.hasErrorList())
			seen.errorList = ebmsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getErrorList().toString();
		synchronized (RECEIVED) {
			RECEIVED.add(seen);
		}
	}

	/** What was received with that MessageId (refTo false) or RefToMessageId (refTo true). */
	public static List<Seen> about(String msgId, boolean refTo) {
		List<Seen> found = new ArrayList<Seen>();
		synchronized (RECEIVED) {
			for (Seen m : RECEIVED)
				if (msgId.equals(refTo ? m.refToMessageId : m.messageId))
					found.add(m);
		}
		return found;
	}
}
