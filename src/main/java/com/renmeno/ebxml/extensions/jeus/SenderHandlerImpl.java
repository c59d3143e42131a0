/*
 * Each sender-side operation creates a new SenderMsh, forwards the call to it and destroys it in a
 * finally block, so no sending state is kept between calls. Declared TRP exceptions pass through
 * unchanged. Any other Throwable is logged only at debug level and is wrapped in a plain
 * TRPException naming the failed method, not in a SOAP fault as on the receiving side.
 */
package com.renmeno.ebxml.extensions.jeus;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.msh.SenderHandler;
import com.renmeno.ebxml.trp.msh.SenderMsh;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.xml.soap.SOAPMessage;

/**
 * This class implements the com.renmeno.ebxml.trp.msh.SenderHandler
 * by delegating each call to a new SenderMsh instance.
 */
public class SenderHandlerImpl implements SenderHandler {
    private static Logger _log = Logger.getTrpLogger(SenderHandlerImpl.class);

    /**
     * No-Arg Constructor
     */
    public SenderHandlerImpl() throws TRPException {
    }

    public void destroy() {
    }

    /**
     * Sends a Message to a recipient.
     */
    public SOAPMessage sendMessage(Cpa theCpa, MsProperty toCpaProps,
        SOAPMessage msg, String receiverURI)
        throws TRPSOAPException, TRPException {
        // Left null until construction succeeds, so the finally block skips destroy when new
        // SenderMsh() itself fails.
        SenderMsh msh = null;
        try {
            // Create a SenderMsh instance when sending a message.
            msh = new SenderMsh();
            // SenderMsh is destroyed only after it has produced the reply returned here.
            return msh.sendMessage(theCpa, toCpaProps, msg, receiverURI);
        } catch (TRPSOAPException ee) {
            throw ee;
        } catch (TRPException ee) {
            throw ee;
        } catch (Throwable ee) {
            // The check keeps unexpected failures out of the log unless debug is enabled; the
            // wrapped exception below is thrown either way.
            if (_log.isDebug()) {
                _log.debug("trp.ebxml.log.0001",
                    "SenderHandlerImpl.sendMessage FAILED.", ee);
            }
            // The original Throwable is kept as the cause, so the caller can still inspect the
            // underlying failure.
            throw new TRPException("SenderHandlerImpl.sendMessage failed.", ee);
        } finally {
            // release the SenderMsh
            if (msh != null) {
                msh.destroy();
                msh = null;
            }
        }
    }
        
    /**
     * Handles a synchronous reply returned for a reliably sent message.
     */
    public void handleRmReturnedSyncMsg(SOAPMessage replyMsg, Properties origMsgProps)
    	throws TRPSOAPException, TRPException {
		SenderMsh msh = null;
		try {
			msh = new SenderMsh();
			msh.handleRmReturnedSyncMsg(replyMsg, origMsgProps);
		} catch (TRPSOAPException ee) {
		    throw ee;
		} catch (TRPException ee) {
		    throw ee;
		} catch (Throwable ee) {
			if (_log.isDebug()) {
				_log.debug("trp.ebxml.log.0001","SenderHandlerImpl.handleRmReturnedSyncMsg FAILED.",ee);
			}
		    throw new TRPException("SenderHandlerImpl.handleRmReturnedSyncMsg failed.",ee);
		} finally {
			// release the SenderMsh
			if (msh != null) {msh.destroy();msh = null;}
		}
    }
}
