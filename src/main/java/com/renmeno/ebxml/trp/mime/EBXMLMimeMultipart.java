package com.renmeno.ebxml.trp.mime;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.security.SMIMEHandler;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPFactory;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 *  javax.mail.internet.MimeMultipart의 소형화된 Wrapper 클래스
 *  MimeMultipart에서 필요한 부분만 구현함.
 */
public class EBXMLMimeMultipart {
    private static Logger _log = Logger.getTrpLogger(EBXMLMimeMultipart.class);
    /**
     * indexOf on this string gives each hex digit its value from 0 to 15. Only upper-case letters
     * are listed.
     */
    private static final String HEXMAP = "0123456789ABCDEF";
    
    /** This is the object which actually does the work */
    private MimeMultipart _mimeParts;

    private ContentType _ct;
    
    /**
     * Construct a new MimeMultipart with the supplied ByteArrayDataSource
     * where Content-type is either Multipart/Related or text/XML
     */
    public EBXMLMimeMultipart(ByteArrayDataSource bas, SecurityTokens security) throws TRPSOAPException {
        boolean bSinglePart = false;
        boolean bDecrypted = false;

        try {
            // If the Content-Type cannot be parsed, both flags stay false and the message goes
            // down the S/MIME decryption path rather than failing here.
            ContentType ct = new ContentType(bas.getContentType());
            bSinglePart = "text/xml".equalsIgnoreCase(ct.getBaseType());
            // A multipart/related body is taken as already in plain form. Any base type other than
            // text/xml or multipart/related is handed to the S/MIME handler for decryption.
            bDecrypted = "multipart/related".equalsIgnoreCase(ct.getBaseType());
        } catch (Exception ee) {}

        if (bSinglePart) {
            // 단일 TEXT/XML 메시지로부터 Multipart 메시지를 생성하는 부분.
            buildMultipartFromSinglePart(bas);
        } else {
            buildMultipart(bas, bDecrypted, security);
        }

        // Runs on both build paths, so a synthesized single-part package must pass the same checks
        // as a received one.
        checkMimeMultipart();
    }
    
    /// 단일 TEXT/XML 메시지로부터 Multipart 메시지를 생성하는 부분.
    private void buildMultipartFromSinglePart(ByteArrayDataSource bas) throws TRPSOAPException {
        try {
            // The synthesized header is built to pass checkMimeMultipart: base type
            // multipart/related, type text/xml, a non-empty boundary, and a start value equal to
            // the Content-ID "fault" given to the only part below.
            _ct = new ContentType("multipart/related");
            _ct.setParameter("type", "text/xml");
            _ct.setParameter("start", "fault");
            _ct.setParameter("boundary", "fault boundary");

            InternetHeaders header = new InternetHeaders();
            header.addHeader("Content-Type", bas.getContentType());
            header.addHeader("Content-ID", "fault");

            MimeBodyPart mbp = new MimeBodyPart(header, bas.toByteArrayTrim());
            
            // _ct here is built by hand and not taken from _mimeParts, so getContentType() and
            // getContentTypeString() can report different values for a single-part message.
            _mimeParts = new MimeMultipart("related");
            _mimeParts.addBodyPart(mbp, 0);
        } catch (IOException ee) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, "Badly formated MIME message.", ee);
        } catch (MessagingException ee) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, "Badly formated MIME message.", ee);
        }

    }

    private void buildMultipart(ByteArrayDataSource bas, boolean bDecrypted, SecurityTokens security) throws TRPSOAPException {
            SMIMEHandler smimeHdl = null;
            try {
                if (bDecrypted) {
                    _mimeParts = new MimeMultipart(bas);
                } else {
                    TRPFactory factory = TRPFactory.newInstance();
                    smimeHdl = factory.getSMIMEHandler();
                    if (smimeHdl == null) {
                        _log.error("trp.ebxml.log.0085", "No SMIMEHandler configured for SMIME.");
                        throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, TRPResources.getResourceProperty("trp.ebxml.ex.0024"));
                    }
                    if (security == null) {
                        _log.error("trp.ebxml.log.0085", "No certificate information.");
                        throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, TRPResources.getResourceProperty("trp.ebxml.ex.0024"));
                    }

                    if (_log.isDebug()) {
                        StringBuffer dbgString = new StringBuffer();
                        dbgString.append("Attempting to decrypt message.");
                        dbgString.append("\n\tContent-type=").append(bas.getContentType());
                        dbgString.append("\n\tContent-Transfer-Encoding=").append(bas.getEncoding());
                        dbgString.append("\n\tSOAPAction=").append(bas.getSoapAction());
                        dbgString.append("\n\t").append(security);
                        _log.debug("trp.ebxml.log.0001", dbgString.toString());
                    }

                    InternetHeaders headers = new InternetHeaders();
                    headers.addHeader("Content-Type", bas.getContentType());
                    if(bas.getEncoding() != null)
                        headers.addHeader("Content-Transfer-Encoding", bas.getEncoding());
                    if(bas.getSoapAction() != null)
                        headers.addHeader("SOAPAction", bas.getSoapAction());

                    MimeBodyPart mbp = new MimeBodyPart(headers, bas.toByteArray());
                    _mimeParts = smimeHdl.decrypt(mbp, security);
                    if(_mimeParts == null) {
                        _log.error("trp.ebxml.log.0001",
                                   "Decoding MIME message failed. " +
                                   "SMIME extension returned null for the MimeMultipart.");
                        throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, TRPResources.getResourceProperty("trp.ebxml.ex.0024"));
                    }
                    // Set only after the handler has returned a non-null multipart.
                    bas.setEncryptedData(true);
                }
                // _ct comes from the resulting multipart, so after decryption it describes the
                // decrypted package and not the outer encrypted one.
                _ct = new ContentType(_mimeParts.getContentType());
            } catch (TRPSOAPException ee) {
                throw ee;
            } catch (MessagingException ee) {
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, "Badly formated MIME message.", ee);
            } catch (Throwable ee) {
                _log.error("trp.ebxml.log.0009", ee);
                // An unexpected error on the plain path becomes a server fault. On the decryption
                // path it becomes the generic protocol fault, and the cause is only logged.
                if (bDecrypted) {
                    throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);    
                } else {
                    throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, TRPResources.getResourceProperty("trp.ebxml.ex.0024"));
                }
            } finally {
                // The handler is destroyed on every exit path, including the failure paths.
                if (smimeHdl != null) {
                    smimeHdl.destroy();
                    smimeHdl = null;
                }
            }
    }

    private void checkMimeMultipart() throws TRPSOAPException {
        try {
            String ct_type = _ct.getParameter("type");
            String ct_baseType = _ct.getBaseType();
            String ct_boundary = _ct.getParameter("boundary");
            String ct_startID = _ct.getParameter("start");
            if(_log.isDebug()) {
                _log.debug("trp.ebxml.log.0011", "Parsed Content-type:"
                           + "\n\ttype=" + ct_type + ";"
                           + "\n\tbaseType=" + ct_baseType + ";"
                           + "\n\tboundary=" + ct_boundary + ";"
                           + "\n\tstart=" + ct_startID);
				
                _log.debug("trp.ebxml.log.0017", this.toString());
            }
            
            // Checked in order: base type, then type parameter, then boundary, then start. The
            // first failure raises a protocol fault.
            if (!("multipart/related".equalsIgnoreCase(ct_baseType))) {
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, "Invalid base type=" + ct_baseType);
            }
            
            if (!("text/xml".equalsIgnoreCase(ct_type))) {
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, "Invalid content type=" + ct_type);
            }
            
            if (ct_boundary == null || ct_boundary.length() == 0) {
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, "Empty MIME Boundary.");
            }
            
            // Check Content start field
            // If Content-ID of first body part does not match with
            // Content start field in Content-type header, throw an error
            if(ct_startID != null && ct_startID.length() > 0 && getCount() > 0) {
                MimeBodyPart firstBP = getBodyPart(0);
                String firstCID = firstBP.getContentID();
                if(firstCID != null) {
                    String bracketStartID = ct_startID;
                    // Brackets are added only when neither end has one, so a value such as "x>" is
                    // compared as is.
                    if(!ct_startID.startsWith("<") && !ct_startID.endsWith(">")) {
                        bracketStartID = '<' + ct_startID + '>';
                    }
                    // Four forms are accepted, raw or URL-decoded Content-ID, with or without
                    // brackets. For example, start "root" matches the Content-ID "<root>".
                    boolean bMatch =
                        ct_startID.equals(firstCID) ||
                        bracketStartID.equals(firstCID) ||
                        ct_startID.equals(MshUtils.decodeURL(firstCID)) ||
                        bracketStartID.equals(MshUtils.decodeURL(firstCID));
                    if(!bMatch){
                        if(_log.isDebug()) {
                            _log.debug("trp.ebxml.log.0001", "Content 'start' field("
                                       + ct_startID + ") not equal to first body part's "
                                       + "Content-ID(" + firstCID + ").");
                        }
                        throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL,
                                                   "Content 'start' field not equal to first body part's Content-ID.");
                    }
                }
            }
		} catch (TRPSOAPException ee) {
            throw ee;
        } catch (MessagingException ee) {            
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, "Failed to parse MIME data.",ee);
        } catch (Throwable ee) {
            _log.error("trp.ebxml.log.0009", ee);
            // Any other error, such as a runtime exception, is reported as a server fault.
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:","",ee);    
        }
    }
    
    /**
     * If <CODE>index</CODE> is valid, return the <CODE>BodyPart</CODE> at that
     * index, otherwise return <CODE>null</CODE>.
     */
    public MimeBodyPart getBodyPart(int index) {
        if (_mimeParts==null) {
            return null;
        }
        try {
            return (MimeBodyPart) _mimeParts.getBodyPart(index);
        } catch (MessagingException me) {
            // An index out of range yields null, but a MessagingException reaches the caller as an
            // unchecked IndexOutOfBoundsException.
            throw new IndexOutOfBoundsException(me.getMessage());
        } catch (IndexOutOfBoundsException iobe) {
            return null;
        } catch (NullPointerException npe) {
            return null;
        }
    }
    
    /**
     * If <CODE>CID</CODE> is valid, return the <CODE>BodyPart</CODE> with that
     * Content-ID, otherwise return <CODE>null</CODE>.
     */
    public MimeBodyPart getBodyPart(String CID) {
        if(_mimeParts == null) {
            return null;
        }
        // Every lookup failure maps to null, so callers cannot tell "not found" from "unreadable".
        try {
            return (MimeBodyPart) _mimeParts.getBodyPart(CID);
        } catch (MessagingException me) {
            return null;
        } catch (NullPointerException npe) {
            return null;
        } catch (IndexOutOfBoundsException iobe) {
            return null;
        }
    }
    
    /**
     * This method takes a URI and returns the piece of content to
     * which it pertains.  It can deal with Content-ID URIs (that is, "cid"
     * scheme URIs) plus a subset of formulated Content-Location URIs (that
     * is, those which occur in MIME packages).
     *
     * @param   uri is the URI to decode
     * @return  MimeBodyPart, or null if content not found
     */
     public MimeBodyPart findBodyPart(String uri) {
        if((_mimeParts == null) || (uri == null)) {
            return null;
        }
        try {
            // The prefix is matched without regard to case and needs at least one character after
            // it. A bare "cid:" is treated as a location.
            if(uri.length() > 4 && uri.substring(0,4).equalsIgnoreCase("cid:")) {
                // This is a Content-ID URI
                // first strip the "cid:", then decode, then and only then lookup 
                String cid = decode(uri.substring(4));
				try {
					MimeBodyPart found = (MimeBodyPart)_mimeParts.getBodyPart(cid);
					return found != null ? found : (MimeBodyPart)_mimeParts.getBodyPart('<' + cid + '>');
				} catch (NullPointerException npe) {
					return null;
				}
            } else {
                return findPartByLocation(uri);
            }
		} catch (MessagingException me) {
			return null;
		} catch (NullPointerException npe) {
			return null;
		}
    }

    /**
     *  Find a part based on its location
     *  (Content-ID or Content-Location) This is used by the
     *  findBodyPart method to locate a MIME part when the referenced URI
     *  is a URI (possibly a relative URI).
     *
     * @param  uri is the URI to decode
     *
     * @return MimeBodyPart, or null if content not found
     */
    public MimeBodyPart findPartByLocation(String uri) {
        try {
        // get the base URI for relative references
            String baseUri = getBaseURI();

        // normalize the incoming URI with respect to it
            uri = normalizeURI(uri, baseUri);
            if(uri == null) {
                return null;
            }
        
        // look through the children until the correct URI
        // (note it is possible that some children cannot be looked up by URI, 
        //  such as text filters - that's ok we will continue to look)
            for(int ii = 0; ii < _mimeParts.getCount(); ii++) {
                MimeBodyPart part = getBodyPart(ii);
 
                if(part != null) {
                    // look at the Content-ID
                    String partUri = part.getContentID();
                    if(partUri == null) {  
                        // if no CID, use the Content-Location instead
                        partUri = part.getHeader("Content-Location", null);
                    }
                    // Both sides are normalized against the same base. A part without a Content-ID
                    // is matched by its Content-Location.
                    if(partUri != null && uri.equals(normalizeURI(partUri, baseUri))) {
                        return part;  // found the one we're looking for
                    }
                }
            }
            return null;  // didn't find the one we're looking for
        } catch (MessagingException me) {
            return null;
        }
    }
    
    /**
     *  Determine the "base URI" (that is, the base for resolution of
     *  relative URIs) for this MIME package.  The base is the Content-ID
     *  on the root part (the one which gets processed first) if there is
     *  one, or the Content-Location in that part if not, or a helpful 
     *  base URI if neither are present.
     *
     * @return String object with the base URI
     *
     */
    public String getBaseURI() {
        String baseUri = null;
        try {
          baseUri = getRootPart().getContentID();
          if(baseUri == null) {
              baseUri = getRootPart().getHeader("Content-Location", null);
          }
        } catch (MessagingException me) {
        }
        if (baseUri == null) {
            // This fallback gives relative references a fixed prefix when the root part has
            // neither a Content-ID nor a Content-Location.
            baseUri = "thismessage:/" ;
        }
        return baseUri;
    }
    
    /**
     *  Determine the root part of this MIME package.  This is 
     *  the part which gets "processed first".  The "processed first" part
     *  is either the first part or the part listed as the "start" part of 
     *  a multipart/related.
     *
     * @return the MIME part which is known as the root part.
     *
     */
    public MimeBodyPart getRootPart() throws MessagingException {
        // is there is more than one part?
        MimeBodyPart rootPart = null;
        // The start parameter is consulted only when there is more than one part. With a single
        // part, that part is the root.
        if(getCount() > 1) {
            String startCid = _ct.getParameter("start");
            if (startCid != null) {
                // The start value is URL-decoded before lookup. If no part has that Content-ID,
                // the first part is used.
                rootPart = getBodyPart(decode(startCid));        			
            }
        }

        if (rootPart == null) {
            rootPart = getBodyPart(0);
        }
        return rootPart;
    }
    
    /**
     * Return the <CODE>ContentType</CODE> object.
     */
    public ContentType getContentType() {
        if (_ct == null) {
            return null;
        }
        return _ct;
    }
    
    /**
     * Return the <CODE>ContentType</CODE> object in string format.
     */
    public String getContentTypeString() {
        if(_mimeParts == null) {
            return null;
        }
        return _mimeParts.getContentType();
    }

    /**
     * Return a count of numbers of parts.
     */
    public int getCount() throws MessagingException {
        if(_mimeParts == null) {
            return 0;
        }
        return _mimeParts.getCount();
    }
    
    
    /**
     * This does the work of URL decoding for the findBodyPart()
     * method: '+' becomes a space and "%XX" (upper-case hex) becomes
     * the character with that code.
     *
     * @param  ss the String to decode
     *
     * @return the decoded String
     */    
    public static String decode(String ss) {
        StringBuffer ret=new StringBuffer();
        for (int ii=0; ii<ss.length(); ii++) {
            char cc=ss.charAt(ii);
            switch (cc) {
                case '+':
                ret.append(' ');
                break;
                case '%':
                // Each '%' followed by two characters consumes them as upper-case hex. "%41" gives
                // 4<<4 + 1 = 65, 'A', and "a+b%20c" decodes to "a b c".
                if (ii + 2 >= ss.length()) {
                    ret.append(cc);
                    break;
                }
                int hi=HEXMAP.indexOf(ss.charAt(++ii))<<4;
                ret.append((char)(hi+HEXMAP.indexOf(ss.charAt(++ii))));
                break;
                default:
                ret.append(cc);
            }
        }
        return(ret.toString());
    }

    /**
     *  Normalize a URI with respect to a "base" URI - a URI with an
     *  explicit scheme is returned as is, otherwise the base URI is
     *  prepended to it.
     *
     * @param  uri  the URI to normalize
     * @param  baseUri  the base URI
     *
     * @return the normalized URI
     *
     */
    public static String normalizeURI(String uri, String baseUri) {

        // first see if there is an explicit scheme - that is, a colon
        // followed by something before the first slash or pound or question mark
        int p1 = uri.indexOf(':');
        // A colon counts as a scheme separator only if no '/', '?' or '#' comes before it. "cid:x"
        // is returned unchanged, "a/b:c" gets the base prepended, and "part1" with base
        // "thismessage:/" becomes "thismessage:/part1".
        if(p1 >= 0) {
            String scheme = uri.substring(0, p1);
            if((scheme.indexOf('/') == -1) && 
               (scheme.indexOf('?') == -1) && 
               (scheme.indexOf('#') == -1)) {
               return uri;  // just return it
            }
        }

        // either a colon isn't found, or it is found after a slash,
        // so always return the URI appended on the baseUri.
        return baseUri +  uri;
    }
    
    /**
     * Used by the debug output in checkMimeMultipart, so it lists every part's Content-ID, type
     * and encoding.
     */
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print("[Parts={");
        if(_mimeParts != null) {
            try {
                for(int ii = 0; ii < getCount(); ii++) {
                    if(ii > 0) {
                        pw.print(", ");
                    }
                    MimeBodyPart mbp =  getBodyPart(ii);
                    pw.print("[cid:" + mbp.getContentID() + 
                        " type: " + mbp.getContentType() + 
                        " enc: " + mbp.getEncoding() + "]");
                }
            } catch(MessagingException me) {
                _log.error("trp.ebxml.log.0001", "toString", me);
            }
        }
        pw.print("}]");
        return sw.toString();
    }
}
