/*
 * Each receiver-side MSH operation builds a fresh ReceiverMsh, passes its arguments straight
 * through and destroys that instance in a finally block, whether the call returns or throws. No
 * ReceiverMsh outlives a call or is shared between calls. TRPSOAPException and TRPException reach
 * the caller unchanged. Any other Throwable is logged under message key trp.ebxml.log.0009 and
 * rethrown as a TRPSOAPException whose fault code is the server fault code plus ".Exception:". The
 * handler itself keeps only the static logger, so construction and destroy have nothing to set up
 * or release.
 */
package com.renmeno.ebxml.extensions.jeus;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.NrHandler;
import com.renmeno.ebxml.trp.msh.ReceiverHandler;
import com.renmeno.ebxml.trp.msh.ReceiverMsh;
import com.renmeno.ebxml.trp.msh.RmHandler;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.xml.soap.SOAPMessage;

/** This class implements the com.renmeno.ebxml.trp.msh.ReceiverHandler
 *  by delegating each call to a new ReceiverMsh instance.
 */
public class ReceiverHandlerImpl implements ReceiverHandler {
	/**
	 * Shared by every method for the error log of unexpected failures. It is only written when a
	 * non-TRP Throwable is caught.
	 */
	private static Logger _log = Logger.getTrpLogger(ReceiverHandlerImpl.class);

	/**
	 *  No-Arg Constructor
	*/
	public ReceiverHandlerImpl() throws TRPException {
	}

	public void destroy() {}

	public SOAPMessage processMessage (
		 EBXMLMessage msg, Cpa theCpa, MsProperty recProps, RmHandler rm, NrHandler nr)
		 throws TRPSOAPException, TRPException {
		// Starts as null so the finally block can tell whether construction succeeded. If new
		// ReceiverMsh() throws, there is no instance to destroy.
		ReceiverMsh msh = null;
		try {
			msh = new ReceiverMsh();
			// The reply is returned from inside the try, so the finally block still destroys the
			// ReceiverMsh after the result has been computed.
			return msh.processMessage(msg, theCpa, recProps, rm, nr);
		}
		catch (TRPSOAPException ee) {
			// Both declared types are rethrown before the Throwable clause so they are not logged
			// again or rewrapped.
			throw ee;
		} catch (TRPException ee) {
			throw ee;
		} catch (Throwable ee) {
		    _log.error("trp.ebxml.log.0009",ee);
		    // This catches unchecked exceptions and Errors too, so callers only ever see the two
		    // declared exception types. For example, a NullPointerException raised inside
		    // ReceiverMsh becomes a TRPSOAPException with that exception as its cause.
		    throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
		} finally {
			// release the ReceiverMsh
			if (msh != null) {msh.destroy();msh = null;}
		}
	}
	
	public void sendAsyncAckMsg (Cpa theCpa, EBXMLMessage origMsg, EBXMLMessage ackMsg)
		 throws TRPSOAPException, TRPException {
		ReceiverMsh msh = null;
		try {
			msh = new ReceiverMsh();
			msh.sendAsyncAckMsg(theCpa,origMsg,ackMsg);
		} catch (TRPSOAPException ee) {
			throw ee;
		} catch (TRPException ee) {
			throw ee;
		} catch (Throwable ee) {
		    _log.error("trp.ebxml.log.0009",ee);
		    throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
		} finally {
			// release the ReceiverMsh
			if (msh != null) {msh.destroy();msh = null;}
		}
		return;
	}
	public void storeSyncMessageReturned (EBXMLMessage origMsg, EBXMLMessage resMsg, 
		   Cpa theCpa, MsProperty toCpaProps, RmHandler rm)
		 throws TRPSOAPException, TRPException {
		ReceiverMsh msh = null;
		try {
			msh = new ReceiverMsh();
			msh.storeSyncMessageReturned(origMsg,resMsg,theCpa,toCpaProps,rm);
		} catch (TRPSOAPException ee) {
			throw ee;
		} catch (TRPException ee) {
			throw ee;
		} catch (Throwable ee) {
		    _log.error("trp.ebxml.log.0009",ee);
		    throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
		} finally {
			// release the ReceiverMsh
			if (msh != null) {msh.destroy();msh = null;}
		}
	}
	/* for Async delivery failure to be notified to the sender */
	public void reportDeliveryFailure(Properties origMsgProps) throws TRPSOAPException, TRPException {
		ReceiverMsh msh = null;
		try {
			msh = new ReceiverMsh();
			// Carries the original message's properties, so an asynchronous delivery failure can
			// be reported to the sender.
			msh.reportDeliveryFailure(origMsgProps);
		} catch (TRPException ee) {
			throw ee;
		} catch (Throwable ee) {
		    _log.error("trp.ebxml.log.0009",ee);
		    throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
		} finally {
			// release the ReceiverMsh
			if (msh != null) {msh.destroy();msh = null;}
		}
	}
	public SOAPMessage submitMessageToConsumer (EBXMLMessage msg, boolean bSyncReply)
		 throws TRPSOAPException, TRPException {
		ReceiverMsh msh = null;
		try {
			msh = new ReceiverMsh();
			// Whether a SOAP reply is produced depends on bSyncReply and is decided inside
			// ReceiverMsh.
			return msh.submitMessageToConsumer(msg, bSyncReply);
		} catch (TRPSOAPException ee) {
			throw ee;
		} catch (TRPException ee) {
			throw ee;
		} catch (Throwable ee) {
		    _log.error("trp.ebxml.log.0009",ee);
		    throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
		} finally {
			// release the ReceiverMsh
			if (msh != null) {msh.destroy();msh = null;}
		}
	}
}
