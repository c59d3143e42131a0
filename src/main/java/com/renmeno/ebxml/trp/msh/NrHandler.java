package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

/**
 * This interface abstracts the functionality of the NonRepudiation Handler. Any
 * implementation of the Non-repudiation Handler must implement this interface.
 * 
 */
public interface NrHandler {

	/**
	 * Invoke this method to pass a message to be non-repudiated.
	 */
	public void storeInNR(
		EBXMLMessage msg,
		ByteArrayDataSource bas,
		String toURL,
		boolean bReceived)
		throws TRPSOAPException, TRPException;

	/**
	 * Clean up the NR handler.
	 */
	public void destroy();

}
