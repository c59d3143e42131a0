/*
 * Servlet endpoint that gives each SOAP message to process on a new SOAPBatch and returns that
 * method's reply, printing banner lines around the call.
 */
package eb.interop;

import javax.xml.soap.SOAPMessage;

public class SAAJBatchReceive extends SAAJServlet {

	/**
	 * This holds the platform file separator, read from the system property when each instance is
	 * created.
	 */
	public final String fs = System.getProperty("file.separator");

	private String file_root;
	private String file_name;
	private String fromPartyId;
	private String biz_code;
    
    /**
     * If process throws, the stack trace is printed and the reply is a SOAP fault. The end lines
     * print either way.
     */
    public SOAPMessage onMessage(SOAPMessage message) {
		System.out.println("=========================================");
		System.out.println("              SOAPBatchReceive start             ");
		System.out.println("-----------------------------------------");
    	
		SOAPMessage responseMessage = null;
		
    	try {
            // A fresh SOAPBatch per request means no batch object is shared between calls.
            SOAPBatch sb = new SOAPBatch();
    		responseMessage = sb.process(message);
    		// This line prints only after process returns without throwing; it is not a check of
    		// what was written.
    		System.out.println("payload saved");
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		responseMessage = faultReply(e);
    	}
    	
		System.out.println("-----------------------------------------");
		
    	
		System.out.println("              SOAPBatchReceive end             ");
		System.out.println("=========================================");
    	
    	return responseMessage;
    }
    
}
