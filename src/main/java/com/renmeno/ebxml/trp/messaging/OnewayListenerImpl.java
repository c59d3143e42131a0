/*
 * Receives one-way ebXML SOAP messages, logs their header fields and any error or warning list,
 * and writes each payload listed in the manifest to its own file on disk. onMessage drops messages
 * that are not EBXMLMessage instances, then hands payload-bearing messages to savePayloads, which
 * is public and static so it can also be called without a listener. Where files go is decided by
 * MessagingUtils settings: a base location, an optional per-conversation subdirectory and a suffix
 * mapped from the content type. Failures leave the listener callback as unchecked
 * MessagingRuntimeException.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.ErrorList;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.packaging.Reference;
import com.renmeno.ebxml.trp.packaging.Schema;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

/**
 * 비동기 메시지 리시버
 */
public class OnewayListenerImpl implements OnewayListener {
	
    /**
     * Static so that the static savePayloads can log as well as the instance callback.
     */
    private static Logger _log = Logger.getTrpLogger(OnewayListenerImpl.class);

    /**
     * Creates a new oneway-listener.
     *
     * @throws TRPException 리스너가 생성될 수 없는 경우
     */
    public OnewayListenerImpl() throws TRPException {
    }
	
    /**
     * Destroy the oneway-listener.
     */
    public void destroy() {
    }

    /**
     * Called when a oneway message is received.
     *
     * @param msg received oneway message
     */
    public void onMessage(SOAPMessage msg) {
    	
        //
        // 비동기 메시지 리시버
        // 
        if (!(msg instanceof EBXMLMessage)) {
            // Only EBXMLMessage exposes the ebXML header and manifest, so other SOAPMessage types
            // are logged and ignored without throwing.
            _log.warn("trp.ebxml.log.0116", msg.getClass().getName());
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "onMessage Syncronous message:" + msg);
            return;
        }
        
        try {
            EBXMLMessage ebmsg = (EBXMLMessage)msg;
            
            String uid = ebmsg.getUniqueId();     
            String messageId = ebmsg.getMessageId();
            String refMsgId = ebmsg.getRefToMessageId();
            String convId = ebmsg.getConversationId();
            String toPartyId = ebmsg.getFirstToPartyId();
            String fromPartyId = ebmsg.getFirstFromPartyId();
            String service = ebmsg.getServiceValue();
            String action = ebmsg.getAction();
            
            if (_log.isTrace())
                _log.trace("trp.ebxml.log.0001", "onMessage Syncronous message::\n\t uid = " + uid
                      + ";\n\t refMsgId = " + refMsgId
                      + ";\n\t CPAId = " + ebmsg.getCPAId()
                      + ";\n\t service = " + service
                      + ";\n\t action = " + action
                      + ";\n\t toPartyId = " + toPartyId
                      + ";\n\t fromPartyId = " + fromPartyId);
            
            // check for errors and warnings in incoming message
            ErrorList errList = ebmsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getErrorList();
            // A null list means the incoming header carried no errors or warnings; either way
            // processing continues, and severity only chooses which log text is written.
            if (errList != null) {
                if (errList.isHighestSeverityError()) {
                    _log.info("trp.ebxml.log.0001", "Ouch, ate error list.\n" + errList);
                } else {
                    _log.info("trp.ebxml.log.0001", "Hmmm, ate a warning list.\n" + errList);
                }
            }

            // payload 가 메시지에 포함된 경우
            if (ebmsg.isPayloads()) {
                savePayloads(ebmsg);
            }
        } catch (TRPException ee) {
           	// TRPException is already the project's checked type, so it is wrapped as is; the
           	// onMessage signature allows only unchecked exceptions to escape.
           	throw new MessagingRuntimeException(ee);	                	
        } 
        catch (Exception ee) {
			// Any other failure is logged here and then wrapped as a server-fault
			// TRPSOAPException, so callers see one consistent exception type.
			_log.error("trp.ebxml.log.0009", ee);
			throw new MessagingRuntimeException(new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee));
        }
    }


    /**
     * Walks the manifest references in order, resolves each href to its payload container, builds
     * a log summary and writes the payload bytes to a new file. Any Throwable is rethrown as
     * TRPException, and files already written for earlier references stay on disk.
     */
    public static void savePayloads(EBXMLMessage msg) throws TRPException {
        if (!msg.isPayloads()) {
            return;
        }
        if (_log.isDebug()) {
            _log.debug("trp.ebxml.log.0001", "Saving payloads to local disk.");
        }

        try {
            String uid = msg.getUniqueId();     
            String msgId = msg.getMessageId(); 
            String conversationId = msg.getConversationId();
            Reference ref;
            Description desc;
            Schema schema;
            String href;
            PayloadContainer pCont;
            int index = 0;
            StringBuffer sb = new StringBuffer();
            FileOutputStream out;
        
            Enumeration refEnum = msg.getEBXMLEnvelope().getEBXMLEnvelopeBody()
                                    .getManifest().getReferences().elements();
            while (refEnum.hasMoreElements()) {
                // The buffer is reused across references, so it is cleared first to keep each log
                // entry limited to the current payload.
                sb.setLength(0);
                ref = (Reference) refEnum.nextElement();            
                desc = ref.getDescription(TRPResources.getXmlLang());
                schema = ref.getSchema();
                href = ref.getHref().getValue();
                // Manifest hrefs use the MIME Content-ID scheme; for example "cid:part1@host"
                // becomes "part1@host", the key getPayloadContainer looks up.
                if (href.startsWith("cid:")) {
                    href = href.substring("cid:".length()).trim();
                }
                
                pCont = msg.getPayloadContainer(href);
                if (pCont == null) {
                    // A manifest entry without a matching MIME part aborts the whole save; the
                    // exception is caught below and wrapped in TRPException.
                    throw new NullPointerException("Payload was not found for cid=" + href
                                                     + " uid=" + uid);
                }
                sb.append("Saving payload:");
                sb.append("\n\t href: " + href);
                sb.append("\n\t ContentType: " + pCont.getContentType());
                   
                // Falls back to an en-US description when none exists in the configured XML
                // language.
                if (desc == null) {
                    desc = ref.getDescription("en-US");
                }
                if (desc != null) {
                    sb.append("\n\t Description: " + desc.getNodeValue());
                    sb.append("\n\t Description Language: " + desc.getLang());
                }
                if (schema != null) {
                   if (schema.getlocation().getValue() != null) {
                       sb.append("\n\t schema location: " + schema.getlocation().getValue());
                   }
                   if (schema.getVersion() != null) {
                       sb.append("\n\t schema version: " + schema.getVersion());
                   }
                }
                if (ref.getRole() != null) {
                    sb.append("\n\t Role: " + ref.getRole());
                }
                if (pCont.getCharset() != null) {
                    sb.append("\n\t MIME charset: " + pCont.getCharset());
                }
              
                ByteArrayDataSource payloadBas = pCont.getPayload();
            	
            	
                // When location is null, File.createTempFile uses the system default temporary
                // directory.
                File location = MessagingUtils.getSaveRecLocation();
                String scanName = MessagingUtils.scanFileName(msgId);
                // A per-conversation subdirectory is used only when both settings are on and a
                // base location exists; a blank conversation id keeps the base location.
                if (MessagingUtils.isSaveByConversationId() && MessagingUtils.isSaveRecMsg() && location != null) {
                    String tmp = conversationId.trim();
                    if (tmp.length() > 0) {
                        location = new File(location, MessagingUtils.scanFileName(tmp));
                        // mkdirs returns false when the directory already exists, which is the
                        // normal case for later payloads of the same conversation.
                        location.mkdirs();
                    }
                }
            	
                String suffix = MessagingUtils.suffixMapping(pCont.getContentType());
                // createTempFile inserts a unique number between prefix and suffix, so several
                // payloads of one message never overwrite each other; the fixed "pload-" prefix
                // also meets its minimum prefix length of three characters.
                File theFile = File.createTempFile("pload-" + scanName, suffix, location);
            	
                sb.append("\n\t Location: " + theFile.getCanonicalPath());
                sb.append("\n\t size(bytes): " + payloadBas.getSize());
                if (_log.isDebug()) {
                    _log.debug("trp.ebxml.log.0001", "Writing payload to " + theFile.getCanonicalPath()
                                  + "; #bytes=" + payloadBas.getSize());
                }
                out = new FileOutputStream(theFile);
                // The finally block closes the stream even when writeTo fails, so the file handle
                // is released before the error propagates.
                try {
                    payloadBas.writeTo(out);
                    out.flush();
                } finally {
                    out.close();
                }
               
                _log.info("trp.ebxml.log.0001", sb.toString());

               index++;
            }
        } catch (Throwable ee) {
            // Catching Throwable also turns the missing-payload NullPointerException and I/O
            // errors into the checked TRPException declared by this method.
            throw new TRPException("Failed to save payloads to disk.", ee);
        }
    }
}
