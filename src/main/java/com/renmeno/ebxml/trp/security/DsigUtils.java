package com.renmeno.ebxml.trp.security;

import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.Reference;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.TemplateGenerator;
import com.ibm.xml.dsig.Validity;
import com.ibm.xml.dsig.transform.XPathTransformer;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelope;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPFactory;
import com.renmeno.ebxml.trp.utils.TRPResources;

import eb.interop.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The DsigUtils provides utility methods for Signing a message and for
 * verifying a signature on a message.  All members are static.
 *
 */
public class DsigUtils
{
    private static Logger _log = Logger.getTrpLogger(DsigUtils.class);

    private static KeyStoreHandler _keyStore;

    static
    {
        try {
            TRPFactory factory = TRPFactory.newInstance();
            _keyStore = factory.getKeyStoreHandler();
            if(_keyStore == null) {
                throw new NullPointerException( "No KeyStoreHandler defined!" ) ;
            }
        } catch (Throwable ee) {
            _log.error("trp.ebxml.log.0113",  ee);
        }
    }

    /**
     * Sign the given message.
     * Preconditions:
     *   - the EBXML SOAP Envelope is present and valid.
     *   - The EBXMLMessage is setup for signing.
     *
     * Post conditions:
     *   - the EBXML SOAP Envelope will have a signature.
     *   - if the message has payload, the payload signing can be requested with
     *   a boolean flag.
     * @param     msg  the message to be signed.
     * @param     bSignPayload  true if the payloads are expected to be signed also.
     * @exception TRPException if the message cannot be signed
     */
    public static void sign(EBXMLMessage msg, boolean bSignPayload)
        throws TRPException
    {
        SecurityTokens tokens = null;
        ByteArrayInputStream bas = null;
        if(_keyStore == null) {
            _log.error( "trp.ebxml.log.0114", "No KeyStoreHandler defined", msg.getMessageId() );
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0057", msg.getMessageId()));
        }
        if (!msg.isExternalizedSigned())
        {
            _log.error("trp.ebxml.log.0114", "message is not setup for signing. security=" + msg.getExternalizedSecurity(), msg.getMessageId());
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0057", msg.getMessageId()));
        }

        // Enveloped signature section for the ebXMLSOAPEnvelope
        // prepare template (reference)
        //
        // Assuming the message has the EBXMLSOAPEnvelope
        // retrieve the envelope and serialize it to a buffer
        // in order to pass it to sign the SOAP envelope within the buffer

        try
        {
            // the message has the security tokens

            tokens = msg.getExternalizedSecurity();

            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "Signing message=" + msg.getMessageId() + " " + tokens);

            EBXMLEnvelope envelope = msg.getEBXMLEnvelope();

            //to sign the externalized form of the message
            byte[] hContent;

            hContent = XMLUtils.getSOAP2ByteArray(msg);

            bas = new ByteArrayInputStream(hContent);

            InputSource is = new InputSource(bas);
            //
            // parse it and create a DOM doc
            //
            DOMParser parser = new DOMParser();

            parser.parse(is);
            Document doc = parser.getDocument();

            Element root = doc.getDocumentElement();

            String tag = "SOAP-ENV:Header";
            NodeList nl = root.getElementsByTagName (tag);
            Node headerNode = nl.item(0);
            Element headerElem = (Element) headerNode;

            // init and set the signature template generator.
            TemplateGenerator generator = new TemplateGenerator(
                        doc, tokens.getSigningHashFunction(),
                        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                        tokens.getSigningAlgorithm());


            Reference evelopeRef = generator.createReference("");
            evelopeRef.addTransform ("http://www.w3.org/2000/09/xmldsig#enveloped-signature");

            // XPath transform excluding the parts addressed to the next SOAP actor
            Element xpathElem = doc.createElement("XPath");
            Node xpath =  doc.createTextNode(
                "not(ancestor-or-self::node()[@SOAP-ENV:actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"]" +
                " | ancestor-or-self::node()[@SOAP-ENV:actor=\"http://schemas.xmlsoap.org/soap/actor/next\"])");
            xpathElem.appendChild(xpath);
            XPathTransformer xTrans = new XPathTransformer();
            xTrans.setParameter(xpathElem);

            evelopeRef.addTransform(xTrans.createTransformElement(doc, null));

            // the canonicalization transformer:
            evelopeRef.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
            generator.addReference(evelopeRef);


            // payload signing if requested

            if (bSignPayload)
            {
                if (msg.isPayloads())
                {
                    if (_log.isTrace())
                        _log.trace("trp.ebxml.log.0001", "Payload signing on uid=" + msg.getUniqueId());
                    Enumeration enumeration = msg.getPayloads().elements();
                    while (enumeration.hasMoreElements())
                    {
                        PayloadContainer pCont = (PayloadContainer) enumeration.nextElement();
                        String pContentID = pCont.getContentID();
                        if (_log.isDebug())
                            _log.debug("trp.ebxml.log.0001", "Adding payload to signing with CID=" + pContentID);
                        Reference payloadRef = generator.createReference ("cid:" + pContentID);
                        generator.addReference(payloadRef);
                    }
                }
            }

            // complete the signature generation but do not yet do the sign operation.

            Element sigElement = generator.getSignatureElement();

            // now as per the spec. add the sigElement into the header
            headerElem.appendChild(sigElement);             // Add the sig el to header

            // do the signing

            byte[] retValue=signDom(tokens, doc, msg, envelope.getCharsetOrDefault());

            if (_log.isTrace())
                _log.trace("trp.ebxml.log.0003", "Signed message=", new String(retValue, envelope.getCharsetOrDefault()));

            envelope.setSignedContent(retValue);
        }
        catch (TRPException ee)
        {
            throw ee;
        }
        catch (Throwable ee)
        {
            _log.error("trp.ebxml.log.0114", "Signing error on SecurityTokens:" + tokens, msg.getMessageId(), ee);
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0057", msg.getMessageId()), ee);
        }
        finally
        {
            try
            {
                if (bas != null)
                    bas.close();
            }
            catch (Exception ee) {}
        }

    }



    /**
     * verifyNoException Verify the signature for the message.
     * @param     msg  the message to be checked.
     * @param     tokens   the signing tokens to use during verification
     * @return true if the signature is valid for the message.
     *  it returns false if we cannot verify also.
     */
    public static boolean verifyNoException(EBXMLMessage msg, SecurityTokens tokens ) {
        try {
            return verify(msg, tokens);
        } catch(Throwable ee) {
            if(_log.isTrace()) {
                _log.trace( "trp.ebxml.log.0001", "Verify error on message uid="+msg.getUniqueId(), ee );
            }
        }
        return false;
    }

    /**
     * Verify the signature for the message.
     *
     * @param     msg  the message to be checked.
     * @param     tokens   the signing tokens to use during verification
     * @return true if the signature is valid for the message.
     *  it returns false if we cannot verify also.
     */
    public static boolean verify(EBXMLMessage msg, SecurityTokens tokens)
    throws TRPException
    {

        if(_keyStore == null) {
            _log.error( "trp.ebxml.log.0115", "No KeyStoreHandler defined", msg.getMessageId() );
            return false;
        }

        if (msg.hasSignature() && (msg.getEBXMLEnvelope().getSignedContent() != null))
        {
            ByteArrayInputStream bas = null;
            try
            {
                //
                // pass the signed content buffer for verification
                //

				bas = new ByteArrayInputStream(msg.getEBXMLEnvelope().getSignedContent());


                InputSource is = new InputSource(bas);

                //
                // parse it and create a DOM doc, without resolving external entities
                //

                DOMParser parser = new DOMParser();
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                parser.parse(is);
                Document doc = parser.getDocument();

                // verify and return the status
                return verifyDom(doc, msg, tokens);

            }
            catch (TRPException ee)
            {
                throw ee;
            }
            catch (Throwable ee)
            {
                _log.error("trp.ebxml.log.0114", ee.getMessage(), msg.getMessageId(), ee);
			    throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0058", msg.getMessageId()), ee);
            }
            finally
            {
                try
                {
                    if (bas != null)
						bas.close();
                }
                catch (Exception ee) {}
            }
        }
        else
			return false;
    }

    private static byte[] signDom(SecurityTokens tokens, Document doc, EBXMLMessage msg, String docCharset)
            throws TRPException {
       if (_log.isTrace())
            _log.trace("trp.ebxml.log.0001", "DOM signing for id=" + msg.getMessageId() + " " + tokens);

       try {
		    if (tokens.getSigningPassword() == null)
                _log.warn("trp.ebxml.log.0001", "DOM signing for id=" + msg.getMessageId() +
                            " has signing tokens with a null password. " +
                            tokens);

            X509Certificate cert = (X509Certificate)_keyStore.getCertificate(tokens.getSigningLabel());
            Key key = _keyStore.getKey(tokens.getSigningLabel(), tokens.getSigningPassword());

            // test if the key is null, if so do not sign, and signal error
		    if (key == null)
		    {
		        _log.error("trp.ebxml.log.0114", "the key was not found in the KeyStore.", msg.getMessageId());
			    throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0057", msg.getMessageId()));
		    }

            // doc is DOM, list contains the signature elements
            NodeList list = doc.getElementsByTagName("Signature");
            if (list.getLength() == 0 && _log.isDebug())
                _log.debug("trp.ebxml.log.0001", "signDom: No Signature element. uid=" + msg.getUniqueId());

            // set up the signing context.
            SignatureContext sigContext = new SignatureContext();
            // the resolver can resolve the external references for digest computation
            sigContext.setEntityResolver(new DsigEntityResolver(msg));

            KeyInfo keyInfo = new KeyInfo();

            // add cert details into keyinfo
            KeyInfo.X509Data x5data = new KeyInfo.X509Data();

            x5data.setCertificate(cert);

            x5data.setParameters(cert, true, true, true);
            keyInfo.setX509Data(new KeyInfo.X509Data[]{x5data});

            // add the public key value into keyinfo
            keyInfo.setKeyValue(cert.getPublicKey());

	        // iterate through the possibly many signatures

            for (int i=0; i < list.getLength(); i++) {
                Element signatureElement = (Element) list.item(i);

                //
                // insert KeyInfo into Signature element if needed
                //

                 if (!tokens.isSignWithoutKeyElement())
                 {
                    keyInfo.insertTo(signatureElement);
                 }

                 // sign the selected signature element at this ordinal position.
                 sigContext.sign(signatureElement, key);
            }

		    // serialize the signed DOM doc into a buffer
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    OutputFormat format = new OutputFormat(doc,
		                                 docCharset,
		                                 false);
		    // as signing is serialization specific, we will preserve space.
		    format.setPreserveSpace(true);

		    Serializer ser = new XMLSerializer(format);
		    ser.setOutputByteStream(out);

		    DOMSerializer domSer = ser.asDOMSerializer();

		    domSer.serialize(doc);
		    out.close();

		    return out.toByteArray();

		} catch (Throwable ee) {
			 _log.error("trp.ebxml.log.0114",
			            "Signing error on certificate label:"+tokens.getSigningLabel(), msg.getMessageId(), ee);
			 throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0057", msg.getMessageId()), ee);
		}
    }


    /**
     * Verify the signature for the DOM document.
     *
     * @param     doc docuemnt with the signature.
     * @param     msg   the message to be checked.
     * @param     tokens  the signing tokens to use during verification
     * @return true if the signature is valid for the message.
     *  it returns false if we cannot verify also.
     * @exception TRPException if the verification fails with an error
     */
    private static boolean verifyDom(Document doc, EBXMLMessage msg, SecurityTokens tokens )
    throws TRPException
    {
       try
       {
	        //
	        // grab the signature element
	        //
	        NodeList nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

	        if (nodeList.getLength() == 0)
            {
                if (_log.isDebug())
                    _log.debug("trp.ebxml.log.0001", "verifyDom: No Signature element. uid=" + msg.getUniqueId());
	            return false;
            }
            Element signature = (Element) nodeList.item(0); // just the zeroth element.

	        // gather details on signature for logging
	        StringBuffer sb = null;
	        if (_log.isTrace())
	        {
		        sb = new StringBuffer();
                sb.append("verifyDom: uid=" + msg.getUniqueId() + "\n");
            }

            //
            // grab the public key from the KeyInfo element if it exists
            //
            Element keyInfoElement = KeyInfo.searchForKeyInfo(signature);
            Key key = null;
            if (keyInfoElement != null)
            {
                KeyInfo keyInfo = new KeyInfo(keyInfoElement);
                key = keyInfo.getKeyValue();

		        if (key != null && sb != null)
    		        sb.append("\tThe signature has a KeyValue element.\n");

    		    //Output the details of the X509Data element.

     	        KeyInfo.X509Data[] x5data = keyInfo.getX509Data();

	            if (x5data != null && x5data.length > 0)
        	    {
        	        if (sb != null)
        	            sb.append("\tThe signature has one or more X509Data elements.\n");

        	    	//There may be several X509Data elements.
                	for (int i=0; i < x5data.length; i++)
                	{
                	    if (sb != null)
		                    sb.append("\tChecks an X509Data:\n");

                	    X509Certificate[] certs = x5data[i].getCertificates();
                	    if (certs != null && certs.length > 0)
                	    {
                	        if (sb != null)
		                    sb.append("\t\tIt has " + certs.length + " certificate(s).\n");

                    		//There may be several certificates.
                    	    for (int j=0; j < certs.length; j++)
                    	    {
                    		    X509Certificate cert = certs[j];
                    		    if (sb!= null)
		                            sb.append("\t\tCertificate Information:\n");

                    		    if (sb != null)
        		                    sb.append("\t\t\tVersion: "+cert.getVersion()+"\n");

                    		    String validity = "OK";
                    		    try
                    		    {
                    			    cert.checkValidity();
                    		    }
                    		    catch (CertificateException certex)
                    		    {
                    			    validity = certex.getMessage();
                    		    }

                            	if (sb != null)
		                            sb.append("\t\t\tValidity: "+validity+"\n");

		                        if (sb != null)
		                            sb.append("\t\t\tSubjectDN: "+cert.getSubjectDN()+"\n");

		                        if (sb != null)
        		                    sb.append("\t\t\tIssuerDN: "+cert.getIssuerDN()+"\n");

		                        if (sb != null)
        		                    sb.append("\t\t\tSerial#: "+cert.getSerialNumber()+"\n");

                    		    if (key == null) {  // use the first one if multiple certs
                    			    key = cert.getPublicKey();
                    		    }
                    	    }
                        }
                    }
                }

            }
            //
            // if a signing label is given, the key from our keystore takes precedence
            //
            if ((tokens != null) &&
                (tokens.getSigningLabel() != null))
            {
                X509Certificate cert = (X509Certificate) _keyStore.getCertificate(tokens.getSigningLabel());
                if (cert != null)
                    key = cert.getPublicKey();
                if (key == null)
                {
                    _log.warn("trp.ebxml.log.0001", "Could not get the specified key from our keystore: " + tokens.getSigningLabel());
                    if (sb != null)
                        sb.append("\tCould not get a key from keystore: " + tokens.getSigningLabel() + "\n");
                }

            }

            if (key == null)
            {
                if (_log.isInfo())
                    _log.info("trp.ebxml.log.0100", msg.getMessageId(), msg.getCPAId(), msg.getConversationId());

                if (sb != null)
                    sb.append("\tCould not get any key from keystore or key element.\n");
            }


            //
            // so now verify the doc with the signature elements and canonical rules.
            //

	        SignatureContext sigContext = new SignatureContext();

	        // do the actual validation of the signature, supply the established public key
            // the resolver can resolve the external references for digest computation

            sigContext.setEntityResolver(new DsigEntityResolver(msg));

	        Validity validity = sigContext.verify(signature, key);

	        if (sb != null)
	        {
		        sb.append("\tValidity.getCoreValidity="+validity.getCoreValidity());
		        if (!validity.getCoreValidity())
		        {
		            sb.append("\n\tValidity.getSignedInfoMessage="+validity.getSignedInfoMessage());
		            sb.append("\n\tValidity.getSignedInfoValidity="+validity.getSignedInfoValidity());
		            sb.append("\n\tValidity.getNumberOfReferences="+validity.getNumberOfReferences());
		            for (int ii=0; ii < validity.getNumberOfReferences(); ii++)
		            {
		                sb.append("\n\tValidity.getReferenceMessage(" + ii + ")=" + validity.getReferenceMessage(ii));
		                sb.append("\n\tValidity.getReferenceType(" + ii + ")=" + validity.getReferenceType(ii));
		                sb.append("\n\tValidity.getReferenceURI(" + ii + ")=" + validity.getReferenceURI(ii));
		                sb.append("\n\tValidity.getReferenceValidity(" + ii + ")=" + validity.getReferenceValidity(ii));
		            }
		        }
		        _log.trace("trp.ebxml.log.0001", sb.toString());
		    }


	        return  validity.getCoreValidity();
        }
        catch (Throwable ee)
        {
	        _log.error("trp.ebxml.log.0114", ee.getMessage(), msg.getMessageId(), ee);
			throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0058", msg.getMessageId()), ee);
        }
    }


    /**
     * Builds and signs a <code>Signature</code> element in the SOAP
     * <code>Header</code> of the given message, with references to the
     * envelope and to every payload, and returns it as a Signature object.
     *
     * @param      msg      The EBXMLMessage object
     * @param      tokens   the SecurityTokens
     * @return     Signature the signature object, or null if the signing key
     *             could not be found.
     * @exception  TRPException if anything goes wrong
     */
    public static com.renmeno.ebxml.trp.packaging.Signature getSignature(EBXMLMessage msg, SecurityTokens tokens )
    throws TRPException
    {
        ByteArrayInputStream bas = null;
        if(_keyStore == null) {
            _log.error( "trp.ebxml.log.0114", "No KeyStoreHandler defined", msg.getMessageId() );
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0058", msg.getMessageId()));
        }

        try
        {

            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "Computing Signing References for message=" +
                    msg.getMessageId() + " " + tokens);

            msg.getEBXMLEnvelope();

            //to sign the externalized form of the message
            byte[] hContent;

            hContent = XMLUtils.getSOAP2ByteArray(msg);

            bas = new ByteArrayInputStream(hContent);

            InputSource is = new InputSource(bas);
            //
            // parse it and create a DOM doc
            //
            DOMParser parser = new DOMParser();

            parser.parse(is);
            Document doc = parser.getDocument();

            Element root = doc.getDocumentElement();

            String tag = "SOAP-ENV:Header";
            NodeList nl = root.getElementsByTagName (tag);
            Node headerNode = nl.item(0);
            Element headerElem = (Element) headerNode;

            // init and set the signature template generator.
            TemplateGenerator generator = new TemplateGenerator(
                        doc, tokens.getSigningHashFunction(),
                        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                        tokens.getSigningAlgorithm());


            Reference evelopeRef = generator.createReference("");
            evelopeRef.addTransform ("http://www.w3.org/2000/09/xmldsig#enveloped-signature");

            // XPath transform excluding the parts addressed to the next SOAP actor
            Element xpathElem = doc.createElement("XPath");
            Node xpath =  doc.createTextNode(
                "not(ancestor-or-self::node()[@SOAP-ENV:actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"]" +
                " | ancestor-or-self::node()[@SOAP-ENV:actor=\"http://schemas.xmlsoap.org/soap/actor/next\"])");
            xpathElem.appendChild(xpath);
            XPathTransformer xTrans = new XPathTransformer();
            xTrans.setParameter(xpathElem);

            evelopeRef.addTransform(xTrans.createTransformElement(doc, null));

            // the canonicalization transformer:
            evelopeRef.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
            generator.addReference(evelopeRef);


            // add a reference for every payload


            if (msg.isPayloads())
            {
                if (_log.isTrace())
                    _log.trace("trp.ebxml.log.0001", "getSignature: " +
                        "Payload signing on uid=" + msg.getUniqueId());
                Enumeration enumeration = msg.getPayloads().elements();
                while (enumeration.hasMoreElements())
                {
                    PayloadContainer pCont = (PayloadContainer) enumeration.nextElement();
                    String pContentID = pCont.getContentID();
                    if (_log.isDebug())
                        _log.debug("trp.ebxml.log.0001", "getSignature: " +
                            "Adding payload to signing with CID=" + pContentID);

                    Reference payloadRef = generator.createReference ("cid:" + pContentID);
                    generator.addReference(payloadRef);
                }
            }


            // complete the signature generation but do not yet do the sign operation.

            Element sigElement = generator.getSignatureElement();

            // now as per the spec. add the sigElement into the header
            headerElem.appendChild(sigElement);             // Add the sig el to header

            //
            // create the key and keyinfo
            //

		    if (tokens.getSigningPassword() == null)
                _log.warn("trp.ebxml.log.0001", "getSignature: "+
                            "DOM signing for id=" + msg.getMessageId() +
                            " has signing tokens with a null password. " +
                            tokens);

            X509Certificate cert = (X509Certificate)_keyStore.getCertificate(tokens.getSigningLabel());
            Key key = _keyStore.getKey(tokens.getSigningLabel(), tokens.getSigningPassword());

            // test if the key is null
		    if (key == null)
		    {
		        if (_log.isDebug())
                    _log.debug("trp.ebxml.log.0001", "getSignature: " +
                        "Could not get a key: " + tokens.getSigningLabel());
			    return null;
            }

            // set up the signing context.
            SignatureContext sigContext = new SignatureContext();
            // the resolver can resolve the external references for digest computation
            sigContext.setEntityResolver(new DsigEntityResolver(msg));

            KeyInfo keyInfo = new KeyInfo();

            // add cert details into keyinfo
            KeyInfo.X509Data x5data = new KeyInfo.X509Data();

            x5data.setCertificate(cert);

            x5data.setParameters(cert, true, true, true);
            keyInfo.setX509Data(new KeyInfo.X509Data[]{x5data});

            // add the public key value into keyinfo
            keyInfo.setKeyValue(cert.getPublicKey());

            // do the signing
            sigContext.sign(sigElement, key);

            com.renmeno.ebxml.trp.packaging.Signature sign = com.renmeno.ebxml.trp.packaging.Signature.getSignature(headerElem);
            return sign;

        }
        catch (TRPException ee)
        {
            throw ee;
        }
        catch (Throwable ee)
        {
            _log.error("trp.ebxml.log.0001", "getSignature: " +
                            "Digest Reference generation error on SecurityTokens:" + tokens +
                            "\n\t message uid=" + msg.getUniqueId(), ee);
			throw new TRPException("Failed to generate reference digests for message id="  +
                msg.getMessageId(), ee);
        }
        finally
        {
            try
            {
                if (bas != null)
					bas.close();
            }
            catch (Exception ee) {}
        }

    }
}
