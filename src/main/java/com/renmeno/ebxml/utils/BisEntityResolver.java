package com.renmeno.ebxml.utils;

import com.renmeno.ebxml.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * <p>Title: BisEntityResolver.java</p>
 * 
 */
public class BisEntityResolver implements EntityResolver {

   private static Logger _log = com.renmeno.ebxml.logging.Logger.getBisUtilsLogger(com.renmeno.ebxml.utils.BisEntityResolver.class);

    /**
     * Set only by the String constructor. It is used only when neither classpath mode nor a folder
     * list applies.
     */
    private File _schemaFolder;
	/**
	 * Folder paths as Strings, searched in list order. Any other element type causes a
	 * ClassCastException in resolveSchemaFolders().
	 */
	private ArrayList _schemaFolders = null;
    /**
     * True only with the no-argument constructor. In that mode no file system folder is consulted.
     */
    private boolean fromClasspath;
    /**
     * Constructor
     * Loads the schema files from the classpath only.
     */
    public BisEntityResolver() {

        super();
        this.fromClasspath = true;
    }

    /**
     * Constructor
     * @param schemaFolder - The folderName where the schema to use as resolver
     */
    public BisEntityResolver(String schemaFolder) {
        super();
        // A null folder leaves every source unset, so resolveEntity() always returns null.
        if (schemaFolder != null) {
            this._schemaFolder = new File(schemaFolder);
        }
    }
	
    public BisEntityResolver(ArrayList schemaFolders) {
      super();
 	  // Fails at construction rather than on the first lookup.
 	  if (schemaFolders == null) {
 	     throw new NullPointerException("BisEntityResolver: schema folders location was null!");
 	  }
 	  this._schemaFolders = schemaFolders;
	}

	
    // -----------------------------------------------------------------------
    //  Resolve entity method implementations
    // -----------------------------------------------------------------------

    /**
     *
     * Receive notification of a entity resolution.
     *
     * <p>The Sax Parser will notify us when an entity, typically a DTD, is
     *    being resolved and we need to look in the local file system to see if
     *    can be found.
     *
     * <p>The systemId String will looks like this: http://localhost:7004/tmax/ebxml/bis40/dtds/custom-editor.dtd
     * Were the first two tokens are the protocol and the host and port, what we
     * are interested is in the actual dtd nam: custom-editor.dtd
     *
     * @param publicId - The public identifier, or null if none is available.
     * @param systemId - The system identifier
     *
     * @return InputSource - A new input source of type string or null if it cannot be found.
     *
     * @see   org.xml.sax.EntityResolver#resolveEntity
     */
	public InputSource resolveSchemaFolders(String publicId, String systemId) {
        if(systemId == null)
            return null;

        // Only the last path segment is used; for example, "a/dtds/x.dtd" gives "x.dtd". The
        // directories in the systemId are ignored.
        String token = this.getLastToken(systemId, "/");

        if (token == null || token.length() == 0) {

            if (_log.isDebug())
                _log.debug("utils.log.0001","resolveEntity: Not Found: " + systemId);

            return null;
        }

		// The first folder holding the file wins. A failed read is logged and the search moves on
		// to the next folder.
		Iterator it = _schemaFolders.iterator();
		while(it.hasNext())
		{
			String schemaFolder = (String)it.next();
			File entity = new File(schemaFolder, token);
			if (entity.exists() || entity.isFile() ) {

				if (_log.isDebug())
					_log.debug("utils.log.0001","resolveEntity: Found: " + entity);
				FileInputStream fis1 = null;
				try
				{
					fis1   = new FileInputStream(entity);

					// The file is read fully into memory, so the stream can be closed in finally
					// before the parser consumes the InputSource.
					byte[] xmlDoc = IOUtils.toByteArray(fis1);

					ByteArrayInputStream bs   = new ByteArrayInputStream(xmlDoc);
					InputSource 		 is   = new InputSource(bs);
					is.setPublicId(publicId);
					// Keeping the original systemId lets the parser resolve relative references
					// inside the entity against it rather than against the local folder.
					is.setSystemId(systemId);
                    return is;
				} catch (Exception ee) {
					_log.error("utils.log.0001", "resolveEntity error failed entity: " + entity, ee);
				}
				finally {
					try {
						if (fis1 != null) {
							fis1.close();
						}
					} catch (IOException ignore) { }
				}
			}
		}
        if (_log.isDebug())
            _log.debug("utils.log.0001","resolveEntity: Not Found: " + systemId);
		return null;
	}
	
    /**
     *
     * Receive notification of a entity resolution.
     *
     * <p>The Sax Parser will notify us when an entity, typically a DTD, is
     *    being resolved and we need to look in the local file system to see if
     *    can be found.
     *
     * <p>The systemId String will looks like this: http://localhost:7004/tmax/ebxml/bis40/dtds/custom-editor.dtd
     * Were the first two tokens are the protocol and the host and port, what we
     * are interested is in the actual dtd nam: custom-editor.dtd
     *
     * @param publicId - The public identifier, or null if none is available.
     * @param systemId - The system identifier
     *
     * @return InputSource - A new input source of type string or null if it cannot be found.
     *
     * @see   org.xml.sax.EntityResolver#resolveEntity
     */
    public InputSource resolveEntity(String publicId, String systemId) {

        String token = this.getLastToken(systemId, "/");  // return null or "";

        if (token == null || token.length() == 0) {

            if (_log.isDebug())
                _log.debug("utils.log.0001", "resolveEntity: Not Found: " + systemId);

            return null;
        }

        // Precedence is classpath mode, then the folder list, then the single folder. Only the
        // first configured source is tried.
        if (this.fromClasspath) {
             // always try to load the file from the CLASSPATH
             ClassLoader cl = (BisEntityResolver.class).getClassLoader();
                  // Looked up by bare file name, so the schema must sit at the root of a classpath
                  // entry. The stream is left open for the parser to read.
                  InputStream istream = cl.getResourceAsStream(token);
                  URL url = cl.getResource(token);
             if (istream != null) {
                     if (_log.isDebug())
                         _log.debug("utils.log.0001", "resolveEntity: Found in classpath: " + url.toExternalForm());
                 InputSource is = new InputSource(istream);
                 is.setPublicId(publicId);
                 is.setSystemId(systemId);
                 return is;
             } else {
                     if (_log.isDebug())
                         _log.debug("utils.log.0001", "resolveEntity: Not Found in classpath: " + token);
                 return null;
             }
         } else if(this._schemaFolders != null) {
 			if (_log.isTrace()) {
 				_log.trace("utils.log.0001", "ResolveEntity on systemId=" + systemId +", publicId=" + publicId+" using schemaFolders");
 			}
 			return resolveSchemaFolders(publicId,systemId);
 		}

     	if (_log.isTrace()) {
			_log.trace("utils.log.0001","ResolveEntity on systemId=" + systemId +
       			", publicId=" + publicId+ " for schemaFolder=" + _schemaFolder);
 		}

		if(systemId == null)
			return null;

		if (this._schemaFolder != null) {
			// Same lookup as resolveSchemaFolders() but for one folder. Here a read failure
			// returns null instead of trying elsewhere.
			File entity = new File(_schemaFolder, token);

		 	if (!entity.exists() && !entity.isFile() ) {
				if (_log.isDebug())
					_log.debug("utils.log.0001","resolveEntity: Not Found: " + entity);
				return null;
		 	} else {
				if (_log.isDebug())
					_log.debug("utils.log.0001","resolveEntity: Found: " + entity);
			    FileInputStream fis1 = null;
			    try
		        {
					fis1  = new FileInputStream(entity);
					byte[] xmlDoc = IOUtils.toByteArray(fis1);

					ByteArrayInputStream bs = new ByteArrayInputStream(xmlDoc);
					InputSource 		 is = new InputSource(bs);
					is.setPublicId(publicId);
					is.setSystemId(systemId);
                    return is;
	              } catch (Exception ee) {
		              _log.error("utils.log.0001", "resolveEntity error failed entity: " + entity, ee);
	              }
                finally {
                  try {
                        if (fis1 != null) {
                          fis1.close();
                        }
                      } catch (IOException ignore) { }
              }
		  }
      }
      return null;
    } // end resolveEntity

    /**
    * Retrieve tokens from the given string
    *
    * @param tokenString  - the input string
    * @param sep          - the separator characters
    *
    * @return Value       - the last token
    */
    private String getLastToken(String tokenString, String sep) {

        if (tokenString == null)
            return null;

        // Empty segments are skipped and each token is trimmed, so "a/b/" gives "b".
        StringTokenizer tokenizer = new StringTokenizer(tokenString, sep);
        // If the input contains no tokens, it is returned whole.
        String lastToken = tokenString;

        while (tokenizer.hasMoreTokens()) {
            lastToken = ((String) tokenizer.nextElement()).trim();
        }

        return lastToken;
    }

}  // BisEntityResolver
