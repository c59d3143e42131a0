/*
 * Logs each acknowledgement received during stress testing. It stores the message id, conversation
 * id and status "20" in the stress table. When the configured log flag is set, it also prints the
 * whole serialised message. Errors are printed, and the end banner still prints.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.Utils;
import com.renmeno.ebxml.utils.MshConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class StressTestAckListener implements OnewayListener {

	/**
	 * Read once, when the listener instance is created, and printed at the start of each call.
	 */
	private boolean logFlag = MshConfigUtil.getLogCheck();

	public void onMessage(SOAPMessage msg) {
		System.out.println("=========================================");
		System.out.println("              Test Ack Listner Start");
		System.out.println("-----------------------------------------");
		System.out.println("logFlag = " + logFlag);

		EBXMLMessage reqmsg = (EBXMLMessage)msg;
		try {
			/* StressTestDBInput으로 msgId, convId, status 기록 (table: AL_STRESS_TAB) */
			StressTestDBInput.put(reqmsg.getMessageId(), reqmsg.getConversationId(), "20");
			// The dump runs only if the database insert above did not throw.
			if (logFlag) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				reqmsg.writeTo(baos);
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				byte baisBytes[] = Utils.getStreamValue(bais);			
				// The bytes are decoded with the platform default charset, so non-ASCII content
				// may print differently than it was sent.
				System.out.println(">> TestAckListener.onMessage = " + new String(baisBytes));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TRPException e) {
			e.printStackTrace();
		} catch (SOAPException e) {
			e.printStackTrace();
		}
		
		System.out.println("-----------------------------------------");
		System.out.println("              Test Ack Listner End");
		System.out.println("=========================================");
	}

}
