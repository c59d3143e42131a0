package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.soap.SOAPMessage;

/**
 * This is an implementation of ReceiverHandler interface
 * using EJB. 
 */
public class ReceiverHandlerImpl implements ReceiverHandler {
    private static Logger _log = Logger.getTrpLogger(ReceiverHandlerImpl.class);
    private ReceiverMshLocalHome _mshHome;
    
    /**
     * Looks up the receiver MSH local home once, and every business method depends on it. Any
     * failure here surfaces only as a TRPException carrying the JNDI name and the original cause.
     * This includes a naming error, a failed cast or a lookup that returns null.
     */
    public ReceiverHandlerImpl() throws TRPException {
        super();
        try {
            Context connectionContext = new InitialContext();
            // Look up the local home of the receiver MSH bean
            if ( _log.isTrace() ) {
                _log.trace("trp.ebxml.log.0045", "java:comp/env/ejb/ReceiverMshLocal");
            }
            _mshHome = (ReceiverMshLocalHome) connectionContext.lookup("java:comp/env/ejb/ReceiverMshLocal");

            // Thrown inside the try on purpose. The catch below wraps it, so callers never see the
            // NullPointerException itself.
            if (_mshHome == null) {
                throw new NullPointerException("java:comp/env/ejb/ReceiverMshLocal not found!");
            }
        }
        catch (Throwable ex) {
            // The cause is logged only at debug level, but it stays attached to the TRPException
            // thrown next.
            if ( _log.isDebug() ) {
                _log.debug("trp.ebxml.log.0046", "java:comp/env/ejb/ReceiverMshLocal", ex);
            }
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0009",
                                                             "java:comp/env/ejb/ReceiverMshLocal"), ex);
        }
    }

    /**
     * Destructor 
     */
    public void destroy() {
        // After this every business method fails. create() on the null home throws
        // NullPointerException, and the catch-all turns that into a server SOAP fault.
        _mshHome = null;
    }

    /**
     * Processes a received message.
     *  
     *  @param msg The received message
     *  @param theCpa The appropriate CPA
     *  @param recProps Properties for the receiving end of the message
     *  @param rm Reference to the rm handler
     *  @param nr Reference to the nr handler.
     *  @return the result of the receiver MSH bean's processMessage
     */
    public SOAPMessage processMessage(EBXMLMessage msg,
                                      Cpa theCpa,
                                      MsProperty recProps,
                                      RmHandler rm,
                                      NrHandler nr) throws TRPSOAPException,TRPException {
        try {
            // A bean reference is taken from the home on every call, and none is kept in this
            // handler.
            ReceiverMshLocal msh = _mshHome.create();
            return msh.processMessage(msg,theCpa,recProps,rm,nr);
        }
        catch (TRPSOAPException ex) {
            throw ex;
        }
        catch (TRPException ex) {
            throw ex;
        }
        catch (Throwable t) {
            // Anything else is logged at error level and reported as a SOAP fault with code
            // FAULT_CODE_SERVER + ".Exception:" and the cause attached. That covers a
            // CreateException, a container EJBException or a runtime error.
            _log.error("trp.ebxml.log.0009", t);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:","", t);
        }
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
        try {
            ReceiverMshLocal msh = _mshHome.create();
            msh.sendAsyncAckMsg(theCpa,origMsg,ackMsg);
        }
        catch (TRPSOAPException ex) {
            throw ex;
        }
        catch (TRPException ex) {
            throw ex;
        }
        catch (Throwable t) {
            _log.error("trp.ebxml.log.0009", t);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:","", t);
        }
    }

    /**
     * Stores a synchronously returned message.
     * @param origMsg The original message
     * @param resMsg The message returned for it
     * @param theCpa The CPA
     * @param recProps Properties of the receiving end for this message
     * @param rm Reference to the rm handler
     */
    public void storeSyncMessageReturned(EBXMLMessage origMsg,
                                         EBXMLMessage resMsg,
                                         Cpa theCpa,
                                         MsProperty recProps,
                                         RmHandler rm) throws TRPSOAPException,TRPException {
        try {
            ReceiverMshLocal msh = _mshHome.create();
            msh.storeSyncMessageReturned(origMsg,resMsg,theCpa,recProps,rm);
        }
        catch (TRPSOAPException ex) {
            throw ex;
        }
        catch (TRPException ex) {
            throw ex;
        }
        catch (Throwable t) {
            _log.error("trp.ebxml.log.0009", t);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:","", t);
        }
    }
    
    /**
     * Reports a delivery failure
     * @param origMsgProps properties of the message whose delivery failed
     */
    public void reportDeliveryFailure(Properties origMsgProps) throws TRPSOAPException,TRPException {
        try {
            ReceiverMshLocal msh = _mshHome.create();
            msh.reportDeliveryFailure(origMsgProps);
        }
        catch (TRPException ex) {
            throw ex;
        }
        catch (Throwable t) {
            _log.error("trp.ebxml.log.0009", t);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:","", t);
        }
    }
    
    /**
     * Sends a message onto the Consumer.
     * @param msg the message
     * @param bSyncReply whether a sync reply from the consumer is expected
     */
    public SOAPMessage submitMessageToConsumer(EBXMLMessage msg, boolean bSyncReply) throws TRPSOAPException,TRPException {
        try {
            ReceiverMshLocal msh = _mshHome.create();
            return msh.submitMessageToConsumer(msg,bSyncReply);
        }
        catch (TRPSOAPException ex) {
            throw ex;
        }
        catch (TRPException ex) {
            throw ex;
        }
        catch (Throwable t) {
            _log.error("trp.ebxml.log.0009", t);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:","", t);
        }
    }

}
