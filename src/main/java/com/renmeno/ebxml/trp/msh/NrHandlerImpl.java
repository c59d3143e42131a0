/*
 * Implements the non-repudiation handler by logging only: storeInNR writes a trace line describing
 * a non-null message, and the data source and target URL go unused. The constructor and destroy
 * keep no state.
 */
package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

public class NrHandlerImpl implements NrHandler {

	private static Logger _log =
		Logger.getTrpLogger(NrHandlerImpl.class);

	public NrHandlerImpl() throws TRPException {
		if (_log.isTrace())
			_log.trace(
				"trp.ebxml.log.0001",
				"NrHandler: loaded.");
	}

	/**
	 *  Invoke this method to pass a message to be non-repudiated.
	 */
	public void storeInNR(
		EBXMLMessage msg,
		ByteArrayDataSource bas,
		String toURL,
		boolean bReceived)
		throws TRPSOAPException, TRPException {
		// A null message is ignored without error, so callers get no exception for it.
		if (msg != null) {
			// bReceived only chooses whether the log says "received" or "sent".
			if (_log.isTrace())
				_log.trace(
					"trp.ebxml.log.0001",
					"storeInNR: Storing "
						+ (bReceived == true ? "received" : "sent")
						+ " message in Non-repudiation:"
						+ ":\n\t uid = "
						+ msg.getUniqueId()
						+ ";\n\t CPAId = "
						+ msg.getCPAId()
						+ ";\n\t serviceName = "
						+ msg.getServiceValue()
						+ ";\n\t action = "
						+ msg.getAction());
		}
	}

	public void destroy() {
	}

}
