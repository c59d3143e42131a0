/*
 * Answers each received stress-test message by sending a reply back to its sender. onMessage
 * optionally dumps the message, prints its routing fields and first payload size, and then calls
 * sendMessage. A failed send is printed and rethrown as a MessagingRuntimeException. sendMessage
 * swaps the two party ids, rewrites the action name, and builds a new ebXML message through a
 * provider connection. Its payloads come from Test12Listener.copyPayloads applied to the incoming
 * payload vector, and the message is then sent.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.messaging.EBXMLMessageFactory;
import com.renmeno.ebxml.trp.messaging.EBXMLProviderConnectionImpl;
import com.renmeno.ebxml.trp.messaging.MessagingRuntimeException;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;
import com.renmeno.ebxml.utils.MshConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;

public class StressTest12Listener implements OnewayListener
{
    /**
     * Read once per instance, when the listener is created.
     */
    private boolean logFlag = MshConfigUtil.getLogCheck();

/**
 * StressTest12Listener.java
 * Ping Pong 테스트의 1-2 케이스를 사용함
 */

	public void onMessage(SOAPMessage reqsoapmsg)
	{
		System.out.println("=========================================");
		System.out.println("              Test 1-2");
		System.out.println("-----------------------------------------");

		// The cast requires the runtime to deliver an EBXMLMessage; any other SOAPMessage type
		// throws ClassCastException here.
		EBXMLMessage reqmsg = (EBXMLMessage)reqsoapmsg;
		
		try
		{
			if (logFlag) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				reqmsg.writeTo(baos);
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				Utils.getStreamValue(bais);
			}
		}
		catch (SOAPException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		String cpaId         = reqmsg.getCPAId();
		String service       = reqmsg.getServiceValue();
		String action        = reqmsg.getAction();
		String fromPartyId   = reqmsg.getFirstFromPartyId();
		String toPartyId     = reqmsg.getFirstToPartyId();

		System.out.println("cpaId           = "+cpaId);
		System.out.println("from partyid    = "+fromPartyId);
		System.out.println("to partyid      = "+toPartyId);
		System.out.println("service         = "+service);
		System.out.println("action          = "+action);

		Vector payloads = reqmsg.getPayloads();

		System.out.println("num of payloads = "+payloads.size());

		if ( payloads.size() > 0 ) {

			PayloadContainer pcont = reqmsg.getPayloadContainer(0);
			byte[] bytes;
			try
			{
				bytes = pcont.getPayloadBytes();
				System.out.println("payload byte size = "+bytes.length);

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}

		System.out.println("===> Send a message to party '"+fromPartyId+"'");

		try
		{
			sendMessage(reqmsg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Rethrown unchecked because onMessage declares no checked exceptions; the closing
			// banner is then not printed.
			throw new MessagingRuntimeException (e);
		}

		System.out.println("=========================================");

	}

	public void sendMessage(EBXMLMessage ebmsg) 
		throws javax.xml.soap.SOAPException, 
			JAXMException,
			IOException,
			TRPSOAPException,
			TRPException 
	{
		String cpaId     = ebmsg.getCPAId();
		ebmsg.getServiceValue();
		String action    = ebmsg.getAction();
		// The reply's sender is the incoming receiver, and its receiver is the incoming sender.
		String fromPartyId = ebmsg.getFirstToPartyId();
		String toPartyId = ebmsg.getFirstFromPartyId();
		String serviceName = ebmsg.getServiceValue();
		ebmsg.getAction();

		// StringUtils.replace changes every occurrence. "OrderSend" becomes "OrderReceive", and
		// "PingRequest" becomes "PingResponse". A name that contains "Action", such as
		// "ActionRequest", keeps its name unless it also contains "Send". A null action throws
		// NullPointerException here.
		if ( action.indexOf("Send") > -1 ) {
			action    = StringUtils.replace(action, "Send", "Receive");
		} else if ( action.indexOf("Action") <= -1 && action.indexOf("Request") > -1 ) {
			action    = StringUtils.replace(action, "Request", "Response");
		}

		ProviderConnectionFactory pcf = ProviderConnectionFactory.newInstance();

		// The cast requires the factory to return this implementation, which supplies the "ebxml"
		// message factory used below.
		EBXMLProviderConnectionImpl pc = (EBXMLProviderConnectionImpl) pcf.createConnection();

		MessageFactory mf = pc.createMessageFactory("ebxml");

		SOAPMessage resmsg = 
			((EBXMLMessageFactory)mf).createMessage(cpaId, fromPartyId,
			toPartyId, serviceName, action, null, Test12Listener.copyPayloads(ebmsg.getPayloads()));

		EBXMLMessage msg = (EBXMLMessage)resmsg;

		// send a message
		pc.sendMessage(msg);

	} 

}
