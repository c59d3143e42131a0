package eb.interop;

import javax.xml.soap.SOAPMessage;

public class SAAJBatchReceive extends SAAJServlet {

	public final String fs = System.getProperty("file.separator");

	private String file_root;
	private String file_name;
	private String fromPartyId;
	private String biz_code;
    
    /**
     * If process throws, the stack trace is printed and null is returned. The "payload saved" and
     * end lines print either way.
     */
    public SOAPMessage onMessage(SOAPMessage message) {
		System.out.println("=========================================");
		System.out.println("              SOAPBatchReceive start             ");
		System.out.println("-----------------------------------------");
    	
		SOAPMessage responseMessage = null;
		
    	try {
            SOAPBatch sb = new SOAPBatch();
    		// Uses the same SOAPBatch.process path as the ebXML listener, but here its SOAPMessage
    		// result is sent back as the reply.
    		responseMessage = sb.process(message);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
		System.out.println("payload saved");
		System.out.println("-----------------------------------------");
		
    	
		System.out.println("              SOAPBatchReceive end             ");
		System.out.println("=========================================");
    	
    	return responseMessage;
    }
    
}
