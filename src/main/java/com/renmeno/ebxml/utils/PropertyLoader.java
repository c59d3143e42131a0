package com.renmeno.ebxml.utils;

import com.renmeno.ebxml.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The PropertyLoader class takes in a list of config properties from a config file
 * and stores them in a Hashtable (String-Object) named _bisConfigTable.
 * This table shall be used for fetching all the config properties.
 */
public class PropertyLoader {
	private static Logger _log = Logger.getBisUtilsLogger(PropertyLoader.class);

	/**
	* The _bisConfigTable contains all the properties from the config file
	*/
	public static Hashtable _bisConfigTable = null;

	/**
	* Empty Constructor
	*/
	public PropertyLoader () {}

	/**
	* Uses SAX 2.0 parsing with DTD validation to read the XML file into a table.
	*
	* @return (i) Hashtable on successful parse; (ii) NULL if the config file or the DTD location is not set
	* @exception	BISException on parse or read errors
	* @see			BasicDocumentHandler
	*/
	private static Hashtable loadConfig (String configXmlFile, String dtdDir) throws BISException{
		if (_log.isTrace()) {
			_log.trace ("utils.log.0001", "loadConfig: configXmlFile" + configXmlFile + "; dtdDir=" + dtdDir);
		}
		if(configXmlFile == null){
			if (_log.isTrace()) {
				_log.trace("utils.log.0001", "Unable to load configuration file.  Config file is not set.");
			}
			return null;
		}
		if(dtdDir == null){
			if (_log.isTrace()) {
				_log.trace("utils.log.0001", "Unable to load configuration file.  DtdDir is not set.");
			}
			return null;
		}
		Hashtable configTable = new Hashtable();
		BasicDocumentHandler handler = new BasicDocumentHandler(configTable);
		FileInputStream fis = null;

		try {
			// If this Xerces class cannot be loaded, createXMLReader throws SAXException, which
			// ends up as a BISException.
			XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");

			fis = new FileInputStream(configXmlFile);

			byte[] xmlDoc = IOUtils.toByteArray(fis);

			ByteArrayInputStream bs = new ByteArrayInputStream(xmlDoc);
			InputSource inSrc = new InputSource(bs);
			// the system id lets the parser resolve the DTD relative to dtdDir
			inSrc.setSystemId(dtdDir);

			// The handler receives lexical events as well as content and errors.
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			// DTD validation is on, so validation errors are passed to the handler's error
			// callbacks.
			reader.setFeature("http://xml.org/sax/features/validation", true);
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);

			reader.parse(inSrc);
		} catch (SAXException saxe) {
			if (_log.isTrace()) {
					_log.trace ("utils.log.0001", "SAXException: " + saxe.getMessage());
			}
			throw new BISException("SAXException: " + saxe.getMessage());
		} catch (IOException ioe) {
			if (_log.isTrace()) {
				_log.trace ("utils.log.0001", "IOException - Read Error");
			}
			throw new BISException("IOException: " + ioe.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return configTable;
	}

	/**
	* Returns a config property, loading the config file on first use.
	*
	* @param    keyName	Name of the property
	* @param    configXMLFile	Path of the config file
	* @param    dtdName	System id used to resolve the DTD
	* @return   String	Property value or null
	* @exception		BISException
	*/
	public static String getConfigProperty(String keyName, String configXMLFile, String dtdName) throws BISException {
		if (_log.isDebug()) {
			_log.debug("utils.log.0001", "getConfigProperty: keyName=" + keyName + "; configXMLFile=" + configXMLFile + "; dtdName=" + dtdName);
		}
		// If the _bisConfigTable exists, then return the property as a String object
		if (_bisConfigTable != null) {
			if (_log.isTrace()) {
				_log.trace("utils.log.0001", "getConfigProperty: _bisConfigTable already exists. Return the value");
			}
			return (String) _bisConfigTable.get(keyName);
		}
		try {
			// Else, load the properties into the _bisConfigTable
			// and then return the property
			_bisConfigTable = loadConfig(configXMLFile, dtdName);
			// A null table is not cached, so the next call tries loading again.
			if(_bisConfigTable == null){
				return null;
			}
			return (String) _bisConfigTable.get(keyName);
		} catch (BISException be) {
			// The cause's message is replaced by this fixed text.
			throw new BISException("Unable to parse or load property");
		}
	}
}
