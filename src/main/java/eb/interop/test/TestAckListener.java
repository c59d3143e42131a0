/*
 * Dumps each one-way message it receives. It always prints start and end markers and the log flag.
 * When the flag is true, it serializes the whole message, prints the text, and hands the same text
 * to a LogWriter thread.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.Utils;
import com.renmeno.ebxml.utils.LogWriter;
import com.renmeno.ebxml.utils.MshConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * This class demostrates message oriented programming in ebXML message service environment.
 */
public class TestAckListener  implements OnewayListener {

	/**
	 * The field is initialised once per listener instance, so a later change to the setting
	 * affects only listeners created afterwards.
	 */
	private boolean logFlag = MshConfigUtil.getLogCheck();
	
	/* 
	 * @see javax.xml.messaging.OnewayListener#onMessage(javax.xml.soap.SOAPMessage)
	 */
	public void onMessage(SOAPMessage msg) {
		System.out.println("=========================================");
		System.out.println("              Test Ack Listner Start");
		System.out.println("-----------------------------------------");
		
		System.out.println("logFlag = " + logFlag);
		
		EBXMLMessage reqmsg = (EBXMLMessage)msg;
		
		try {
			if(logFlag) {
				// Write SOAP Message on Log File from JAXM MessageProvider.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// SOAPMessage.writeTo serializes the full message into memory. The bytes are read
				// back through a stream and decoded with the platform default charset.
				reqmsg.writeTo(baos);
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				byte[] baisBytes = Utils.getStreamValue(bais);
				
				System.out.println(">> TestAckListener.onMessage = " + new String(baisBytes));

				// write the message to the log in a separate thread
				new LogWriter(TestAckListener.class, new String(baisBytes)).start();
			}
		} catch (IOException e) {
			// Serialization failures are only printed, so the end markers still appear and the
			// listener returns normally.
			e.printStackTrace();
		} catch (SOAPException e) {
			e.printStackTrace();
		}
		
		System.out.println("-----------------------------------------");
		System.out.println("              Test Ack Listner End");
		System.out.println("=========================================");
	}
}
