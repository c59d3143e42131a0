package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.ejb.SessionContext;
import javax.xml.soap.SOAPMessage;

/**
 * Bean implementation class for Enterprise Bean: ReceiverMsh
 */
public class ReceiverMshLocalBean implements javax.ejb.SessionBean {

    // Logger
    private static Logger _log = Logger.getTrpLogger(ReceiverMshLocalBean.class);
       
    /**
     * Created in ejbCreate and cleared in ejbRemove. Each business method checks it first, so a
     * call without a live ReceiverMsh fails with a TRPException naming the method, not a
     * NullPointerException.
     */
    private ReceiverMsh _msh = null;
    
    public void ejbCreate() throws javax.ejb.EJBException, javax.ejb.CreateException {
        // Each bean instance owns exactly one ReceiverMsh, which ejbRemove releases again.
        _msh = new ReceiverMsh();
    }


    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbActivate()
     */
    public void ejbActivate() throws javax.ejb.EJBException {
        // empty body
    }

    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbPassivate()
     */
    public void ejbPassivate() throws javax.ejb.EJBException {
        //empty body
    }

    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbRemove()
     */
    public void ejbRemove() throws javax.ejb.EJBException {
        // The null check makes a repeated ejbRemove harmless, since destroy runs at most once per
        // ReceiverMsh. The cleared field then trips the guards in the business methods.
        if (_msh != null) {
            _msh.destroy();
            _msh = null;
        }
    }
    
    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    public void setSessionContext(SessionContext context) throws javax.ejb.EJBException {
        //empty body
    }
  
    /**
     * Processes a received message.
     *  
     *  @param msg The received message
     *  @param theCpa The appropriate CPA
     *  @param recProps Properties for the receiving End of the message
     *  @param rm Reference to the rm handler
     *  @param nr Reference to the nr handler.
     *  @return a Soap message to send back as a response, or null if nothing to send back 
     */
    public SOAPMessage processMessage(EBXMLMessage msg,
                                      Cpa theCpa,
                                      MsProperty recProps,
                                      RmHandler rm,
                                      NrHandler nr) throws javax.ejb.EJBException, TRPSOAPException,TRPException {
        // The same guard opens every business method, and the message prefix tells which entry
        // point was hit.
        if ( _msh == null ) {
            throw new TRPException("processMessage: ReceiverMsh was null!");
        }
        // Whatever ReceiverMsh returns is passed back as is, including null when there is nothing
        // to send back.
        return _msh.processMessage(msg,theCpa,recProps,rm,nr);
    }

    /**
     * Sends a response message (whether an ack or error) for an
     * asynchronous send.
     * @param theCpa The CPA
     * @param origMsg The original message
     * @param ackMsg The acknowledgment message
     */
    public void sendAsyncAckMsg(Cpa theCpa,
                                EBXMLMessage origMsg,
                                EBXMLMessage ackMsg) throws TRPSOAPException,TRPException {
        if ( _msh == null ) {
            throw new TRPException("sendAsyncAckMsg: ReceiverMsh was null!");
        }
        _msh.sendAsyncAckMsg(theCpa,origMsg,ackMsg);
    }
 
    /**
     * Stores and returns a synchronous acknowledgement/response
     * message, which is not necessarily an ack but may be an
     * error or a new document.
     * @param theCpa The CPA
     * @param origMsg The oringal message which this is in response to.
     * @param resMsg The result message handled synchronously based on
     * the original message. May be an error, acknowlegement, or new document. 
     * @param recProps Properties of the receiving end for this message
     * @param rm Reference to rm handler
     */
    public void storeSyncMessageReturned(EBXMLMessage origMsg,
                                         EBXMLMessage resMsg,
                                         Cpa theCpa,
                                         MsProperty recProps,
                                         RmHandler rm) throws javax.ejb.EJBException, TRPSOAPException,TRPException {
        if ( _msh == null ) {
            throw new TRPException("storeSyncMessageReturned: ReceiverMsh was null!");
        }
        _msh.storeSyncMessageReturned(origMsg,resMsg,theCpa,recProps,rm);
    }

    /**
     * Reports a delivery failure
     * @param origMsgProps properties of the message whose delivery failed
     */
    public void reportDeliveryFailure(Properties origMsgProps) throws javax.ejb.EJBException, TRPException {
        if ( _msh == null ) {
            throw new TRPException("reportDeliveryFailure: ReceiverMsh was null!");
        }
        _msh.reportDeliveryFailure(origMsgProps);
    }  

    /**
     * Sends a message onto the Consumer.
     * @param msg the message
     * @param bSyncReply Specifies whether a sync reply returned by the consumer
     *                   is expected or not.
     * @return a soap message for a sync response or errors, or null otherwise
     */
    public SOAPMessage submitMessageToConsumer(EBXMLMessage msg, boolean bSyncReply) throws javax.ejb.EJBException, TRPSOAPException,TRPException {
        if ( _msh == null ) {
            throw new TRPException("submitMessageToConsumer: ReceiverMsh was null!");
        }
        // bSyncReply is handed on unchanged. The result is null unless a sync reply or an error
        // comes back from the consumer.
        return _msh.submitMessageToConsumer(msg,bSyncReply);
    }
}
