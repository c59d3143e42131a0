package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;

/** 
 * Implementation for validation, storage, and retrieval of ebXML CPAs and 
 * any associated metadata and support data
 */
public class CpaMgmtImpl implements CpaMgmt {

	/** The Logger object associated with this class */
	private static Logger _log = Logger.getCpaLogger(CpaMgmtImpl.class);
	
	private static final String FILE_EXTENSION       = ".xml";
	private static final String DEFAULT_ROOT_DIR     = ".";
	public static final String CPA_ROOT_DIR_PROP = "cpa.docRootDirectory";
	/**
	 * Set once by the static block below and shared by every instance.
	 */
	private static String _rootDir;
	
	// String is the key value (e.g. the CPA Id), the parsed Cpa is the contents
	private static Hashtable _cpas = new Hashtable();   

    /**
     * The parser is per instance, while the cache and token fields are static and shared by all
     * instances. A load that misses the cache on an instance with no parser set throws
     * NullPointerException in parseCpa.
     */
    private CpaParser _parser;
	
	// Password for the token
	private static String _tokenPassword;
    
	// User Name of the token
	private static String _tokenUserName;

	
    static {
        try {
            // An unset property falls back to ".", the working directory.
            _rootDir = PropertyUtils.getServerProperty(CPA_ROOT_DIR_PROP);
            if( _rootDir == null ) {
                _rootDir = DEFAULT_ROOT_DIR;
            }

            File dir = new File(_rootDir);
            // mkdir creates only the last path level and its result is ignored, so an existing or
            // uncreatable directory is not reported here.
            dir.mkdir();
			
            if (_log.isDebug()) {
                _log.debug("cpa.mgmtImpl.rootdir",_rootDir);
            }

        } catch( Throwable t ) {
			_log.error("cpa.mgmtImpl.error.init", t);
			t.printStackTrace();
        }
    }

	public CpaMgmtImpl() {
		if (_log.isDebug()) {
			_log.debug("cpa.mgmtImpl.constructor");
		}
	}
	
	public CpaMgmtImpl(CpaParser parser) {
		if (_log.isDebug()) {
			_log.debug("cpa.mgmtImpl.constructor2");
		}
		_parser = parser;
	}	

	/**
	 * Sets the CpaParser Object parser
	 * @param parser - The CpaParser object
	 */
	public void setParser(CpaParser parser) {
		if (_log.isDebug()) {
			_log.debug("cpa.mgmtImpl.setParser");
		}
		_parser = parser;
	}
	
	/**
	 * Return the document specified by the DocHandle
	 * @param docHandle - the handle describing the contents_
	 * @return byte[] containing the document
	 * @exception CpaException
	 */
	public byte[] getDocument(DocHandle docHandle) throws CpaException {
		// TODO - Implement me
		_log.error("cpa.mgmtImpl.notImplemented","getDocument()");
		throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.notImplemented","getDocument()"));
	}

	/**
	 * Read and return the document of the given CPA Id from the root directory
	 * @param cpaId - the CPA Id specifying the contents
	 * @return byte[] containing the document
	 * @exception CpaException
	 */
	public byte[] getDocument(String cpaId) throws CpaException{
		// Example: root "/cpa" and id "abc" give "/cpa/abc.xml". An id such as "../x" resolves
		// outside the root and is rejected by checkDocPath.
		byte[] b = readDocument(checkDocPath(_rootDir, _rootDir + File.separator + cpaId + FILE_EXTENSION));
		return b;
	}

	/**
	 * Checks that the document path lies inside the given directory
	 * @param baseDir - the directory holding the CPA documents
	 * @param docPath - the path of the document
	 * @return the document path
	 * @exception CpaException if the path lies outside the directory
	 */
	private static String checkDocPath(String baseDir, String docPath) throws CpaException {
		try {
			// Canonical paths resolve ".", ".." and symbolic links before comparing. The trailing
			// separator keeps a sibling such as "/cpa2/abc.xml" from matching the base "/cpa".
			String base = new File(baseDir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			if (new File(docPath).getCanonicalPath().startsWith(base)) {
				return docPath;
			}
		} catch( IOException ex ) {
			_log.error("cpa.mgmtImpl.error.readDocument", docPath, ex);
			throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.error.readDocument", docPath + ":" + ex));
		}
		// Uses the same message key as a read failure, so an out-of-root path and an unreadable
		// file log alike.
		_log.error("cpa.mgmtImpl.error.readDocument", docPath);
		throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.error.readDocument", docPath));
	}

	/**
	 * Add the contents of the specified File to the CPA document repository
	 * @param fileName - the name of the file whose contents must be stored
	 * @return DocHandle - the handle, which can be used subsequently in get
	 * @exception CpaException
	 */
	public DocHandle putDocument(String fileName) throws CpaException{
		// TODO - Implement me
		_log.error("cpa.mgmtImpl.notImplemented","putDocument()");
		throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.notImplemented","putDocument()"));
	}

	/**
	 * Delete the CPA document identified by handle_
	 * @param handle - the handle identifying the Document to be removed
	 * @return boolean - whether successful or not
	 * @exception CpaException
	 */
	public boolean removeDocument(DocHandle handle) throws CpaException{
		// TODO - Implement me
		_log.error("cpa.mgmtImpl.notImplemented","removeDocument()");
		throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.notImplemented","removeDocument()"));
	}

	/**
	 * Store the specified Cpa in memory  
	 * @param cpaId - the key to identify the CPA within the Document Repository
	 * @param cpa - The CPA object
	 * @return Nothing
	 * @exception CpaException
	 *
	 */
	public void store(String cpaId, Cpa cpa) throws CpaException {
		// The id is checked before storing. On a duplicate id the cached CPA is kept when
		// CpaException is thrown. A null id or CPA throws
		// NullPointerException.
		if(_cpas.containsKey(cpaId)){
			_log.error("cpa.mgmtImpl.error.store", cpaId);
			throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.error.store", cpaId));
		}
		_cpas.put(cpaId,cpa);

	}

	/**
	 * Load the specified Cpa from memory, if not found, read from Document Repository
	 * and parse to object
	 * @param cpaId - the key to identify the CPA within the Document Repository
	 * @return cpa - The CPA object
	 * @exception CpaException
	 *
	 */
	public Cpa load(String cpaId) throws CpaException {		
		// A cached CPA is returned as is. A changed file is read again only after remove or
		// removeCpas. A null id throws NullPointerException from Hashtable.
		Cpa cpa = (Cpa)_cpas.get(cpaId);
		if(cpa == null){
			byte[] contents = getDocument(cpaId);
			cpa = parseCpa(contents); 
			_cpas.put(cpaId, cpa);
		}
		return cpa;
		
	}

	// cpaFilePath is ignored here; the document is read from the root directory
	public Cpa load(String cpaId, String cpaFilePath) throws CpaException {		
		// Shares the cache with load(String), so an id cached by either call is returned by both.
		Cpa cpa = (Cpa)_cpas.get(cpaId);
		if(cpa == null){
			byte[] contents = getDocument(cpaId);
			cpa = parseCpa(contents); 
			_cpas.put(cpaId, cpa);
		}
		return cpa;
		
	}
	
	/**
	 * Remove the specified Cpa from memory
	 * @param cpaId - the key to identify the CPA within the Document Repository
	 * @return Nothing
	 * @exception CpaException
	 */
	public void remove(String cpaId) throws CpaException {

		Cpa cpa = (Cpa)_cpas.remove(cpaId);

		// An id that was never cached, or was already removed, is an error rather than a no-op.
		if(cpa == null){
			_log.error("cpa.mgmtImpl.error.remove", cpaId);
			throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.error.remove", cpaId));
		}

		if (_log.isDebug()) {
			_log.debug("cpa.mgmtImpl.remove",cpaId);
		}
	}

	/**
	 * Remove all CPAs from memory
	 * @return Nothing
	 * @exception Exception
	 *
	 */
	public void removeCpas() throws Exception {

		String key = null;
		// The enumeration from Hashtable.keys() is not fail-fast, so removing the current key
		// inside the loop does not throw.
		Enumeration en = _cpas.keys();

			while (en.hasMoreElements()) {
                key = (String)en.nextElement();
                _cpas.remove(key);
	
				if (_log.isDebug()) {
					_log.debug("cpa.mgmtImpl.remove",key);
				}
			}
	}

	/**
	 * Validates the specified Cpa. Must conform to the minimum requirements as well as 
	 * any constraints specified in the MS (deployment) profile
	 * @param cpa - The CPA object
	 * @return Nothing
	 * @exception CpaException If the CPA fails to validate
	 */
	public void validate(Cpa cpa) throws CpaException{
		// TODO - Implement me
		_log.info("cpa.mgmtImpl.notImplemented", "validate()");
		throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.notImplemented", "validate()"));
	}
	
	/**
	 * Set the password to the token
	 * @param password - The password string
	 * @return Nothing
	 * @exception CpaException
	 *
	 */
	public void setTokenPassword(String password) throws CpaException {
		// Null and empty are rejected. The field is static, so the value is shared by every
		// instance.
		if (password == null || password.equals("")) {
			_log.error("cpa.mgmtImpl.nullPassword");
			throw new CpaException(CpaResources.getResourceProperty("cpa.mgmtImpl.nullPassword"));
		}
		else {
			_tokenPassword = password;
		}
	}
	
	/**
	 * Set the user name for the certificate store
	 * @param userName - The user name string
	 * @return Nothing
	 * @exception CpaException
	 *
	 */
	public void setTokenUser(String userName) throws CpaException {
		if (userName == null || userName.equals(""))	{
			_log.error("cpa.mgmtImpl.nullUser");
			throw new CpaException(CpaResources.getResourceProperty("cpa.mgmtImpl.nullUser"));
		}
		else {
			_tokenUserName = userName;
		}
	}
	
	/**
	 * Get the password to the token
	 * @return String - The password string
	 * @exception CpaException
	 *
	 */
	public String getTokenPassword() throws CpaException {
		// Throws until setTokenPassword has succeeded at least once.
		if (_tokenPassword == null || _tokenPassword.equals("")) {
			_log.error("cpa.mgmtImpl.nullPassword");
			throw new CpaException(CpaResources.getResourceProperty("cpa.mgmtImpl.nullPassword"));
		}
		else {
			return _tokenPassword;
		}
	}
	
	
	/**
	 * Get the user name for the certificate store
	 * @return String - The user name string
	 * @exception CpaException
	 *
	 */
	public String getTokenUser() throws CpaException {
		if (_tokenUserName == null || _tokenUserName.equals("")) {
			_log.error("cpa.mgmtImpl.nullUser");
			throw new CpaException(CpaResources.getResourceProperty("cpa.mgmtImpl.nullUser"));
		}
		else {
			return _tokenUserName;
		}
	}
	
	/**
	 * Parse the CPA XML into an Cpa object
	 * @param contents - the contents containing the CPA
	 * @return Cpa - the object containing a valid Cpa, assuming the 
	 * contents were parsed successfully and resulted in a valid Cpa
	 * @exception CpaException
	 */
	public Cpa parseCpa(byte[] contents) throws CpaException {
		return _parser.unmarshal(contents);
	}

	/**
	 * Reads the document found at the specified path and returns its bytes
	 * @param docPath - String containing the complete path to the doc
	 * @return The contents of the CPA document as a byte array 
	 * @exception CpaException
	 */
	private byte[] readDocument(String docPath) throws CpaException{
		if (_log.isDebug()) {
			_log.debug("cpa.mgmtImpl.readDocument",docPath);
		}
		
		File file = new File(docPath);
		FileInputStream fis = null;
        byte[] contents = null;
		try {
			// For a missing file the FileInputStream constructor throws FileNotFoundException,
			// which is reported as CpaException.
			fis = new FileInputStream(file);
			contents = IOUtils.toByteArray(fis);
		} catch( IOException ex ) {
			_log.error("cpa.mgmtImpl.error.readDocument", docPath, ex);
			throw new CpaException(CpaResources.formatString("cpa.mgmtImpl.error.readDocument", docPath + ":" + ex));
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch( IOException ex ) {
				// An exception thrown here replaces one already propagating from the try block.
				throw new CpaException(ex.getMessage());
			}
		}
		return contents;
	}
}
