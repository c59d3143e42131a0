/*
 * Builds ebXML messages as a subclass of the SAAJ MessageFactory, either by parsing incoming bytes
 * or an existing SOAPMessage, or by assembling outgoing messages from explicit arguments or from a
 * Properties map. The outgoing paths share one sequence: look up the CPA by id through CpaFactory,
 * resolve its MsProperty for the sending party, service and action, derive the From, To,
 * acknowledgement and ordering elements from it, and hand everything to
 * MshUtils.createEBXMLMessage. The simulation variants follow the same sequence but load the CPA
 * from a given file path. The Properties path splits the work between propsCreateMessage, which
 * reads header, error-list and reliability settings, and fillPayloadVectors, which turns indexed
 * file references into payload containers. The only state kept between calls is the static logger,
 * so one factory instance can serve any number of calls.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.CpaException;
import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.packaging.AckRequested;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelope;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.ErrorElement;
import com.renmeno.ebxml.trp.packaging.ErrorList;
import com.renmeno.ebxml.trp.packaging.From;
import com.renmeno.ebxml.trp.packaging.Manifest;
import com.renmeno.ebxml.trp.packaging.MessageOrder;
import com.renmeno.ebxml.trp.packaging.PartyId;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.packaging.SequenceNumber;
import com.renmeno.ebxml.trp.packaging.Service;
import com.renmeno.ebxml.trp.packaging.To;
import com.renmeno.ebxml.trp.security.DsigUtils;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.GUIDGenerator;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * This is a factory implementation for creating instances of <CODE>EBXMLMessage</CODE>
 * and <CODE>SOAPMessage</CODE> for use within the TRP.
 */
public class EBXMLMessageFactory extends MessageFactory
{
    /**
     * Shared by every method of the factory; messages are given as resource keys plus arguments,
     * and the isTrace/isDebug/isInfo guards below avoid building costly strings when a level is
     * off.
     */
    private static Logger _log = Logger.getTrpLogger(EBXMLMessageFactory.class);

    /**
     * Creates a new, empty <code>EBXMLMessage</code>.
     */
    public SOAPMessage createMessage() throws SOAPException
    {
        // Returns the ebXML subclass through the SOAPMessage type, so code written against the
        // plain SAAJ factory API receives an EBXMLMessage without needing to know about it.
        EBXMLMessage message = new EBXMLMessage();

        return message;
    }

    /**
     * Creates a new <code>SOAPMessage</code> object with the default
     * <code>SOAPPart</code>, <code>SOAPEnvelope</code>, and <code>SOAPBody</code>
     * objects. Use this factory method if you know that the message does or may
     * have attachment content.
     * <P>
     * The MIME headers in the <code>MimeHeaders</code> object parameter and the
     * parts in the <code>InputStream</code> object parameter must constitute a
     * valid MIME multipart message. Note that if you supply a
     * <code>MessageFactory</code> object, its <code>createMessage</code> method
     * will always return a <code>SOAPMessage</code> object that is an instance
     * of its own <code>MessageFactory</code> implementation.
     * </P><P>
     * If your application does not need attachments or if you are
     * uncertain about whether or not it needs them, you can use the method
     * <code>createMessage()</code>, which creates a <code>SOAPMessage</code>
     * object only containing a <code>SOAPPart</code> object.
     * </P>
     *
     * @param mimeHeader contains mime header information.
     * @param is <code>InputStream</code> containing the actual SOAPMessage header and contents.
     * @return SOAP message from the input stream.
     * @exception SOAPException if there is a problem in reading or parsing the
     *     data, or in creating the SOAPMesage object
     */
    public SOAPMessage createMessage(MimeHeaders mimeHeader, InputStream is)
    throws SOAPException
    {
        // The SAAJ signature being overridden allows only SOAPException, so read errors and ebXML
        // parsing errors from the EBXMLMessage constructor are both wrapped in one.
        try
        {
            EBXMLMessage message = new EBXMLMessage(is, mimeHeader);

            return message;
        }
        catch (IOException ioe)
        {
            throw new SOAPException(ioe);
        }
        catch (TRPSOAPException tse)
        {
            throw new SOAPException(tse);
        }
    }

    /**
     * Creates an <code>EBXMLMessage</code> from the given <code>SOAPMessage</code>.
     */
    public SOAPMessage createMessage(SOAPMessage soapMessage) 
    throws IOException, TRPSOAPException, SOAPException
    {
        // Unlike the stream overload, this one lets IOException and TRPSOAPException from the
        // conversion reach the caller unwrapped, and it does not run the checks that initialize
        // applies to messages built from a data source.
        EBXMLMessage message = new EBXMLMessage(soapMessage);

        return message;
    }

	/**
	 * Created EbXML Message from given settings
	 * @param cpaId
	 * @param fromPartyId From Party Id
	 * @param toPartyId To Party Id
	 * @param serviceName Service value ex) urn:oasis:names:tc:ebxml-msg:service
	 * @param actionName Action name to invoke
	 * @param refMessageId if this message is an answer of other message, specify it.
	 * @param payloads Actual data to be send for this message
	 * @return created EBXMLMessage
	 * @throws SOAPException thrown if an error occurs
	 */
    public SOAPMessage createMessage(String cpaId, 
    					String fromPartyId, 
    					String toPartyId, 
    					String serviceName, 
    					String actionName, 
                        String refMessageId,
    					Vector payloads) throws SOAPException {
    	
        // Only CpaException is caught here; SOAPExceptions raised for a missing CPA or missing
        // MsProperty, and any exception from the delegated call, reach the caller as they are.
        try {
        	// The preference for the messaging for From(To)Party is find in CPA
            Cpa theCpa = CpaFactory.getCpa(cpaId);
            // An unknown CPA id is logged at info level rather than error and then reported to the
            // caller as a SOAPException built from a resource string.
            if (theCpa == null) {
                _log.info("trp.ebxml.log.0077", cpaId);
                throw new SOAPException(
                     TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
            }
            
            // The lookup uses the sending party, service and action with no role or endpoint
            // filter; the boolean true is the same mode used by every outgoing path in this class,
            // while getCpaMessageProps passes false for received messages.
            MsProperty toCpaProps = MshUtils.getMsProperty(theCpa, true, fromPartyId, serviceName, actionName, null, null);         

        	// Both flags start false, so only an "always" setting in the CPA turns them on; a CPA
        	// that says neither "always" nor "never" leaves them false, the same result as
        	// "never".
        	boolean bAckRequested=false;
        	boolean bDuplicateElimination=false;
        	
            if (toCpaProps == null) throw new SOAPException("Cannot find CPA information");

            if (toCpaProps.isAckRequestedAlways()) bAckRequested=true;
            else if (toCpaProps.isAckRequestedNever()) bAckRequested=false;
            
            if (toCpaProps.isDuplicateEliminatedAlways())
            	bDuplicateElimination = true;
            else if (toCpaProps.isDuplicateEliminatedNever())
            	bDuplicateElimination = false;

            // Any non-zero sync reply mode counts as synchronous; for example, mode 0 gives false
            // and mode 4 gives true.
            boolean bSyncReply = (toCpaProps.getSyncReplyMode()==0?false:true);

        	// The delegated overload looks the CPA up again and returns null, not an exception,
        	// when both flags are true; a CPA with acknowledgement "always" and a non-zero sync
        	// reply mode therefore makes this method return null.
        	return createMessage(cpaId, fromPartyId, toPartyId, serviceName, 
								actionName, bSyncReply, bAckRequested, refMessageId,
								bDuplicateElimination, payloads);        	
		} catch (CpaException cpae) {
			// Failures inside the CPA repository are logged at error level and surfaced as a
			// SOAPException that carries the CpaException as its cause.
			_log.error("trp.ebxml.ex.0066", cpae);
			throw new SOAPException(cpae);
		}
    }    

	/**
	 * Created EbXML Message from given settings - For Simulation
	 * @param cpaId
	 * @param fromPartyId From Party Id
	 * @param toPartyId To Party Id
	 * @param serviceName Service value ex) urn:oasis:names:tc:ebxml-msg:service
	 * @param actionName Action name to invoke
	 * @param refMessageId if this message is an answer of other message, specify it.
	 * @param payloads Actual data to be send for this message
	 * @param cpaFilePath For Simulation Test, cpa file is specified.
	 * @return created EBXMLMessage
	 * @throws SOAPException thrown if an error occurs
	 */
    public SOAPMessage createSimulationMessage(String cpaId, 
    					String fromPartyId, 
    					String toPartyId, 
    					String serviceName, 
    					String actionName, 
                        String refMessageId,
    					Vector payloads, String cpaFilePath) throws SOAPException {
    	
        // Same flow as the non-simulation overload above, except that the CPA comes from the given
        // file rather than the repository lookup by id alone.
        try {
        	// The preference for the messaging for From(To)Party is find in CPA
            Cpa theCpa = CpaFactory.getSimulationCpa(cpaId, cpaFilePath);
            if (theCpa == null) {
                _log.info("trp.ebxml.log.0077", cpaId);
                throw new SOAPException(
                     TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
            }
            
            // The MsProperty lookup is identical to the non-simulation path, so a simulation CPA
            // file must describe the same party, service and action combination.
            MsProperty toCpaProps = MshUtils.getMsProperty(theCpa, true, fromPartyId, serviceName, actionName, null, null);         
            
            if (toCpaProps == null) throw new SOAPException("Cannot find CPA information");

        	// As above, only "always" settings in the CPA make these flags true; the "never"
        	// branches leave the false default unchanged.
        	boolean bAckRequested=false;
        	boolean bDuplicateElimination=false;
        	
            if (toCpaProps.isAckRequestedAlways()) bAckRequested=true;
            else if (toCpaProps.isAckRequestedNever()) bAckRequested=false;
            
            if (toCpaProps.isDuplicateEliminatedAlways())
            	bDuplicateElimination = true;
            else if (toCpaProps.isDuplicateEliminatedNever())
            	bDuplicateElimination = false;

            // Mode 0 means asynchronous; any other mode is passed on as synchronous.
            boolean bSyncReply = (toCpaProps.getSyncReplyMode()==0?false:true);

        	// Passing cpaFilePath through keeps the second CPA lookup inside the delegated method
        	// reading the same file instead of the repository.
        	return createSimulationMessage(cpaId, fromPartyId, toPartyId, serviceName, 
								actionName, bSyncReply, bAckRequested, refMessageId,
								bDuplicateElimination, payloads, cpaFilePath);        	
		} catch (CpaException cpae) {
			// CpaException from loading or parsing the simulation file is logged and wrapped; the
			// SOAPExceptions thrown above pass through untouched.
			_log.error("trp.ebxml.ex.0066", cpae);
			throw new SOAPException(cpae);
		}
    }

	/**
	 * Created EbXML Message without Payload
	 * @param cpaId
	 * @param fromPartyId From Party ID
	 * @param toPartyId To Party ID
	 * @param serviceName Name of service
	 * @param actionName Action of service
	 * @param syncReply Synchronous type message
	 * @param ackRequested If acknowledge required
	 * @param refMessageID Referenced Message ID to be answered
	 * @param duplicationElimination
	 */
    public SOAPMessage createMessage(String cpaId, 
	    							String fromPartyId, 
	    							String toPartyId, 
	    							String serviceName, 
	    							String actionName, 
	    							boolean syncReply,
                                    boolean ackRequested,
                                    String refMessageID,
                                    boolean duplicationElimination) throws SOAPException {
    	
    	// Delegates with a null payload vector, so the built message carries no attachments and no
    	// manifest entries from this call.
    	return createMessage(cpaId, fromPartyId, toPartyId, serviceName, actionName, 
    						syncReply, ackRequested, refMessageID, duplicationElimination, null);
    }
    
	/**
	 * Created EbXML Message with Payload
	 * @param cpaId
	 * @param fromPartyId From Party ID
	 * @param toPartyId To Party ID
	 * @param serviceName Name of service
	 * @param actionName Action of service
	 * @param syncReply Synchronous type message
	 * @param ackRequested If acknowledge required
	 * @param refMessageID Referenced Message ID to be answered
	 * @param duplicationElimination
	 * @param payloads Payload Containers - use PayloadContainer objects
	 */
    public SOAPMessage createMessage(String cpaId, 
    								String fromPartyId, 
    								String toPartyId, 
								    String serviceName, 
								    String actionName, 
								    boolean syncReply,
                                    boolean ackRequested,
                                    String refMessageID,
                                    boolean duplicationElimination,
                                    Vector payloads) throws SOAPException {

        // The conversation id is derived from the two party ids on every call, before any argument
        // or CPA check, so it is computed even when the method then returns null or throws.
        String conversationID = GUIDGenerator.getConversationID(fromPartyId, toPartyId);
    	AckRequested ackReq = null;
        
        // Requesting both synchronous reply and acknowledgement is refused by logging an error and
        // returning null instead of throwing, so callers must check the result for null.
        if (syncReply==true && ackRequested==true) {
            _log.error("trp.ebxml.log.1000");
            return null;
        }
        
        // SOAPExceptions are logged and rethrown unchanged, while any other exception, including
        // runtime exceptions from MshUtils, is logged and wrapped in a new SOAPException.
        try {
        	// The preference for the messaging for From(To)Party is find in CPA
            Cpa theCpa = CpaFactory.getCpa(cpaId);
            if (theCpa == null) {
                _log.info("trp.ebxml.log.0077", cpaId);
                throw new SOAPException(
                     TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
            }
            
            // Lookup keyed on the sending party, service and action only; the role and remote
            // endpoint arguments stay null here, unlike propsCreateMessage which passes both.
            MsProperty toCpaProps = MshUtils.getMsProperty(theCpa, true, fromPartyId, serviceName, actionName, null, null);
            
            if (toCpaProps == null) throw new SOAPException("Cannot find CPA information");
            
            // The Service is built from its name alone; propsCreateMessage also passes the CPA
            // service type, so messages from this overload carry no type.
            Service service = new Service(serviceName);
            From  fromElement = new From();
            // The From party takes the local id domain and role URI from the CPA, and the To party
            // below takes the remote ones, so the party ids given by the caller must match that
            // CPA orientation.
            fromElement.addPartyId( new PartyId(fromPartyId, toCpaProps.getLocalPartyIdDomain()) );
            fromElement.setRole(toCpaProps.getLocalRoleURI());

            To    toElement = new To();
            toElement.addPartyId( new PartyId(toPartyId, toCpaProps.getRemotePartyIdDomain()) );
            toElement.setRole(toCpaProps.getRemoteRoleURI());
            
            // An AckRequested element is added only when the caller asks for it; whether it must
            // be signed comes solely from the CPA "always" setting, and the actor and id are set
            // only when the CPA defines an actor.
            if (ackRequested==true) {
            	ackReq = new AckRequested();

            	boolean bAckRequestedSigned = toCpaProps.isAckSignatureRequestedAlways();
            	ackReq.setSigned(bAckRequestedSigned);
        		if (toCpaProps.getActor()!=null) {
        			ackReq.setActor(toCpaProps.getActor());
        			ackReq.setId(true);
        		}
            }
            
            // Message id, message order, payload properties and time-to-live are passed as null
            // and the last two flags as false, whereas propsCreateMessage fills these from the
            // properties and from the CPA reliability settings.
            EBXMLMessage msg = MshUtils.createEBXMLMessage(null,
	    			refMessageID,
	    			cpaId,
                    conversationID,
	    			service,
	    			actionName,
	    			fromElement,
	    			toElement,
	    			payloads,
	    			duplicationElimination,
	    			syncReply,
	    			null,
	    			ackReq,
	    			null,
	    			null,
	    			false,
	    			false);
            
            return msg;
		} catch (SOAPException te) {
			// Logged here and rethrown unchanged, so SOAPExceptions raised above for a missing CPA
			// or MsProperty keep their original message.
			_log.error("trp.ebxml.ex.0066", te);
			throw te;
		} catch (Exception e) {
			// The catch-all covers runtime exceptions from element construction or message
			// assembly, turning them into the SOAPException the signature declares.
			_log.error("trp.ebxml.ex.0066", e);
			throw new SOAPException(e);
		}
    }

	/**
	 * Created EbXML Message with Payload - For Simulation
	 * @param cpaId
	 * @param fromPartyId From Party ID
	 * @param toPartyId To Party ID
	 * @param serviceName Name of service
	 * @param actionName Action of service
	 * @param syncReply Synchronous type message
	 * @param ackRequested If acknowledge required
	 * @param refMessageID Referenced Message ID to be answered
	 * @param duplicationElimination
	 * @param payloads Payload Containers - use PayloadContainer objects
	 * @param cpaFilePath For Simulation Test, cpa file is specified.
	 */
    public SOAPMessage createSimulationMessage(String cpaId, 
    								String fromPartyId, 
    								String toPartyId, 
								    String serviceName, 
								    String actionName, 
								    boolean syncReply,
                                    boolean ackRequested,
                                    String refMessageID,
                                    boolean duplicationElimination,
                                    Vector payloads, String cpaFilePath) throws SOAPException {

        // Same steps as the non-simulation overload above, with the CPA read from the given file
        // path.
        String conversationID = GUIDGenerator.getConversationID(fromPartyId, toPartyId);
    	AckRequested ackReq = null;
        
        // As above, both flags true yields a logged error and a null result rather than an
        // exception.
        if (syncReply==true && ackRequested==true) {
            _log.error("trp.ebxml.log.1000");
            return null;
        }
        
        try {
        	// The preference for the messaging for From(To)Party is find in CPA
            Cpa theCpa = CpaFactory.getSimulationCpa(cpaId, cpaFilePath);
            if (theCpa == null) {
                _log.info("trp.ebxml.log.0077", cpaId);
                throw new SOAPException(
                     TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
            }
            
            // The lookup mode and key match the repository-based path, so only the source of the
            // CPA differs between the two overloads.
            MsProperty toCpaProps = MshUtils.getMsProperty(theCpa, true, fromPartyId, serviceName, actionName, null, null);
            
            if (toCpaProps == null) throw new SOAPException("Cannot find CPA information");
            
            // Party elements take their id domains and role URIs from the CPA, local side on From
            // and remote side on To.
            Service service = new Service(serviceName);
            From  fromElement = new From();
            fromElement.addPartyId( new PartyId(fromPartyId, toCpaProps.getLocalPartyIdDomain()) );
            fromElement.setRole(toCpaProps.getLocalRoleURI());

            To    toElement = new To();
            toElement.addPartyId( new PartyId(toPartyId, toCpaProps.getRemotePartyIdDomain()) );
            toElement.setRole(toCpaProps.getRemoteRoleURI());
            
            // The signed flag is taken only from the CPA "always" setting; the actor and id are
            // set only when the CPA names an actor.
            if (ackRequested==true) {
            	ackReq = new AckRequested();

            	boolean bAckRequestedSigned = toCpaProps.isAckSignatureRequestedAlways();
            	ackReq.setSigned(bAckRequestedSigned);
        		if (toCpaProps.getActor()!=null) {
        			ackReq.setActor(toCpaProps.getActor());
        			ackReq.setId(true);
        		}
            }
            
            // The remaining optional header parts stay null or false exactly as in the
            // non-simulation overload.
            EBXMLMessage msg = MshUtils.createEBXMLMessage(null,
	    			refMessageID,
	    			cpaId,
                    conversationID,
	    			service,
	    			actionName,
	    			fromElement,
	    			toElement,
	    			payloads,
	    			duplicationElimination,
	    			syncReply,
	    			null,
	    			ackReq,
	    			null,
	    			null,
	    			false,
	    			false);
            
            return msg;
		} catch (SOAPException te) {
			_log.error("trp.ebxml.ex.0066", te);
			throw te;
		} catch (Exception e) {
			_log.error("trp.ebxml.ex.0066", e);
			throw new SOAPException(e);
		}
    }
    
    /**
     * This method creates EBXMLMessage instance allowing client applications to programmatically
     * create EBXMLMessage instances allowing client applications to programmatically generate
     * messages.  Using <code>Properties</code> to specify message parameters rather than having to
     * invoke proprietary setters for each and every message option.
     */
    public SOAPMessage createMessage(Properties msgProps) throws SOAPException
    {
        // A null map is rejected at once with a SOAPException, before any property or CPA lookup
        // is attempted.
        if (msgProps == null) throw new SOAPException("createMessage: message properties was null!");

        String cpaId = null;
        String uid = null;

        SOAPMessage msg = null;

        try
        {
            // getRequiredProperty throws NullPointerException when MessageID or InstanceID is
            // absent; the catch below turns that into a SOAPException, so a missing key surfaces
            // as SOAPException whose cause names the key. The combined id is used only in the log
            // entry for an unknown CPA.
            uid = EBXMLMessage.getUniqueId(
                    getRequiredProperty(msgProps, "MessageID"),
                    getRequiredProperty(msgProps, "InstanceID"));  // errors if not found!

            // TPAID names the CPA; an id the repository does not know raises TRPException, which
            // the catch below also wraps in SOAPException.
            cpaId = getRequiredProperty(msgProps, "TPAID");
            Cpa theCpa = CpaFactory.getCpa(cpaId);
            if (theCpa == null)
            {
                _log.info("trp.ebxml.log.0077", cpaId, uid);
                throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
            }

            // The holder also carries the resolved MsProperty and receiver URI, but this public
            // entry point returns only the message and drops the rest.
            MessageHolder holdMsg = propsCreateMessage(theCpa, msgProps);

            msg = holdMsg._msg;
        }
        catch (Exception e)
        {
            // Every failure, including TRPSOAPException with its fault code, reaches the caller as
            // a plain SOAPException with the original exception as its cause.
            _log.error("trp.ebxml.ex.0066", e);
            throw new SOAPException(e);
        }

        return msg;
    }

    /**
     * Reads the required keys MessageID, TPAID, Action, InstanceID, Service, FromParty and ToParty
     * and the optional RefToMessageID, FromRole, RemoteEndpointURI, ErrorListCount, perMessage
     * flags and indexed FileReference entries, then returns the message together with its
     * MsProperty and receiver URI.
     */
    protected MessageHolder propsCreateMessage(Cpa theCpa, Properties msgProps)
    throws TRPSOAPException, TRPException
    {
        try
        {
            // A missing required key raises NullPointerException, which the final Throwable catch
            // turns into a TRPException.
            String msgId = getRequiredProperty(msgProps, "MessageID");
            String cpaId = getRequiredProperty(msgProps, "TPAID");
            String action = getRequiredProperty(msgProps, "Action");
            String refMsgId = PropertyUtils.getProperty(msgProps, "RefToMessageID");
            // InstanceID supplies the conversation id passed to the message header.
            String conversationId = getRequiredProperty(msgProps, "InstanceID");
            String service = getRequiredProperty(msgProps, "Service");

            String fromPartyId = getRequiredProperty(msgProps, "FromParty");
            String fromRole = PropertyUtils.getProperty(msgProps, "FromRole");

            String toPartyId = getRequiredProperty(msgProps, "ToParty");
            PropertyUtils.getProperty(msgProps, "ToRole");

            EBXMLMessage.getUniqueId(msgId, conversationId);


            String remoteEndpointUri = 
                PropertyUtils.getProperty(msgProps, "RemoteEndpointURI");  // optional!

            // Unlike the argument-based overloads, this lookup also narrows by the sender role and
            // the optional remote endpoint URI, either of which may be null.
            MsProperty toCpaProps = MshUtils.getMsProperty(
                    theCpa,
                    true,
                    fromPartyId,
                    service,
                    action,
                    fromRole,
                    remoteEndpointUri);

            // No matching delivery channel is a client fault; the TRPSOAPException is rethrown
            // unchanged by the catch below so its fault code is kept.
            if (toCpaProps == null)
            {
                if (_log.isInfo())
                    _log.info("trp.ebxml.log.0078",
                             cpaId, service, action, fromPartyId);

                throw new TRPSOAPException(
                         TRPConstants.FAULT_CODE_CLIENT,
                         TRPResources.formatString("trp.ebxml.ex.0018",
                                                   cpaId,
                                                   service,
                                                   action,
                                                   fromPartyId));
            }

            // endpoint type used to look up the receiver URI
            int receiverEndPointType = (refMsgId != null ? 3 : 2);

            // ErrorListCount defaults to 0, which skips the error list entirely; entry ii is read
            // from keys such as "0.ErrorList.ErrorCode" and "1.ErrorList.Severity", and a missing
            // key leaves that field null.
            int numErrors = PropertyUtils.getPropertyValue(msgProps, "ErrorListCount", 0);
            ErrorList errList = null;

            if (numErrors > 0)
            {
                errList = new ErrorList();

                for(int ii=0;ii<numErrors;ii++)
                {
                    ErrorElement err = new ErrorElement();
                    err.setErrorCode(msgProps.getProperty(ii + ".ErrorList.ErrorCode"));
                    err.setCodeContext(msgProps.getProperty(ii + ".ErrorList.CodeContext"));
                    err.setSeverity(msgProps.getProperty(ii + ".ErrorList.Severity"));
                    err.setLocation(msgProps.getProperty(ii + ".ErrorList.Location"));

                    String description = msgProps.getProperty(ii + ".ErrorList.Description");
                    // A Description is added only when text is present; its language comes from
                    // the matching Lang key and may be null.
                    if (description != null)
                    {
                        err.addDescription(new Description(
                                description, msgProps.getProperty(ii + ".ErrorList.Lang")));
                    }
                    errList.addErrorElement(err);
                    // The highest severity is recomputed after each element is added, and the
                    // endpoint type is never set back, so once any element makes the list report
                    // Error the type stays 4; for example, a Warning at index 0 and an Error at
                    // index 1 end at 4.
                    errList.setHighestSeverity();

                    if (errList.isHighestSeverityError())
                    {
                        receiverEndPointType = 4;
                    }
                }

                if (_log.isTrace())
                    _log.trace("trp.ebxml.log.0001",
                            "propsCreateMessage: Built ErrorList from properties=" + msgProps
                            + "\nErrorList=\n" + errList);

            }

            // Resolved after the error list is built so that type 4 replaces the 2 or 3 chosen
            // from RefToMessageID.
            String receiverURI = MshUtils.getReceiverURI(toCpaProps, receiverEndPointType);

            From  fromElement = new From();
            fromElement.addPartyId( new PartyId(fromPartyId, toCpaProps.getLocalPartyIdDomain()) );
            fromElement.setRole(toCpaProps.getLocalRoleURI());

            To    toElement = new To();
            toElement.addPartyId( new PartyId(toPartyId, toCpaProps.getRemotePartyIdDomain()) );
            toElement.setRole(toCpaProps.getRemoteRoleURI());

            // The per-message flags default to false and are read here only as starting values;
            // the CPA "always" and "never" settings below override them, so perMessage.ackReq=true
            // with a CPA saying "never" ends false.
            boolean bAckRequested = 
                PropertyUtils.isProperty(msgProps, "perMessage.ackReq", false);

            boolean bAckRequestedSigned = 
                PropertyUtils.isProperty(msgProps, "perMessage.signedAckReq", false);

            boolean bDuplicateElimination = 
                PropertyUtils.isProperty(msgProps, "perMessage.duplicateElimination", false);

            Date timeToLive = null;
            Vector payloads = new Vector();
            Vector payloadProperties = new Vector();

            // A time-to-live is computed only for reliable messaging; otherwise null is passed on.
            if (toCpaProps.isReliableMessaging())
                timeToLive = MshUtils.getTimeToLive(toCpaProps);

            if (toCpaProps.isAckRequestedAlways())
                bAckRequested=true;
            else if (toCpaProps.isAckRequestedNever())
                bAckRequested=false;

            if (toCpaProps.isDuplicateEliminatedAlways())
                bDuplicateElimination = true;
            else if (toCpaProps.isDuplicateEliminatedNever())
                bDuplicateElimination = false;
            
            if (toCpaProps.isAckSignatureRequestedAlways())
                bAckRequestedSigned = true;
            else if (toCpaProps.isAckSignatureRequestedNever())
                bAckRequestedSigned = false;
            
            // Mode 0 gives an asynchronous message and any other mode a synchronous one; mode 4 is
            // also passed separately as the last argument of createEBXMLMessage.
            boolean bSyncReply = (toCpaProps.getSyncReplyMode()==0?false:true);

            MessageOrder mOrder = null;
            // Guaranteed ordering adds a MessageOrder whose sequence starts at number 0 with the
            // "Reset" status.
            if (toCpaProps.isMessageOrderGuaranteed())
            {
                mOrder = new MessageOrder();
                mOrder.setSequenceNumber(new SequenceNumber(0, "Reset"));
            }

            AckRequested ackReq = null;

            // A signed acknowledgement request alone is enough to add AckRequested, so a true
            // signed flag implies an acknowledgement request even when the plain flag is false.
            if (bAckRequested || bAckRequestedSigned)
            {
                ackReq = new AckRequested();
                ackReq.setSigned(bAckRequestedSigned);

                if (toCpaProps.getActor() != null)
                {
                    ackReq.setActor(toCpaProps.getActor());
                    ackReq.setId(true);
                }
            }

            // The two vectors are filled together so their elements stay index-aligned.
            fillPayloadVectors(msgProps, payloads, payloadProperties);

            // With no file references both vectors become null, so createEBXMLMessage receives
            // null rather than empty vectors.
            if (payloads.size() == 0)
            {
                payloads = null;
                payloadProperties = null;
            }

            // Here the Service carries the CPA service type, and reliability, time-to-live and
            // ordering are supplied from the CPA, unlike the argument-based overloads.
            EBXMLMessage msg =
                MshUtils.createEBXMLMessage(
                    msgId,
                    refMsgId,
                    cpaId,
                    conversationId,
                    new Service(service, toCpaProps.getServiceType()),
                    action,
                    fromElement,
                    toElement,
                    payloads,
                    bDuplicateElimination,
                    bSyncReply,
                    mOrder,
                    ackReq,
                    payloadProperties,
                    timeToLive,
                    toCpaProps.isReliableMessaging(),
                    (toCpaProps.getSyncReplyMode()==4));

            // The error list is attached after the message is built, and verifyAll is then run
            // only on messages that carry one.
            if (errList != null)
            {
                msg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().setErrorList(errList);
                msg.verifyAll();    // sanity check
            }

            return new MessageHolder(toCpaProps, msg, receiverURI);

        }
        catch(TRPSOAPException ee) {
            throw ee;
        }
        catch(TRPException ee) {
            throw ee;
        }
        catch(Throwable ee)
        {
            // Anything else, including NullPointerException from a missing required key, is logged
            // at debug level and wrapped in TRPException.
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "SendMessage.propsCreateMessage FAILED.", ee);
            throw new TRPException("SendMessage.propsCreateMessage failed.", ee);
        }
    }

    protected void fillPayloadVectors(Properties msgProps, Vector payloads, Vector payloadProperties)
    throws TRPException
    {
        // A count of 0 or less, or a missing key, leaves both vectors untouched.
        int numPayloads = PropertyUtils.getPropertyValue(msgProps, "FileReference.Count", 0);
        if (numPayloads <= 0) return;

        try
        {
            for(int ii=0;ii<numPayloads;ii++)
            {
                PayloadContainer pCont = new PayloadContainer();

                Properties props = new Properties();

                String contentType = 
                        msgProps.getProperty(ii + ".FileReference.ContentType");

                // The payload is built from the file named by the indexed Location key; a missing
                // key hands null to the File constructor, which throws NullPointerException, and
                // that propagates past the IOException catch to propsCreateMessage.
                ByteArrayDataSource bas = new ByteArrayDataSource(
                    new File(msgProps.getProperty(ii + ".FileReference.Location")), contentType);

                pCont.setPayload(bas);
                pCont.setContentType(contentType);

                // The charset is set on the container here and also copied into the payload
                // properties below as MimeCharset.
                pCont.setCharset(msgProps.getProperty(ii + ".FileReference.MimeCharset"));

                String cid = 
                    msgProps.getProperty(ii + ".FileReference.ContentID");

                // The "cid:" prefix is removed, and the remainder trimmed, only when something
                // follows it; "cid:part1" becomes "part1", while "cid:" alone and ids without the
                // prefix are kept as given.
                if (cid != null)
                {
                    if (cid.startsWith("cid:") && cid.length() > "cid:".length())
                    {
                        cid = cid.substring("cid:".length()).trim();
                    }
                }
                pCont.setContentID(cid);
                // Properties rejects null values, so a reference without ContentID or ContentType
                // makes these calls throw NullPointerException, which propsCreateMessage reports
                // as TRPException.
                props.setProperty("ContentID", cid);
                props.setProperty("ContentType", contentType);

                // The optional descriptive attributes are copied only when present, so absent keys
                // leave no entry rather than a null value.
                copyProperty(msgProps, 
                    ii + ".FileReference.ContentDescription", props, "ContentDescription");
                copyProperty(msgProps, 
                    ii + ".FileReference.RefDescriptionLang", props, "RefDescriptionLang");
                copyProperty(msgProps, 
                    ii + ".FileReference.RefSchemaLocation", props, "RefSchemaLocation");
                copyProperty(msgProps, 
                    ii + ".FileReference.RefSchemaVersion", props, "RefSchemaVersion");
                copyProperty(msgProps, 
                    ii + ".FileReference.RefRole", props, "RefRole");
                copyProperty(msgProps, 
                    ii + ".FileReference.MimeCharset", props, "MimeCharset");

                if (_log.isTrace())
                    _log.trace("trp.ebxml.log.0001",
                            "Retrieved payload props from MsgProps. payload props="
                                + props);

                // Element ii of payloads and element ii of payloadProperties describe the same
                // file reference.
                payloads.addElement(pCont);
                payloadProperties.addElement(props);
            }
        }
        catch(IOException ee)
        {
            // Only IOException from reading a payload file is handled here, logged at debug level
            // and rethrown as TRPException.
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "SendMessage.fillPayloadVectors FAILED.", ee);
            throw new TRPException("SendMessage.fillPayloadVectors failed.", ee);
        }
    }

    /**
     * @return the value associated with the
     *          specified key for the given properties.
     *
     * @throws NullPointerException if no property named "key" can be found
     *
     * @see PropertyUtils#getProperty
     */
    protected String getRequiredProperty(Properties msgProps, String key)
    throws NullPointerException
    {
        // Absence is signalled with NullPointerException naming the key; callers in this class
        // rely on their catch blocks to turn it into a SOAP or TRP exception.
        String value = PropertyUtils.getProperty(msgProps, key);
        if (value == null)
        {
            throw new NullPointerException("No '" + key + "' defined in message properties.");
        }
        return value;
    }

    private void copyProperty(Properties msgProps, String key, Properties newProps, String newKey)
    {
        // Keeps the target free of null values, which Properties would reject.
        String value = PropertyUtils.getProperty(msgProps, key);
        if (value != null)
            newProps.setProperty(newKey, value);
    }

     
    /**
     * Creates an <code>EBXMLMessage</code> from the content of the given data source
     * and checks it before returning it.
     */
    public SOAPMessage createMessage(ByteArrayDataSource bas) 
        throws SOAPException, IOException, TRPSOAPException
    {
        // The only MIME header supplied is the data source's content type, which the EBXMLMessage
        // constructor receives in place of transport headers.
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", bas.getContentType());
        EBXMLMessage message = 
            new EBXMLMessage(bas.getInputStream(), headers);
        // Parsing alone does not validate the message; initialize adds the encapsulated-encryption
        // checks and the log entries before the message is returned.
        initialize(message);
        return message;
    }
    
    /**
     * The CPA-based checks run only for the ebXML message service with action
     * Encapsulate-Encrypted; any other message is only logged.
     */
    private void initialize(EBXMLMessage message) 
        throws TRPSOAPException, SOAPException {
        MsProperty recProps = null;

        String serviceName = message.getServiceValue();
        String action = message.getAction();
        
        if ("urn:oasis:names:tc:ebxml-msg:service".equals(serviceName) &&
            "Encapsulate-Encrypted".equals(action))
        {
            if (_log.isDebug())
               _log.debug("trp.ebxml.log.0099",
                          action,
                          message.getFirstFromPartyId(),
                          message.getCPAId(),
                          message.getMessageId());
   
            // Recipient-side properties for the message; a CPA id unknown to the repository throws
            // from getCpaMessageProps before the null check below.
            recProps = getCpaMessageProps(message);

            if (recProps == null)
            {
                _log.error("trp.ebxml.log.0085", "No CPA Digital Signature "
                    + "information for decrypting.");
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, 
                    TRPResources.getResourceProperty("trp.ebxml.ex.0024"));
            }

            SecurityTokens signTokens = null;

            // Signing tokens are fetched only when the message is signed and the CPA names a
            // non-repudiation certificate; otherwise null tokens go to the verifier.
            if (message.hasSignature() && recProps != null && recProps.getNRCertificateLabel() != null)
            {
                signTokens = MshUtils.getSigningTokens(recProps, message, null, null);
            }
   
            // Check SIGNATURE
   
            if (message.hasSignature() 
                && !DsigUtils.verifyNoException(message, signTokens))
            {
               // A failed outer signature check stops processing with a client fault before the
               // manifest or payloads are examined.
               if (_log.isTrace())
                  _log.trace("trp.ebxml.log.0001",
                        "Failed Signature validation on outter encapsulated message. uid="
                           + message.getUniqueId());
               throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, 
                  "Signature validation failed on the encapsulated message.");
            }
            else if (message.isPayloads())
            {
               // Reached only when there is no signature or it verified, and the message carries
               // payloads; a message without payloads skips the manifest checks.
               Manifest mfest = message.getEBXMLEnvelope().getEBXMLEnvelopeBody().getManifest();

               // The manifest must exist and hold exactly one reference, so zero or two references
               // are both rejected as client faults.
               if (mfest == null)
               {
                  throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, 
                     TRPResources.formatString("trp.ebxml.ex.0049", "Manifest"));
               }
               else if (mfest.getNumberReferences() != 1)
               {
                  throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, 
                     "Encapsulate-Encrypted did NOT contain only one reference in the "
                         + "'Manifest' element.");
               }
               else
               {
                  // get content-id for payload
                  String href = mfest.getFirstReference().getHref().getValue();

                  // The reference href selects the payload container; no match is a client fault
                  // naming the href.
                  PayloadContainer pCont = message.getPayloadContainer(href);

                  if (pCont == null)
                  {
                     throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, 
                        "Encapsulate-Encrypted contained no payload to match the "
                            + "'Manifest' element reference: " + href);
                  }
                  else
                  {
                     // Check :: must have a Recipient CPA meta data if encrypted
                     if (recProps.getDECertificateLabel() == null || 
                         recProps.getDECertTokenPassword() == null)
                     {
                        _log.error("trp.ebxml.log.0085", "Missing key token or "
                            + "password for decrypting.");
                        throw new TRPSOAPException(TRPConstants.FAULT_CODE_PROTOCOL, 
                           TRPResources.getResourceProperty("trp.ebxml.ex.0024"));
                     }
                  }
               }
            }
        }

        // Faulted messages are dumped only when trace logging is enabled.
        if (message.getSOAPBody().hasFault() && _log.isTrace())
        {
            _log.trace("trp.ebxml.log.0003", "SOAPMessage", message.toString());
        }

        // These log entries run for every message, encapsulated or not, after the checks above
        // have passed.
        EBXMLEnvelope envelope = message.getEBXMLEnvelope();

        if (_log.isDebug())
            _log.debug("trp.ebxml.log.0012", envelope.getContentID(), envelope.getContentType());

        if (_log.isTrace())
            _log.trace("trp.ebxml.log.0003", "EBXMLMessage", message.toString());

        if (_log.isInfo())
            _log.info("trp.ebxml.log.0019",
                     message.getMessageId(),
                     message.getCPAId(),
                     message.getConversationId());
    }
    
    private MsProperty getCpaMessageProps(EBXMLMessage msg)
    throws TRPSOAPException
    {
        try
        {                                
            // Uses the CPA id carried in the received message itself.
            Cpa theCpa = CpaFactory.getCpa(msg.getCPAId());
            // An unknown CPA becomes a client fault that the catch below rethrows unchanged.
            if (theCpa == null)
            {
                _log.info("trp.ebxml.log.0077",
                            msg.getCPAId(), msg.getUniqueId());
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, 
                    TRPResources.formatString("trp.ebxml.ex.0014", msg.getCPAId()));
            }
            else if (_log.isDebug())
            {
                _log.debug("trp.ebxml.log.0001", "Cpa found in repository for cpaId=" + msg.getCPAId());
            }

            // Looks up from the receiving side using false, the first To party, service, action
            // and To role, with no endpoint filter; a null result is returned to the caller, which
            // reports it.
            return MshUtils.getMsProperty(
                                 theCpa,
                                 false,
                                 msg.getFirstToPartyId(),
                                 msg.getServiceValue(),
                                 msg.getAction(),
                                 msg.getToRole(),
                                 null);
        }
        catch(TRPSOAPException ee) {
            throw ee;
        }
        catch(Throwable ee)
        {
            // Any other failure during lookup becomes a server fault whose code gets the
            // ".Exception:" suffix and whose message is empty, with the original as cause.
            _log.error("trp.ebxml.log.0009", ee);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:",
                                       "", ee);
        }
    }

}
