package com.renmeno.ebxml.cpa;

/**
 * Interface for ebXML parser to parse the CPA XML document to an object representation
 */
public interface CpaParser {
	
	/**
	 * Parse the CPA XML into a CPA object
	 * @param contents - the contents of the CPA document
	 * @return Cpa - the object containing a valid Cpa, assuming the 
	 * contents were parsed successfully and resulted in a valid Cpa
	 * @exception CpaException
	 */
	public Cpa unmarshal(byte[] contents) throws CpaException;

	/**
	 * Create an XML representation of the CPA object
	 * @param cpa - the Cpa to be converted to an XML document
	 * @return The CPA document content as a byte array
	 * @exception CpaException
	 */
	public byte[] marshal(Cpa cpa) throws CpaException;
}
