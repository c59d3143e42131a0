package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.utils.BisLoader;
import com.renmeno.ebxml.utils.PropertyUtils;

/**
 * Obtain CPA objects
 */
public class CpaFactory {

	// default jeus key store password
	private static final String DEFAULT_KEYSTORE_PASSWORD = "jeus";	

	public static final String CPA_KEY = "CPA"; 
	public static final String CPA_INTERFACE = "com.renmeno.ebxml.cpa.Cpa";
	public static final String CPA_MGMT_KEY = "CPA_MGMT";
	// for Simulation purpose
	public static final String CPA_MGMT_SIMULATION_KEY = "CPA_MGMT_SIMULATION";
	public static final String CPA_MGMT_INTERFACE = "com.renmeno.ebxml.cpa.CpaMgmt";

	private static Logger _log = Logger.getCpaLogger(CpaFactory.class);

	/** 
	 * Management interface for CPAs. 
	 */
	private static CpaMgmt _mgmt;

	// for Simulation purpose
	private static CpaMgmt _simulationMgmt;

	/**
	 * The Object-to-XML parser for CPAs
	 */
	private static CpaParser _parser;
	
	static {
		// If any lookup or setParser call throws, both managers end up null. getCpa and
		// getSimulationCpa then fail inside their try and report CpaException, while removeCpas
		// throws NullPointerException.
		try {
			_mgmt = (CpaMgmt)BisLoader.getInstance(CPA_MGMT_KEY, CPA_MGMT_INTERFACE);
			_parser = (CpaParser) BisLoader.getInstance(CPA_KEY, CPA_INTERFACE);
			// The same parser instance is handed to both managers.
			_mgmt.setParser(_parser);
			
			// for Simulation purpose
			_simulationMgmt = (CpaMgmt)BisLoader.getInstance(CPA_MGMT_SIMULATION_KEY, CPA_MGMT_INTERFACE);
			_simulationMgmt.setParser(_parser);
			
			if (_log.isTrace()) {
				_log.trace("cpa.factory.init");
			}
		} catch( Throwable t ) {
			_mgmt = null;
			// for Simulation purpose
			_simulationMgmt = null;
			_log.error("cpa.factory.error.init", t);
			t.printStackTrace();
		}
	}

	/**
	 * Get the CPA corresponding to the CPA Id
	 * @param cpaId The CPA Id
	 */
	public static Cpa getCpa(String cpaId) throws CpaException {
		Cpa cpa = null;

		try {
			if (_log.isDebug()) {
				_log.debug("cpa.factory.getCpa", cpaId);
			}
			cpa = _mgmt.load(cpaId);
			// The password is set on every call, also on a CPA the manager returns from memory, so
			// a changed property reaches it.
			cpa.setTokenPassword(getTokenPassword());
			
			if (_log.isDebug()) {
				_log.debug("cpa.factory.gotCpa", cpaId);
			}
			return cpa;
		} catch( Exception ex ) {
			_log.error("cpa.factory.error.getCpa", cpaId, ex);
			throw new CpaException(CpaResources.formatString("cpa.factory.error.getCpa", cpaId) + ":" + ex);
		}
	}

	/**
     * For Simulation purpose 
	 * Get the CPA corresponding to the CPA Id with CPA File Path
	 * @param cpaId - The CPA Id
	 * @param cpaFilePath - The path of the directory holding the CPA file
	 */
	public static Cpa getSimulationCpa(String cpaId, String cpaFilePath) throws CpaException {
		Cpa cpa = null;

		try {
			if (_log.isDebug()) {
				_log.debug("cpa.factory.getCpa", cpaId);
			}
			cpa = _simulationMgmt.load(cpaId, cpaFilePath);
			cpa.setTokenPassword(getTokenPassword());
			if (_log.isDebug()) {
				_log.debug("cpa.factory.gotCpa", cpaId);
			}
			return cpa;
		} catch( Exception ex ) {
			_log.error("cpa.factory.error.getCpa", cpaId, ex);
			throw new CpaException(CpaResources.formatString("cpa.factory.error.getCpa", cpaId) + ":" + ex);
		}
	}
	
	/**
	 * Remove all CPAs from memory
	 * @return Nothing
	 * @exception Exception
	 *
	 */
	public static void removeCpas() throws Exception {
		if (_log.isDebug())
			_log.debug("cpa.factory.removeCpas");
		
		// Only _mgmt is cleared; _simulationMgmt is not called.
		_mgmt.removeCpas();
	}
	
	// JEUS Secure Socket Layer(SSL) key store setting information
	public static String getTokenPassword() {
		// Lookup order is JVM system property, then server property, then the default. An empty
		// value counts as unset, so the result is never null or empty.
		String password = System.getProperty("javax.net.ssl.keyStorePassword");

		if (password == null || password.length() == 0) {

			password = PropertyUtils.
			    getServerProperty("javax.net.ssl.keyStorePassword");

		}

		if (password == null || password.length() == 0) {
			if (_log.isDebug()) {
				_log.debug("cpa.factory.defaultPassword",
				    "javax.net.ssl.keyStorePassword", DEFAULT_KEYSTORE_PASSWORD);
			}

			password = DEFAULT_KEYSTORE_PASSWORD;
		}
		return password;
	}
}
