package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.cpa.MsProperty;

import javax.xml.soap.SOAPMessage;

/**
 *  * MessageHolder class stores Messages and delivery destination information
 *  * temporarily.
 *  * <p>
 *  * + 1. stores toCpaProps and message and receiverURI
 *  * <p>
 */

public class MessageHolder {
  // Set of CPA-specific properties for the destination CPA.
  public MsProperty _toCpaProps;
  // The message which needs to be continued outbound
  public SOAPMessage _msg;
  // Delivery destination
  public String _receiverURI;

 /**
  * constructor. just store parameter to member variables
  * @param toCpaProps
  * @param msg
  * @param receiverURI
  */
  public MessageHolder(MsProperty toCpaProps, SOAPMessage msg, String receiverURI) {
    // References are stored as given and not copied, so later changes to msg show through this
    // holder.
    super();
    _toCpaProps = toCpaProps;
    _msg = msg;
    _receiverURI = receiverURI;
  } // constructor


 /**
  * 
  * @param msg
  */
  public MessageHolder(SOAPMessage msg) {
    // _toCpaProps and _receiverURI stay null with this constructor.
    super();
    _msg = msg;
  } // constructor


 /**
  * release member variables
  */
  public void destroy() {
    // This drops the references only. The SOAP message itself is not destroyed.
    _toCpaProps = null;
    _msg=null;
    _receiverURI=null;
  } // destroy
} // class MessageHolder
