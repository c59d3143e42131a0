/*
 * Locates and parses msh-config.xml into an XMLBeans document, validates it against
 * msh-config.xsd, and derives CPA settings and signing and SSL key material from it. The
 * constructor tries three sources in turn and stops at the first file that exists: the servlet
 * WEB-INF directory, then the com.renmeno.ebxml.msh.configFile system property, then the working
 * directory. It then builds the CPA property table, checks that the file is well-formed and
 * schema-valid, and pushes key and store paths into SignatureUtil. Afterwards getServerProperty
 * serves lookups from the property table, and getMshConfig exposes the parsed document to callers
 * such as MshConfigUtil.
 */
package com.renmeno.ebxml.utils;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.CpaType;
import com.renmeno.ebxml.msh.config.KeystoreType;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.msh.config.PrivatekeyType;
import com.renmeno.ebxml.msh.config.SecurityType;
import com.renmeno.ebxml.msh.config.SignatureType;
import com.renmeno.ebxml.msh.config.SslConfigType;
import com.renmeno.ebxml.msh.config.TruststoreType;
import com.renmeno.ebxml.trp.utils.TRPException;

import eb.interop.util.FileUtil;
import eb.interop.util.SchemaValidator;
import eb.interop.util.SignatureUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.xmlbeans.XmlException;

/**
 * This class is the implementation class of ServerProperties interface.
 * This loads property values from the msh-config.xml file.
 *
 */

public class JServerPropertiesImpl implements ServerProperties {
	/**
	 * Looked up in this order: WEB-INF of a ServletContext, the com.renmeno.ebxml.msh.configFile
	 * system property, then the working directory. The first existing file wins.
	 */
	private final static String CONFIG_FILE_NAME = "msh-config.xml";
	/**
	 * The schema is read from WEB-INF/schemas when a servlet context is given; otherwise its path
	 * comes from the com.renmeno.ebxml.msh.config.schemaFile system property.
	 */
	private final static String CONFIG_FILE_XSD = "msh-config.xsd";
	/**
	 * Holds only the CPA keys written by makeProperties, which are the only values
	 * getServerProperty can return.
	 */
	private Properties _props;
	private String _ebxmlBase;
	private String _jeusBase;

	/**
	 * Prefix used by getServerProperty for a second lookup of two specific keys.
	 */
	private String _passwordPrePend;
	/**
	 * Parsed configuration; it stays null until one of the three lookup steps finds an existing
	 * file.
	 */
	private MshConfigDocument mshConfig;

	private Logger _log = Logger.getTrpLogger(JServerPropertiesImpl.class);

	/**
	 * Constructor. Looks for msh-config.xml under WEB-INF of a servlet context,
	 * then at the com.renmeno.ebxml.msh.configFile system property, then in the
	 * current directory.
	 *
	 * @param context context object that loads configuration file. Only a
	 * javax.servlet.ServletContext is used; other objects are ignored.
	 * @throws TRPException thrown if msh-config.xml was not located correctly
	 */
	public JServerPropertiesImpl(Object context) throws TRPException {
		String cfgFilePath = null;
		String schemaFilePath = null;
		try {
			_log.info("trp.ebxml.log.0001", "context = " + context);

			if (context != null && context instanceof ServletContext) {
				ServletContext servletCtx = (ServletContext) context;
				// getRealPath maps the web path to a file-system directory, and both paths are
				// built from it, giving WEB-INF/msh-config.xml and WEB-INF/schemas/msh-config.xsd.
				String webInfDir = servletCtx.getRealPath("/WEB-INF");

				cfgFilePath = webInfDir + File.separator + CONFIG_FILE_NAME;
				schemaFilePath = webInfDir + File.separator + "schemas"
						+ File.separator + CONFIG_FILE_XSD;

				_log.info("trp.ebxml.log.0001", "ebXML Config file path from default = " + cfgFilePath);
				File cfgFile = new File(cfgFilePath);

				// A missing file is not an error here: mshConfig stays null so the next source is
				// tried, but schemaFilePath keeps the WEB-INF value.
				if (cfgFile.exists()) {
					mshConfig = MshConfigDocument.Factory.parse(cfgFile);
				}
			}

			// try system property
			if (mshConfig == null) {
				cfgFilePath = System.getProperty("com.renmeno.ebxml.msh.configFile");
				_log.info("trp.ebxml.log.0001", "ebXML Config file path from property= " + cfgFilePath);
				if (cfgFilePath != null) {
					File cfgFile = new File(cfgFilePath);

					if (cfgFile.exists()) {
						mshConfig = MshConfigDocument.Factory.parse(cfgFile);
					}
				}

				// The schema property is consulted only when no servlet context has already set a
				// schema path.
				if (schemaFilePath == null)
					schemaFilePath = System
							.getProperty("com.renmeno.ebxml.msh.config.schemaFile");
				_log.info("trp.ebxml.log.0001", "ebXML Config schema file path from property= " + schemaFilePath);
			}

			// try current directory
			if (mshConfig == null) {
				String curDir = new File(".").getCanonicalPath();
				File cfgFile = new File(curDir + File.separator
						+ CONFIG_FILE_NAME);

				if (cfgFile.exists()) {
					mshConfig = MshConfigDocument.Factory.parse(cfgFile);
					// cfgFilePath is replaced only on a hit, so checkMSHSchema reads the same file
					// that was parsed.
					cfgFilePath = cfgFile.getPath();
				}
				if (schemaFilePath == null)
					schemaFilePath = System
							.getProperty("com.renmeno.ebxml.msh.config.schemaFile");
				_log.info("trp.ebxml.log.0001", "ebXML Config schema file path from property= " + schemaFilePath);
			}

			// Reached when none of the three sources has an existing file; IllegalStateException
			// is unchecked, so it passes through the catch clauses below unchanged.
			if (mshConfig == null) {
				throw new IllegalStateException("can't find " + CONFIG_FILE_NAME
						+ ". Initialization failed.");
			}
		} catch (java.io.IOException ie) {
			// IO and XML parse failures from any step are wrapped as TRPException, so a file that
			// exists but does not parse stops the search instead of falling through to the next
			// source.
			throw new TRPException(ie);
		} catch (org.apache.xmlbeans.XmlException xe) {
			throw new TRPException(xe);
		}

		if (mshConfig == null) {
			throw new IllegalStateException(
					"Can not load configuration file '" + CONFIG_FILE_NAME
							+ "'");
		}

		// Order matters: properties are built from the parsed document first, then the raw file is
		// validated, and only a file that passes validation has its key material loaded into
		// SignatureUtil.
		_props = makeProperties(mshConfig);
		checkMSHSchema(schemaFilePath, cfgFilePath);
		initSignature(mshConfig);

		if (_props == null) {
			_props = new Properties();
		}
	}

	/**
	 * Returns the CPA setting for key, or null if it is absent; for the key-store password and
	 * remote logging port keys, a miss is retried under the prefixed key.
	 */
	public String getServerProperty(String key) {
		String value = _props.getProperty(key);

		if (value == null
				&& (key.equals("javax.net.ssl.keyStorePassword") || key
						.equals("default.remote.logging.port")))
			value = _props.getProperty(_passwordPrePend + key);

		return value;
	}

	/**
	 * Builds the CPA entries; the document root and the local schema location go through
	 * MshConfigUtil.getBasedPath, so a $BASEDIR prefix becomes the configured basedir. Boolean
	 * flags are stored as the strings true and false.
	 */
	private Properties makeProperties(MshConfigDocument mshConfig) {
		Properties prop = new Properties();
		String baseDir = mshConfig.getMshConfig().getBasedir(); //TOD: baseDir 읽어서 property에 고려할 것.

		// CPA configuration
		CpaType cpa = mshConfig.getMshConfig().getCpa();
		prop.setProperty("cpa.docRootDirectory", MshConfigUtil.getBasedPath(
				mshConfig, cpa.getPath()));

		// for cpa schema validation
		prop.setProperty("cpa.validating.parser", cpa.getSchemaValidation() ? "true"
				: "false");

		boolean useLocal = cpa.getUseLocalVersion();

		if (useLocal) {
			prop.setProperty("cpa.schema.useLocalVersion", "true");

			// The local schema location is optional even when useLocalVersion is set; without it,
			// no cpa.localSchemaLocation key is written.
			if (cpa.getLocalSchemaLocation() != null) {
				prop.setProperty("cpa.localSchemaLocation", MshConfigUtil.getBasedPath(
						mshConfig, cpa.getLocalSchemaLocation()));
			}
		} else {
			prop.setProperty("cpa.schema.useLocalVersion", "false");
		}

		return prop;
	}

	/**
	 * Loads signing and SSL material into SignatureUtil's static state. A missing security,
	 * signature or ssl-config element is logged and skipped rather than stopping startup.
	 */
	private void initSignature(MshConfigDocument mshConfig)
			throws TRPException {
		try {
			SecurityType securityType = mshConfig.getMshConfig()
					.getSecurity();

			if (securityType == null) {
				_log.info("trp.ebxml.log.0001", "security element doesn't exist in msg-config.xml.");
				return;
			}
			SignatureType signatureType = securityType.getSignature();

			if (signatureType != null) {
				PrivatekeyType privatekeyType = signatureType.getPrivatekey();
				String privatekey_path = privatekeyType.getTargetPath();
				String password = privatekeyType.getPassword();
				String cert_path = signatureType.getCertkey().getTargetPath();

				// init runs only when all three values are present. setPrivateKey and
				// setX509Certificate run separately, so a partial configuration still installs
				// whichever pieces it has.
				if (privatekey_path != null && password != null && cert_path != null) {
					SignatureUtil.init(privatekey_path, cert_path, password);
				}

				if (privatekey_path != null && password != null) {
					SignatureUtil.setPrivateKey(privatekey_path, password
							.toCharArray());
				}

				if (cert_path != null) {
					SignatureUtil.setX509Certificate(cert_path);
				}
			} else {
				_log.info("trp.ebxml.log.0001", "signature element doesn't exist in msg-config.xml.");
			}

			SslConfigType sslConfigType = securityType.getSslConfig();

			if (sslConfigType != null) {
				KeystoreType keystoreType = sslConfigType.getKeystore();
				String keystore_path = keystoreType.getTargetPath();
				String keystore_password = keystoreType
						.getPassword();
				String keystore_type = keystoreType.getType();

				// The store type defaults to JKS when omitted, and a store lacking either its path
				// or its password is not installed.
				if (keystore_path != null && keystore_password != null) {
					if (keystore_type == null) {
						keystore_type = "JKS";
					}

					SignatureUtil.setKeystore(keystore_path, keystore_password,
							keystore_type);
				}

				TruststoreType truststoreType = sslConfigType
						.getTruststore();
				String truststore_path = truststoreType.getTargetPath();
				String truststore_password = truststoreType
						.getPassword();
				String truststore_type = truststoreType.getType();

				if (truststore_path != null && truststore_password != null) {
					if (truststore_type == null) {
						truststore_type = "JKS";
					}

					SignatureUtil.setTruststore(truststore_path,
							truststore_password, truststore_type);
				}
			} else {
				_log.info("trp.ebxml.log.0001", "ssl-config element doesn't exist in msg-config.xml.");
			}
		} catch (NullPointerException e) {
			// Absent nested elements such as certkey, keystore or truststore raise
			// NullPointerException, which ends the method with a debug log; any settings already
			// installed stay in place.
			_log.debug("trp.ebxml.log.0001", "There is no Security establishment file But, there is no problem  : " + e.toString());
		}
		catch(TRPException e){
			// A TRPException from SignatureUtil is printed and swallowed, so the constructor still
			// completes when key loading fails.
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes two passes over the file at cfgFilePath: a well-formedness check of its full text,
	 * then validation against the schema at schemaFilePath. Either failure throws TRPException,
	 * which aborts the constructor.
	 */
	private void checkMSHSchema(String schemaFilePath, String cfgFilePath) throws TRPException{
			boolean welformd_check = false;//well-formedness check
			//schemaFile: msh-config.xsd  
			//cfgFile: msh-config.xml as located by the constructor
			_log.info("trp.ebxml.log.0001", "ebXML SchemaUrl = " + schemaFilePath);
			_log.info("trp.ebxml.log.0001", "ebXML XmlDocumentUrl = " + cfgFilePath);
			SchemaValidator sValidator = new SchemaValidator();
			
			try {
				welformd_check = sValidator.welformedCheck2(FileUtil.readFileFully(cfgFilePath));
			}
			catch(IOException e) {
				throw new TRPException(e);
			}
			//welformd_check
			if(welformd_check){
				_log.info("trp.ebxml.log.0001", "XML Document welformed.");
			}else{
				throw new TRPException(cfgFilePath + "'s XML does not Welformed.");
			}
			
			//schema validation check
			boolean flag = sValidator.valify(schemaFilePath, cfgFilePath);
			
			if(flag){
				_log.info("trp.ebxml.log.0001", "XML Document valid.");
			}else{
				throw new TRPException("Error : " + CONFIG_FILE_NAME + " is amiss in " + CONFIG_FILE_XSD + " form. Compare " + schemaFilePath + " and " + cfgFilePath);
			}

	}
	
	/**
	 * Returns the document parsed by the constructor; it is never null for a constructed instance,
	 * because the constructor throws in that case.
	 */
	public MshConfigDocument getMshConfig() {
		return mshConfig;
	}
}
