package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.soap.SOAPMessage;

/**
 * This is an implementation of SenderHandler interface
 * using EJB. 
 */
public class SenderHandlerImpl implements SenderHandler {
    private static Logger _log = Logger.getTrpLogger(SenderHandlerImpl.class);
    private SenderMshLocalHome _mshHome;
    
    /**
     * Same lookup pattern as the receiver handler. A naming error, a failed cast or a null result
     * all end up as one TRPException naming java:comp/env/ejb/SenderMshLocal.
     */
    public SenderHandlerImpl() throws TRPException {
        super();
        try {
            Context connectionContext = new InitialContext(); 
           
            // Look up the local home of the sender MSH bean
            if ( _log.isTrace() ) {
                _log.trace("trp.ebxml.log.0045", "java:comp/env/ejb/SenderMshLocal");
            }
            _mshHome = (SenderMshLocalHome) connectionContext.lookup("java:comp/env/ejb/SenderMshLocal");

            // Raised inside the try so the catch-all below wraps it like any other lookup failure.
            if (_mshHome == null) {
                throw new NullPointerException("java:comp/env/ejb/SenderMshLocal not found!");
            }
        }
        catch (Throwable ex) {
            if ( _log.isDebug() ) {
                _log.debug("trp.ebxml.log.0046", "java:comp/env/ejb/SenderMshLocal", ex);
            }
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0009",
                                                             "java:comp/env/ejb/SenderMshLocal"), ex);
        }

    }

    /**
     * Destructor 
     */
    public void destroy() {
        // Later sendMessage or handleRmReturnedSyncMsg calls then fail. create() on the null home
        // throws NullPointerException, which is rethrown as a plain TRPException.
        _mshHome = null;
    }

    /**
     * Interface to send the given message.
     * @param theCpa  The cpa to use for the send
     * @param toCpaProps  Properties of the to-channel to use for the send
     * @param msg  The soap message to send
     * @param receiverURI  The receiver uri to send to.
     * @return SOAPMessage  The soap message response, or null if it cant
     */
    public SOAPMessage sendMessage(Cpa theCpa,
                                   MsProperty toCpaProps,
                                   SOAPMessage msg,
                                   String receiverURI) throws TRPSOAPException, TRPException {
        try {
            // A new bean reference is taken from the home on each call, and nothing is cached.
            SenderMshLocal smsh = _mshHome.create();
            return smsh.sendMessage(theCpa,toCpaProps,msg,receiverURI);
        }
        catch (TRPSOAPException ex) {
            throw ex;
        }
        catch (TRPException ex) {
            throw ex;
        }
        catch (Throwable t) {
            // Unlike the receiver side, other failures are logged only when debug is enabled. They
            // become a plain TRPException, not a SOAP server fault.
            if (_log.isDebug()) 
                _log.debug("trp.ebxml.log.0001", "SenderHandlerImpl.sendMessage FAILED.", t);
            throw new TRPException("SenderHandlerImpl.sendMessage failed.",t);
        }    
    }
    
    /**
     * Causes the given synchronous reply message to be handled
     * synchronously, i.e. so we dont have to resend it and incur extra
     * overhead.
     * @param replyMsg A soap reply message. May be an error,
     * synchronous acknowledgement, or a reply document.
     * @param origMsgProps Properties of the message that this message is in respose to.
     * This information should be provided if at all possible for
     * efficiency's sake.
     */
    public void handleRmReturnedSyncMsg(SOAPMessage replyMsg, Properties origMsgProps) throws TRPSOAPException, TRPException {
        try {
            SenderMshLocal smsh = _mshHome.create();
            smsh.handleRmReturnedSyncMsg(replyMsg,origMsgProps);
        }
        catch (TRPSOAPException ex) {
            throw ex;
        }
        catch (TRPException ex) {
            throw ex;
        }
        catch (Throwable t) {
            // Same handling as sendMessage, and the cause is kept in the TRPException.
            if (_log.isDebug()) 
                _log.debug("trp.ebxml.log.0001", "SenderHandlerImpl.handleRmReturnedSyncMsg FAILED.", t);
            throw new TRPException("SenderHandlerImpl.handleRmReturnedSyncMsg failed.",t);
        }    
    }
}
