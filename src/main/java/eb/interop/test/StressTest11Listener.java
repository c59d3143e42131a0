/*
 * Records the arrival of a stress-test message and prints its routing details. onMessage first
 * stores the conversation id with status "10" through StressTestDBInput. When the configured log
 * flag is set, it also serialises the whole message. It then prints the CPA id, parties, service,
 * action, payload count and the first payload's byte size. Database and I/O errors are printed and
 * do not stop the printing that follows.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.Utils;
import com.renmeno.ebxml.utils.MshConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class StressTest11Listener implements OnewayListener
{

        /**
         * Read once, when the listener instance is created; a later configuration change does not
         * reach an existing instance.
         */
        private boolean logFlag = MshConfigUtil.getLogCheck();


/**
 * StressTest11Listener.java
 * StressTest를 위한 Listener
 * 
 * Ping Pong 테스트의 1-1/4-1/4-2 케이스에 사용함
 * StressTestDBInput.put()을 이용해 status table에 기록을 함
 */

	public void onMessage(SOAPMessage msg)
	{
		System.out.println("=========================================");
		System.out.println("              Test 1-1/4-1/4-2");
		System.out.println("-----------------------------------------");

		EBXMLMessage reqmsg = (EBXMLMessage)msg;

		try
		{
			// Status "10" marks receipt in this case, while the ack listener writes "20". If this
			// insert throws, the log dump below is skipped.
			StressTestDBInput.put(reqmsg.getConversationId(), "10");
			if (logFlag) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The message is serialised into memory so its full wire form can be read back as
				// a stream.
				reqmsg.writeTo(baos);
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				Utils.getStreamValue(bais);
			}
		}
		catch (SOAPException e)
		{
			e.printStackTrace();
		}
		catch (TRPException e)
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

		// Only the first payload is sized; with an empty vector the size line is left out.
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

		System.out.println("=========================================");

	}

}
