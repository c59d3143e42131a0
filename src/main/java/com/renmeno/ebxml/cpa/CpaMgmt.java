package com.renmeno.ebxml.cpa;

/**
 * Interface for validation, storage, and retrieval of ebXML CPAs and any associated metadata and support data
 */
public interface CpaMgmt {

  /**
   * Set the CPA parser this management service should use
   * @param parser - The CpaParser object
   */
  public void setParser(CpaParser parser);

  /**
   * Parse the CPA XML into a Cpa object
   * @param contents - the contents of the CPA document
   * @return Cpa - the parsed CPA object
   * @exception CpaException
   */
  public Cpa parseCpa(byte[] contents) throws CpaException;

  /**
   * Return the document specified by the DocHandle
   * @param docHandle - the handle describing the contents_
   * @return byte[] containing the document
   * @exception CpaException
   */
  public byte[] getDocument(DocHandle docHandle) throws CpaException;

  /**
   * Add the contents of the specified File to the 
   * CPA document repository
   * @param fileName - the name of the file whose contents must be stored
   * @return DocHandle - the handle, which can be used subsequently in get
   * @exception CpaException
   */
  public DocHandle putDocument(String fileName) throws CpaException;

  /**
   * Delete the CPA document identified by handle_
   * @param handle - the handle identifying the Document to be removed
   * @return boolean - whether successful or not
   * @exception CpaException
   */
  public boolean removeDocument(DocHandle handle) throws CpaException;

  /**
   * Store the specified Cpa in memory
   * @param cpaId - the key to identify the CPA within the Document Repository
   * @param cpa - The CPA object
   * @return Nothing
   * @exception CpaException
   *
   */
  public void store(String cpaId, Cpa cpa) throws CpaException;

  /**
   * Load the specified Cpa from memory, if not found, read from Document Repository
   * and parse to object
   * @param cpaId - the key to identify the CPA within the Document Repository
   * @return cpa - The CPA object
   * @exception CpaException
   *
   */
  public Cpa load(String cpaId) throws CpaException;
  
  // for Simulation purpose
  public Cpa load(String cpaId, String cpaFilePath) throws CpaException;
  
  /**
   * Remove the specified Cpa from memory
   * @param cpaId - the key to identify the CPA within the Document Repository
   * @return Nothing
   * @exception CpaException
   */
  public void remove(String cpaId) throws CpaException;
  
  /**
   * Remove all CPAs from memory
   * @return Nothing
   * @exception Exception
   *
   */
  public void removeCpas() throws Exception;

  /**
   * Validates the specified Cpa. Must conform to the minimum requirements as well as 
   * any constraints specified in the MS (deployment) profile
   * @param cpa - The CPA object
   * @return Nothing
   * @exception CpaException If the CPA fails to validate
   */
  public void validate(Cpa cpa) throws CpaException;
  
  /**
   * Set the password to the token
   * @param password - The password string
   * @return Nothing
   * @exception CpaException
   *
   */
  public void setTokenPassword(String password) throws CpaException;

  /**
   * Set the user name for the certificate store
   * @param userName - The user name string
   * @return Nothing
   * @exception CpaException
   *
   */
  public void setTokenUser(String userName) throws CpaException;
  
  /**
   * Get the password to the token
   * @return String - The password string
   * @exception CpaException
   *
   */
  public String getTokenPassword() throws CpaException;

  /**
   * Get the user name for the certificate store
   * @return String - The user name string
   * @exception CpaException
   *
   */
  public String getTokenUser() throws CpaException;
}
