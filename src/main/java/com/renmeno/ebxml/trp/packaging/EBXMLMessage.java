package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.sun.xml.messaging.saaj.soap.ver1_1.Message1_1Impl;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPMessage;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.ConvertXDT;
import com.renmeno.ebxml.utils.DurationXDT;
import com.renmeno.ebxml.utils.PropertyUtils;

import eb.interop.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.internet.MimeMessage;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

/**
 * This class is an ebXML message on top of a SOAP 1.1 message. It holds an EBXMLEnvelope built
 * from the SOAP body and one PayloadContainer for each attachment. It can also be created from raw
 * bytes and their properties, in which case no envelope or payloads are parsed.
 */
public class EBXMLMessage
     extends Message1_1Impl implements TRPMessage {

    /* Static elements */
    private static Logger _log = Logger.getTrpLogger(EBXMLMessage.class);
    /**
     * These values are indexes into _MESSAGE_TYPES and _MESSAGE_LONG_TYPES. They must stay
     * contiguous from 0 and in the same order as those arrays.
     */
    public static final int TYPE_MSG   = 0;
    public static final int TYPE_PING  = 1;
    public static final int TYPE_PONG  = 2;
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_ACK   = 4;
    public static final int TYPE_RCPT  = 5;
    public static final int TYPE_REQ   = 6;
    public static final int TYPE_RES   = 7;
    /**
     * Its length sets the valid type range in setTypeValue, which is 0 to 7.
     */
    private static final String _MESSAGE_TYPES[] = {"msg", "ping", "pong", "err", "ack", "rcpt", "req", "res" };
    private static final String _MESSAGE_LONG_TYPES[] = {"Message", "Ping", "Pong", "ErrorList",
                "Acknowledgement", "Acknowledgement Rcpt", "StatusRequest", "StatusResponse", "SyncReply"};

    private Vector _payloads;
    private int _msgType;
    private EBXMLEnvelope _envelope;

    private String _contentType; // full content type
    private String _encoding;
    private boolean _bOnceOnlyOnce; // true: OnceOnlyOnce, false:BestEffort
    private boolean _bMshOnlySyncReply; // true: MSH returned message only received SyncReply
    private boolean _bReceivedEncrypted; // true: This message was received Encrypted
    private String _receivedEndpointURI; // queues can arrive from various endpoint URIs
    private boolean _bSignatureFailure; // true: SignatureCheckFailure on received
    private SecurityTokens _externalizedSecurity; // result of securitization of the externalized message
    private MimeMessage _externalized;
    private MimeMessage _decodedExternalized;

    /**
     * These two fields are set only by the raw-content constructors. Messages built from SOAP
     * leave them null.
     */
    private ByteArrayDataSource _rawContent;
    private java.util.Properties _rawMsgProps;

    public EBXMLMessage() {
    }

    /**
     * Constructs an empty message of the given type.
     */
    public EBXMLMessage( int type )
    {
       setTypeValue( type );
    }

    /**
     * Constructs a message from raw content and its properties.
     */
    public EBXMLMessage( int type,byte[] rawContent,
                         java.util.Properties rawMsgProps )
    throws TRPSOAPException
    {
        // rawMsgProps is read here before the delegated constructor checks it, so a null value
        // fails on this line.
        this( type,new ByteArrayDataSource(rawContent,rawMsgProps.getProperty("msg.content.type")),rawMsgProps );
    }

    /**
     * Constructs a message from raw content and its properties.
     */
    public EBXMLMessage( int type,ByteArrayDataSource rawContent,
                         java.util.Properties rawMsgProps )
    throws TRPSOAPException
    {
        // The type is checked before the null check, so an out-of-range type fails first with
        // IllegalArgumentException.
        setTypeValue( type );

        if( rawContent == null || rawMsgProps == null ) {
            throw new NullPointerException("Raw content fields were null.");
        }

        _rawContent = rawContent;
        _rawMsgProps = rawMsgProps;

        _contentType = getRawProperty("msg.content.type");
        _encoding = getRawProperty("msg.content.encoding");
        // A message without a Content-Type field cannot be processed.
        if( _contentType == null )
        {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT ,
             "Message contained no 'Content-Type' field.");
        }
    }
    /**
	 * Constructs an ebXML message from a SOAP message
	 *
	 * @param msg SOAP Message
	 */
    public EBXMLMessage( SOAPMessage msg )
	throws SOAPException,
	    	TRPSOAPException
	{
		super( msg );
		initialize();
	}

    /**
     * Constructs a EBXML message from the given stream and MIME headers
     * @param initialContents	stream with the message content
     * @param headers	MIME headers of the message
     */
    public EBXMLMessage( InputStream initialContents,MimeHeaders headers )
    throws SOAPException, TRPSOAPException , IOException {

        super( headers, initialContents );
        initialize();

    }

    /**
     * Each payload container and the envelope is destroyed, then released. An empty payload Vector
     * is left in place. The type, flags, signature failure state and endpoint URI are kept. After
     * this call, envelope-based accessors return null or false.
     */
    public void destroy()
    {
        // Destroy payloads
        if( _payloads != null && _payloads.size() > 0 ) {
            Enumeration en = _payloads.elements();
            PayloadContainer pCont;

            while( en.hasMoreElements() ) {
                pCont = (PayloadContainer)en.nextElement();
                pCont.destroy();
            }

            _payloads = null;
        }

        if( _envelope != null ) {
            _envelope.destroy();
            _envelope = null;
        }

        _contentType = null;
        _encoding = null;
        _externalizedSecurity = null;
        _externalized = null;
        _decodedExternalized = null;
        _rawContent = null;
        _rawMsgProps = null;
    }

    /**
     * Initializes the message internals by creating an EBXMLEnvelope from
     * the SOAPBody, and one or more PayloadContainers of the SOAP
     * attachments, then verifies the message.
     *
     */
    private void initialize()
    throws SOAPException, TRPSOAPException
    {
        try
        {

            SOAPBody body = getSOAPBody();
            // If it is a SOAP Fault then quit as we don't need to parse it.
            if( body.hasFault() ) {
                return;
            }

            // Generate an EBXMLEnvelope from the body
            EBXMLEnvelope env = EBXMLEnvelope.getEBXMLEnvelope( this );
            setEBXMLEnvelope( env );
            // The signed content of a received message is its SOAP envelope as received.
            if( hasSignature() ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XMLUtils.ElementToStream( getSOAPPart().getEnvelope(), out );
                env.setSignedContent( out.toByteArray() );
            }

            // Only the first Content-Type header value is kept.
            String values[] = getMimeHeaders().getHeader("Content-Type");
            if( values != null && values.length > 0 ) {
                setContentType(values[0]);
            }

            int count = countAttachments();
            if( count >= 1 ) {

                Vector payloads = new Vector();
                Iterator it = getAttachments();
                PayloadContainer pCont;
                AttachmentPart ap;

                while( it.hasNext() ) {
                    ap  = (AttachmentPart)it.next();
                    pCont = PayloadContainer.getPayloadContainer(ap);
                    payloads.addElement(pCont);
                }
                setPayloads(payloads);
            } // if( count >=1 )

            figureType(); // Figure the type of this message
            // verify() runs last and rejects the message when no envelope could be built.
            verify(); // Verify enough content exists to process the message
        } catch( SOAPException ee ) {
           // SOAP exceptions pass through unchanged. Any other failure is logged and wrapped as a
           // server fault.
           throw ee;
        } catch( Throwable ee ) {
            _log.error( "trp.ebxml.log.0009",ee);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER +".Exception:", "",ee);
        }
    }

    /**
     * Returns the EBXMLEnvelope of this EBXMLMessage
	 * @return EBXMLEnvelope of this EBXMLMessage
     */
    public EBXMLEnvelope getEBXMLEnvelope() {

        return _envelope;
    }

    /**
     * Sets the EBXMLEnvelope into this EBXMLMessage
	 * @param envelope EBXMLEnvelope to set in the EBXMLMessage
     */
    public void setEBXMLEnvelope( EBXMLEnvelope envelope ) {

        _envelope = envelope;
    }

    /**
     * Writes the EBXMLEnvelope into the SOAP envelope of this message.
     */
    private void toSOAPMessage()
    throws TRPException, TRPSOAPException, SOAPException {

            // A message without an envelope (such as a SOAP Fault) keeps its SOAP part as is.
            if( _envelope == null ) {
                return;
            }
            SOAPPart sp = getSOAPPart();
            // A signed envelope is written as it was signed (or received).
            if( _envelope.getSignedContent() != null ) {
                sp.setContent( new StreamSource( new ByteArrayInputStream( _envelope.getSignedContent() ) ) );
                return;
            }
            SOAPEnvelope envelope = sp.getEnvelope();

            _envelope.toSOAPMessage( envelope );
    }

    public boolean isSyncReply()
    {
        // Returns false when there is no envelope or header.
        try { return _envelope.getEBXMLEnvelopeHeader().getSyncReply() != null;
        } catch( Exception ee ) { return false; }
    }

    public boolean isAckRequestedToMSH()
    {
        try { return _envelope.getEBXMLEnvelopeHeader()._ackReqToPartyMsh != null;
        } catch( Exception ee ) { return false; }
    }

    /**
     * Returns a Vector of PayloadContainers. Note: NOT the content itself.
     */
    public Vector getPayloads() {
        return _payloads;
    }

    /**
     * Returns a Vector of PayloadContainers only the content. (ie. the ByteArrayDataSources).
     * Note: NOT the ebXML metadata.
     */
    public synchronized Vector getPayloadsContent() {

        // A new Vector is returned each time. It is empty when there are no payloads.
        Vector content = new Vector();

        if( _payloads == null ) {
            _payloads = null;
        }
        else {
            Enumeration enu = _payloads.elements();
            PayloadContainer pCont;
            while( enu.hasMoreElements() ) {
                pCont = (PayloadContainer)enu.nextElement();
                content.addElement(pCont.getPayload());
            }
        }

        return content;
     }

    /**
     * Returns number of PayloadContainers
     * @return number of PayloadContainers
     */
    public int getNumberPayloads() {

        // Returns 0 when no payload list exists.
        if( _payloads == null ) {
            return 0;
        }
        return _payloads.size();
    }

    protected void setPayloads(Vector payload)
    {
        _payloads = payload;
    }

    /**
     * Removes all PayloadContainers from the EBXMLMessage. Immediate effect.
     */
    public void removePayloadInformation()
    {
        _payloads = null;
    }

    /**
     * Returns true if there are payloads
     */
    public boolean isPayloads() {
        return _payloads != null && _payloads.size() > 0;
    }

    /**
     * Adds a PayloadContainer to the Vector of PayloadContainers on the
     * EBXMLMessage. Immediate effect.
     * @param pContainer PayloadContainer to add
     */
    public synchronized void addPayloadContainer(PayloadContainer pContainer) {

        if( _payloads == null ) {
            _payloads = new Vector();
        }

        // The container is added to the payload list and also attached to the SOAP message, so
        // both views stay in step.
        _payloads.addElement(pContainer);

        // Add to SOAP Message
        ByteArrayDataSource bas = pContainer.getPayload();
        DataHandler dh = new DataHandler( bas );
        AttachmentPart ap = createAttachmentPart( dh );
        ap.setContentType( pContainer.getContentType() );
        String ct_startID = pContainer.getContentID();
        // An ID such as "p1" becomes "<p1>". The ID is left unchanged when it already starts with
        // '<' or ends with '>'.
        if( !ct_startID.startsWith("<") && !ct_startID.endsWith(">")) {
            ct_startID = new StringBuffer().append('<').append(ct_startID).append('>').toString();
        }
        ap.setContentId( ct_startID );
        // A null Content-ID from the container throws before the attachment is added, yet the
        // container is already in the payload list.
        addAttachmentPart( ap );
    }

    /**
     * Returns a PayloadContainer via index
     * @param index of PayloadContainer to return
     */
    public PayloadContainer getPayloadContainer( int index ) {

        // An index outside the list throws from Vector.get.
        if( _payloads == null ) { return null; }

        return (PayloadContainer)_payloads.get(index);
    }

    /**
     * Returns a PayloadContainer via ContentID
     * @param cid ContentID of PayloadContainer to return
     */
    public synchronized PayloadContainer getPayloadContainer( String cid ) {

        // Returns null when there are no payloads, when cid is null, or when nothing matches.
        if( _payloads == null || cid == null ) {
            return null;
        }

        Enumeration enu = _payloads.elements();
        PayloadContainer pCont;
        while( enu.hasMoreElements() ) {

            pCont = (PayloadContainer)enu.nextElement();

            String contentID = pCont.getContentID();

            // Three spellings match. The stored ID can equal cid, the stored ID can be cid in
            // angle brackets ("<p1>" for "p1"), or cid can be "cid:" plus the stored ID ("cid:p1"
            // for "p1"). The first container in list order wins.
            if( contentID.equals(cid ) ) {
                return pCont;
            }

            if( contentID.equals( new StringBuffer().append('<').append(cid).append('>').toString()) ) {
                return pCont;
            }

            if( cid.equals( new StringBuffer().append("cid:").append(contentID).toString()))
                    { return pCont;}
        }

        return null;
    }

    /**
     * Verifies at least an EBXMLEnvelope exists to Verify
     *
     */
    public void verify() throws TRPSOAPException {

        if( _envelope == null ) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                TRPResources.formatString("trp.ebxml.ex.0004", "Envelope"));
        }
    }

    /**
     * Verifies the EBXMLEnvelope and every PayloadContainer
     *
     */
    public void verifyAll() throws TRPSOAPException {
        // verify() runs first, so the envelope is never null when its own verifyAll is called.
        verify();
        _envelope.verifyAll();

        if( isPayloads() ) {
            Enumeration enu = _payloads.elements();
            PayloadContainer pCont;

            while( enu.hasMoreElements() ) {
                pCont = (PayloadContainer)enu.nextElement();
                pCont.verify();
            }
        }
    }

    /**
     * Pushes the EBXMLEnvelope into the SOAPMessage and saves the changes.
     */
    public void saveChanges() throws SOAPException {
        try {
            // The envelope is written before the superclass save, so the saved SOAP part reflects
            // the current ebXML headers. TRP failures are rethrown as SOAPException.
            toSOAPMessage();
            super.saveChanges();
        } catch( TRPException e ) {
            throw new SOAPException(e);
        } catch(TRPSOAPException e ) {
            throw new SOAPException(e);
        }
    }

	/**
     * Marks the message as unsaved, so saveChanges is called again
	 * before the message is written.
     */
    public void needSave() {
       // Clears the superclass flag so that writeTo runs saveChanges again.
       saved = false;
    }

    public void writeTo( OutputStream os )
	throws SOAPException, IOException {

        // Saving happens only when the superclass reports unsaved changes, and header edits made
        // after the last save need needSave() first.
        if (saveRequired())
            saveChanges();
        super.writeTo(os);
    }

    /**
     * Unique Key = MessageID + ConversationID
     */
    public String getUniqueId()
    {
        return getUniqueId(getMessageId(), getConversationId());
    }

    /**
     * Unique Key = RefToMessageID + ConversationID
     */
    public String getRefToUniqueId()
    {
        return getUniqueId(getRefToMessageId(), getConversationId());
    }

    /**
     * Returns, for example, "m1-c1" for message ID "m1" and conversation ID "c1". Returns null
     * when either part is null.
     */
    public static String getUniqueId(String msgId, String conversationId)
    {
        if( msgId != null && conversationId != null ){
            return new StringBuffer().append(msgId).append("-").append(conversationId).toString();
        }

        return null;
    }

    /**
     * Getter for property MessageID
     * @return 	The MessageID
	 * @see		#setMessageId
     */
    public String getMessageId() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getMessageData().getMessageId();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Setter for property MessageID
	 * @param messageId
	 * @see		#getMessageId
     */
    public void setMessageId(String messageId) {

        try {
            _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getMessageData().setMessageId(messageId);
        } catch( Exception ee ) {}
    }

    /**
     * Getter for property ConversationID
     * @return 	The ConversationID
	 * @see #setConversationId
     */
    public String getConversationId() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getConversationId();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Setter for property ConversationID
	 * @param conversationId
	 * @see #getConversationId
     */
    public void setConversationId(String conversationId) {

        try {
            _envelope.getEBXMLEnvelopeHeader().getMessageHeader().setConversationId(conversationId);
        } catch( Exception ee ) {}
    }

    /**
     * Getter for property RefToMessageID
     * @return 	The RefToMessageID
	 * @see #setRefToMessageId
     */
    public String getRefToMessageId() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getMessageData().getRefToMessageId();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Setter for property RefToMessageID
	 * @param _RefToMessageID
	 * @see #getRefToMessageId
     */
    public void setRefToMessageId(String _RefToMessageID) {

        try {
            _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getMessageData().setRefToMessageId(_RefToMessageID);
        } catch( Exception ee ) {}
    }

    /**
     * Getter for property Action
     * @return 	The Action
	 * @see		#setAction
     */
    public String getAction() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getAction();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Setter for property Action
	 * @param _Action action
	 * @see		 #getAction
     */
    public void setAction(String _Action) {

        try {
            _envelope.getEBXMLEnvelopeHeader().getMessageHeader().setAction(_Action);
        } catch( Exception ee ) {}
    }

    /**
     * Getter for property Cpa
     * @return 	The CPA Id if any
     */
    public String getCPAId() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getCPAId();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Getter for property Service
     * @return 	The Service if any
     */
    public Service getService() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getService();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Getter for property Service
     * @return 	The Service value if any
     */
    public String getServiceValue() {

        Service theService = getService();

        if( theService != null ) {
            return theService.getNodeValue();
        } else {
            return null;
        }
    }

    /**
     * Setter for property Service
     * @param _ServiceValue Service value
     * @exception TRPSOAPException
     */
    public void setServiceValue( String _ServiceValue )
    throws TRPSOAPException
    {
        Service theService = getService();
        if( theService != null ) {
            theService.setNodeValue( _ServiceValue );
        }
    }

    /**
     * Returns the Timestamp if any
     * @return Timestamp
     */
    public java.util.Date getTimestamp() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getMessageData().getTimestamp().getDate();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Returns the first PartyId in the To if any
     * @return String of the first To PartyId
     */
    public String getFirstToPartyId() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getTo().getFirstPartyId().getNodeValue();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Returns the role value in the To if any
     * @return String of the To Role value
     */
    public String getToRole() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getTo().getRole();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Returns the first PartyId in the From if any
     * @return String of the first From PartyId
     */
    public String getFirstFromPartyId() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getFrom().getFirstPartyId().getNodeValue();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Returns the role value in the From if any
     * @return String of the From Role value
     */
    public String getFromRole() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getFrom().getRole();
        } catch( Exception ee ) {
            return null;
        }
    }

    /**
     * Returns the type _msgType of the ebXML message
     * TYPE_MSG   - message
     * TYPE_PING  - ping
     * TYPE_PONG  - pong
     * TYPE_ERROR - err
     * TYPE_ACK   - acknowledgment
     * TYPE_RCPT  - receipt
     * TYPE_REQ   - a Manifest-based request message
     * TYPE_RES   - a Manifest-based response message
     * @return String representing _msgType
     */
    public String getType() {
        return _MESSAGE_TYPES[getTypeValue()];
    }

    /**
     * Returns the type _msgType of the ebXML message
     * TYPE_MSG   - message
     * TYPE_PING  - ping
     * TYPE_PONG  - pong
     * TYPE_ERROR - err
     * TYPE_ACK   - acknowledgment
     * TYPE_RCPT  - receipt
     * @return String representing _msgType
     */
    public static String getType( int type ) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return _MESSAGE_TYPES[type];
    }

    /**
     * Returns the long type of the ebXML message
     * TYPE_MSG   - message
     * TYPE_PING  - ping
     * TYPE_PONG  - pong
     * TYPE_ERROR - err
     * TYPE_ACK   - acknowledgment
     * TYPE_RCPT  - receipt
     * @return String representing long _msgType
     */
    public static String getLongType( int type ) {
        return _MESSAGE_LONG_TYPES[type];
    }

    public int getTypeValue()
    {
        return _msgType;
    }

    /**
     * Sets the type _msgType of the ebXML message
     * @param msgType Type to set
     */
    public void setTypeValue( int msgType )
    {
        if( msgType < 0 || msgType >= _MESSAGE_TYPES.length ) {
            throw new IllegalArgumentException( "Message type must be between 0 and " + _MESSAGE_TYPES.length );
        }
        _msgType = msgType;
    }

    /**
     * Figures the type of the EBXML message, is it a &lt;Message&gt;
	 * a &lt;AckMessage&gt; , an &lt;ErrorMessage&gt; , Ping,...?
     */
    protected void figureType() {

        // Default to regular message
        setTypeValue( TYPE_MSG );

        try {
            // The order of these checks decides the type. Any payload makes this a plain message,
            // even if an ErrorList is present. An error-severity ErrorList is tested before the
            // Service and Action values.
            if( isPayloads() ) {

                setTypeValue( TYPE_MSG );

            } else if( isErrorListSeverityError() ) {

                setTypeValue( TYPE_ERROR );
            } else {

                // Should only be the EBXMHeader present
                // Figure out what it is based on the EBXMLHeader Action element
                EBXMLEnvelopeHeader hdr = _envelope.getEBXMLEnvelopeHeader();
                MessageHeader msgHeader = hdr.getMessageHeader();
                // A missing Service or a null Action throws here, and the catch below then leaves
                // the type as TYPE_MSG.
                String serviceName = msgHeader.getService().getNodeValue();
                String action = msgHeader.getAction();

                boolean bMshService = serviceName.equals("urn:oasis:names:tc:ebxml-msg:service");
                if( bMshService && action.equals("Ping") ) {
                    setTypeValue( TYPE_PING );
                }
                else if( bMshService && action.equals("Pong") ) {
                    setTypeValue( TYPE_PONG );
                }
                else if( bMshService && action.equals("StatusRequest") ) {
                    setTypeValue( TYPE_REQ );
                }
                else if( bMshService && action.equals("StatusResponse") ) {
                    setTypeValue( TYPE_RES );
                }
                else if( hasAcknowledgment() ){
                    // Figure out if it's an Acknowledgement or Acknowledgement Receipt;
                    // hasReceiptAcknowledgment() decides based on the signature.
                    if( hasReceiptAcknowledgment() ) {
                        setTypeValue( TYPE_RCPT );
                    } else {
                        setTypeValue( TYPE_ACK );
                    }
                }
            }
        } catch( Exception ee ) {
            // Default to regular message
            setTypeValue( TYPE_MSG );
        }
    }

    public void setSignatureFailure( boolean bSignatureFailure )
    {
        _bSignatureFailure = bSignatureFailure;
    }

    public boolean isSignatureFailure()
    {
        return _bSignatureFailure;
    }

    public boolean isExpectsAcknowledgment() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getAckReqToPartyMsh() != null ||
            _envelope.getEBXMLEnvelopeHeader().getAckReqNextMsh() != null ;
        } catch( Exception ee ) {
            return false;
        }
    }

    public boolean isExpectsSignedAcknowledgment() {

        try {
            // && binds tighter than ||, so either acknowledgment request may ask for signing.
            return _envelope.getEBXMLEnvelopeHeader().getAckReqToPartyMsh() != null &&
               _envelope.getEBXMLEnvelopeHeader().getAckReqToPartyMsh().isSignedAckRequested()
                ||
               _envelope.getEBXMLEnvelopeHeader().getAckReqNextMsh() != null &&
               _envelope.getEBXMLEnvelopeHeader().getAckReqNextMsh().isSignedAckRequested();
        } catch( Exception ee ) {
            return false;
        }
    }

    public boolean hasAcknowledgment() {

        try {
            return _envelope.getEBXMLEnvelopeHeader().getAcknowledgmentToPartyMsh() != null ||
               _envelope.getEBXMLEnvelopeHeader().getAcknowledgmentNextMsh() != null;
        } catch( Exception ee ) {
            return false;
        }
    }

    public boolean hasReceiptAcknowledgment() {

        try {
            // An unsigned message never counts as a receipt acknowledgment.
            if( !hasSignature() ) {
                return false;
            }

            return _envelope.getEBXMLEnvelopeHeader().getAcknowledgmentToPartyMsh() != null &&
               _envelope.getEBXMLEnvelopeHeader().getAcknowledgmentToPartyMsh().isReceipt()
               ||
               _envelope.getEBXMLEnvelopeHeader().getAcknowledgmentNextMsh() != null &&
               _envelope.getEBXMLEnvelopeHeader().getAcknowledgmentNextMsh().isReceipt();

        } catch( Exception ee ) {
            return false;
        }
    }

    public boolean isDuplicateElimination() {
        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageHeader().getDuplicateElimination() != null;
        } catch( Exception ee ) {
            return false;
        }
    }

    public void setOnceOnlyOnce(boolean bOnceOnlyOnce)
    {
        _bOnceOnlyOnce = bOnceOnlyOnce;
    }

    public boolean isOnceOnlyOnce() {
        return _bOnceOnlyOnce;
    }

    public boolean isBestEffort()
    {
        // Always the negation of the once-only-once flag.
        return !_bOnceOnlyOnce;
    }

    public void setMshOnlySyncReply(boolean bMshOnlySyncReply) {
        _bMshOnlySyncReply = bMshOnlySyncReply;
    }

    public boolean isMshOnlySyncReply()
    {
        return _bMshOnlySyncReply;
    }

    public void setReceivedEncrypted(boolean bReceivedEncrypted)
    {
        _bReceivedEncrypted = bReceivedEncrypted;
    }

    public boolean isReceivedEncrypted()
    {
        return _bReceivedEncrypted;
    }

    public void setReceivedEndpointURI(String receivedEndpointURI)
    {
        _receivedEndpointURI = receivedEndpointURI;
    }

    public String getReceivedEndpointURI()
    {
        return _receivedEndpointURI;
    }

    /**
     * Returns the sequence number of this message
     */
    public int getMessageSequenceNumber() {
        // Unlike the other accessors, this does not catch exceptions, so a message without an
        // envelope throws. It returns -1 when there is no MessageOrder.
        MessageOrder msgOrder = _envelope.getEBXMLEnvelopeHeader().getMessageOrder();
        if( msgOrder == null ) {
          return -1;
        }

        return msgOrder._seqNum.getNumber();
    }

    /**
     * Is this message in a Message Order Semantics
     */
    public boolean isMessageOrder() {
        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageOrder() != null;
        } catch( Exception ee ) {
            return false;
        }
    }

    /**
     * Is this message in a MessageNot Order Semantics
     */
    public boolean isMessageNotOrder() {
        // On any exception this returns true, which keeps it the opposite of isMessageOrder.
        try {
            return _envelope.getEBXMLEnvelopeHeader().getMessageOrder() == null;
        } catch( Exception ee ) {
            return true;
        }
    }

    /**
     * Does the message contain a Signature
     */
    public boolean hasSignature() {
       try {
           return _envelope.getEBXMLEnvelopeHeader().getSignature() != null;
       } catch( Exception ee ) {
           return false;
       }
    }

    /**
     * Returns an estimation of the approximate overall size of this message
     * size includes all payloads and metadata
     */
    public int getApproxSize() {
        // The 3KB for metadata is a fixed allowance, and payload sizes come from each container's
        // own estimate.
        int length = 3 * 1024; // Metadata estimate of 3KB

        if( _payloads != null ) {
            PayloadContainer pCont;
            Enumeration payloadElements = _payloads.elements();
            while( payloadElements.hasMoreElements() ) {
                pCont = (PayloadContainer)payloadElements.nextElement();
                length += pCont.getApproxSize();
            }
        }

        // Add extra padding if base64 encrypted
        // Which is exactly 4/3's the size
        if( isExternalizedEncrypted() ) {
           // Multiplying before dividing keeps integer precision, and a further 3KB is then added.
           // For example, 3072 + 6000 = 9072 becomes 9072 * 4 / 3 = 12096, plus 3072 = 15168.
           length = length * 4;
           length /= 3;
           length +=(3*1024);
        }
        return length;
    }

    public void clearExternalize()
    {
        _externalized = null ;
        _decodedExternalized = null;
    }

    public boolean isExternalizedEncrypted()
    {
        return _externalizedSecurity != null &&
        _externalizedSecurity.isSMIME();
    }

    public boolean isExternalizedSigned()
    {
        return _externalizedSecurity != null &&
        _externalizedSecurity.isSigning();
    }

    public boolean isExternalizedSSL()
    {
        return _externalizedSecurity != null &&
        _externalizedSecurity.isSSL();
    }

    public Properties getExternalizedSSLProps() throws TRPException {

        Properties props = null;
        // Returns null unless security tokens are set and use SSL.
        if( _externalizedSecurity != null && _externalizedSecurity.isSSL() )
            props = _externalizedSecurity.getSSLProperties();

        return props;
    }

    public String getExternalizedSSLPropsAsString() throws TRPException {
        Properties props = getExternalizedSSLProps();

        if( props != null ) {

            try {
                // Returns null when there are no SSL properties, and any encoding failure is
                // rethrown as TRPException.
                return PropertyUtils.savePropertiesToEncodedString(props,"");
            } catch( Exception ee ) {
                if( _log.isDebug() )  _log.debug("trp.ebxml.log.0001", "EBXMLMessage.getExternalizedSSLPropsAsString: failed!",ee);
                throw new TRPException("EBXMLMessage.getExternalizedSSLPropsAsString failed.",ee);
            }
        }

        return null;
    }

    public SecurityTokens getExternalizedSecurity()
    {
        return _externalizedSecurity;
    }

    public void setExternalizedSecurity(SecurityTokens externalizedSecurity)
    {
        // Cached externalized forms are cleared first so that they are not reused under different
        // security settings.
        clearExternalize();
        _externalizedSecurity = externalizedSecurity;
    }

    public MimeMessage getDecodedMimeMsg()
    {
        return _decodedExternalized;
    }

    public String getContentType()
    {
        // A message built from raw content keeps its own content type.
        if( _rawContent != null ) {
            return _contentType;
        }
        // Otherwise each call replaces the cached value with the superclass value, so a value
        // given to setContentType is overwritten here.
        _contentType = super.getContentType();
        return _contentType;
    }

    public void setContentType(String contentType)
    {
        _contentType = contentType;
    }

    public String getEncoding()
    {
        return _encoding;
    }

    public void setEncoding(String encoding)
    {
        _encoding = encoding;
    }

    public ErrorList checkForErrorList(MsProperty cpaMsgProps)
    throws TRPSOAPException {

        // Returns null when there is no envelope, and skips every check in that case.
        if( _envelope != null ) {

            ErrorList errList = new ErrorList(); // List of Errors to send back

            if( _bSignatureFailure ) {

                if( _log.isDebug() )  { _log.debug("trp.ebxml.log.0087",
                    getMessageId(), getCPAId(), getConversationId());
                }

                errList.addErrorElement(
                    new ErrorElement(
                    TRPResources.formatString("trp.ebxml.ex.0029", getMessageId(), getCPAId(), getConversationId()),
                    TRPResources.getXmlLang(),
                    1,
                    6));
            }

            // need signature to receipt; For non-MSH originated messages,
            //this situation is valid if the payload is signed;
            //so, does the message contain payloads?
            if( hasSignature() && hasAcknowledgment()
                && !hasReceiptAcknowledgment()) {

                String action = getAction();

                // if service is MSH and action is Ping/Pong/StatusRequest/StatusResponse,
                //do not warn, only log
                boolean bMshService = getServiceValue().equals( "urn:oasis:names:tc:ebxml-msg:service" );
                if(bMshService &&
                   (action.equals( "Ping" ) ||
                    action.equals( "Pong" ) ||
                    action.equals( "StatusRequest" ) ||
                    action.equals( "StatusResponse" ))) {

                    if( _log.isDebug() ) {
                        _log.debug("trp.ebxml.log.0001", "Received a signed " + action + " message combined with an Acknowledgement but contained no signature reference elements.");
                    }
                }
                else {
                    // With payloads the signature covers the payload(s), so only log;
                    // without payloads a signed non-receipt acknowledgement is an error.
                    if ( isPayloads() ) { // payload(s) exist
                        _log.info("trp.ebxml.log.0118",
                            this.getMessageId(), this.getCPAId(), this.getConversationId());
                    }
                    else {
                        if( _log.isDebug() )  { _log.debug("trp.ebxml.log.0104",
                            getMessageId(), getCPAId(), getConversationId());
                        }

                        errList.addErrorElement(
                            new ErrorElement(
                            TRPResources.formatString("trp.ebxml.ex.0046", getMessageId(), getCPAId(), getConversationId()),
                            TRPResources.getXmlLang(),
                            1,
                            6));
                    }
                }
            } // signature, ack, !receipt

            // MSH SHALL raise an error iff the value of an Action element
            // of a message in the reserved namespace is not one of the MSH actions
            // defined in the Specification.
            String action = getAction();
            if ( action != null )
                if ( "urn:oasis:names:tc:ebxml-msg:service".equals( getServiceValue() ) ) {

                   // Within the MSH service, only Actions starting with "Encapsulate" are checked
                   // here. "Encapsulate-Encrypted" is accepted, and all other Actions pass this
                   // check.
                   if ( action.startsWith("Encapsulate") &&
                      !action.equals( "Encapsulate-Encrypted" )) {

                       // Log raise an error iff value of Action element is not one of MSH actions
                       if( _log.isDebug() )  {
                           _log.debug("trp.ebxml.log.0098", action, getCPAId(), getUniqueId());
                       }

                       errList.addErrorElement(
                           new ErrorElement(
                           TRPResources.formatString("trp.ebxml.ex.0044", action),
                           TRPResources.getXmlLang(),
                           1,
                           1));

                   }
                }


            // Check Manifest
            if( isPayloads() ) {

                if( _envelope.getEBXMLEnvelopeBody() != null &&
                     _envelope.getEBXMLEnvelopeBody().getManifest() != null ) {
                    // Every payload must be listed in the Manifest. The number of attachments has
                    // to equal the number of Manifest references.
                    if( getNumberPayloads() != _envelope.getEBXMLEnvelopeBody().getManifest().getNumberReferences()) {
                        errList.addErrorElement(
                            new ErrorElement(
                            TRPResources.formatString("trp.ebxml.ex.0037", "eb:Manifest"),
                            TRPResources.getXmlLang(),
                            1,
                            8));
                    }
                }
                else {
                    // Payloads without a Manifest in the body are an error.
                    errList.addErrorElement(
                        new ErrorElement(
                        TRPResources.formatString("trp.ebxml.ex.0036", "eb:Manifest"),
                        TRPResources.getXmlLang(),
                        1,
                        8));
                }
            }

            // Check to see if each Reference has a counterpart payload
            if( _envelope.getEBXMLEnvelopeBody() != null &&
                 _envelope.getEBXMLEnvelopeBody().getManifest() != null &&
                 _envelope.getEBXMLEnvelopeBody().getManifest().getReferences() != null )
            {

               Enumeration refElements = _envelope.getEBXMLEnvelopeBody().getManifest().getReferences().elements();

               while( refElements.hasMoreElements() ) {
                   Reference ref = (Reference)refElements.nextElement();

                   if( ref.getHref() != null && ref.getHref() != null ) {
                       String href = ref.getHref().getValue();

                       // Fix up to remove CID if needed
                       if( href.startsWith("cid:") ) {
                           // The "cid:" prefix is removed so that the lookup can match stored
                           // Content-IDs with or without angle brackets.
                           href = href.substring("cid:".length()).trim();
                       }

                       PayloadContainer pCont = getPayloadContainer( href );
                       if( pCont == null ) {
                           // The error location is rebuilt with the "cid:" prefix, whatever form
                           // the href had.
                           errList.addErrorElement(
                               new ErrorElement(
                               TRPResources.formatString("trp.ebxml.ex.0038", href),
                               TRPResources.getXmlLang(),
                               1,
                               8,
                               new StringBuffer().append("cid:").append(href).toString()));
                       }
                   }
               }
            }


            // Compare the message against the CPA delivery parameters.
            // MSH service messages are not checked against the CPA.
            if( cpaMsgProps != null ) {
               // Messages for the MSH service skip all CPA comparisons below.
               boolean checkCPA = !getServiceValue().equals("urn:oasis:names:tc:ebxml-msg:service");

               if( checkCPA ) {
                   // Check Delivery Mode and Delivery Semantics
                   if( isSyncReply() && cpaMsgProps.getSyncReplyMode() == 0 ||
                       !isSyncReply() && cpaMsgProps.getSyncReplyMode() != 0 ) {
                       if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0001","SyncReply mode differ between Message(Sync=" +
                         isSyncReply()+") and CPA(mode="+cpaMsgProps.getSyncReplyMode()+")");}

                       errList.addErrorElement(
                           new ErrorElement(TRPResources.getResourceProperty("trp.ebxml.ex.0015"),
                           TRPResources.getXmlLang(),
                           1, 2));
                   }

                   // DuplicateElimination and acknowledgment requests are compared against the CPA
                   // only when the CPA does not use reliable messaging. A CPA that says neither
                   // "always" nor "never" skips the comparison.
                   boolean checkUseRm = !cpaMsgProps.isReliableMessaging();
                   if( checkUseRm ) {
                       // Check Delivery Semantics
                       // Check DuplicateElimination
                       if( cpaMsgProps.isDuplicateEliminatedAlways() ) {
                          if( !isDuplicateElimination() ) {
                             if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0001",
                                "Delivery Semantics differ between Message(DuplicateElimination="+isDuplicateElimination()+") and CPA(isDuplicateEliminatedAlways="+cpaMsgProps.isDuplicateEliminatedAlways()+")");}
                                errList.addErrorElement(new ErrorElement(
                                TRPResources.formatString("trp.ebxml.ex.0048",  "DuplicateElimination"),
                                TRPResources.getXmlLang(),
                                1,
                                2));
                          }
                       }
                       else if( cpaMsgProps.isDuplicateEliminatedNever() ) {
                          if( isDuplicateElimination() ) {
                              if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0001",
                              "Delivery Semantics differ between Message(DuplicateElimination="
                               +isDuplicateElimination()+") and CPA(isDuplicateEliminatedNever="+cpaMsgProps.isDuplicateEliminatedNever()+")");}
                              errList.addErrorElement(
                              new ErrorElement(TRPResources.formatString("trp.ebxml.ex.0048", "DuplicateElimination"),
                              TRPResources.getXmlLang(),
                              1,
                              2));
                          }
                       }
                       // Check Acknowledgment
                       if( cpaMsgProps.isAckRequestedAlways() ) {
                           if( !isExpectsAcknowledgment() ) {
                              if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0001",
                              "Delivery Semantics differ between Message(isExpectsAcknowledgment="+isExpectsAcknowledgment()+") and CPA(isAckRequestedAlways="+cpaMsgProps.isAckRequestedAlways()+")");}
                              errList.addErrorElement(
                              new ErrorElement(TRPResources.formatString("trp.ebxml.ex.0048", "Acknowledgments"),
                              TRPResources.getXmlLang(),
                              1,
                              2));
                           }
                       }
                       else if( cpaMsgProps.isAckRequestedNever() ) {
                           if( isExpectsAcknowledgment() ) {
                             if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0001",
                               "Delivery Semantics differ between Message(isExpectsAcknowledgment="+isExpectsAcknowledgment()+") and CPA(isAckRequestedNever="+cpaMsgProps.isAckRequestedNever()+")");}
                               errList.addErrorElement(
                                new ErrorElement(
                                    TRPResources.formatString("trp.ebxml.ex.0048", "Acknowledgments"),
                                    TRPResources.getXmlLang(),
                                    1,
                                    2));
                           }
                       }
                   } // if !isUseRm

                   // Check Message Order
                   if( ( isMessageNotOrder() && cpaMsgProps.isMessageOrderGuaranteed() ) ||
                       (!isMessageNotOrder() && !cpaMsgProps.isMessageOrderGuaranteed()) ) {
                       if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0001",
                         "MessageOrder Semantics differ between Message(Ordered="+isMessageOrder()+
                         ") and CPA(Ordered="+cpaMsgProps.isMessageOrderGuaranteed()+")");}
                       errList.addErrorElement(
                        new ErrorElement(
                        TRPResources.getResourceProperty("trp.ebxml.ex.0017"),
                        TRPResources.getXmlLang(),
                        1, 2));
                   }

                   // Check Content
                   MessageData md = getEBXMLEnvelope().getEBXMLEnvelopeHeader().getMessageHeader().getMessageData();

                   // Check Business Logic
                   // The TimeToLive of the message is not appropriate for the CPA,
                   // based on CPA Persistence Parameter, and message Timestamp and Timetolive
                   if( cpaMsgProps.isReliableMessaging() &&
                       md.getTimestamp() != null && // Apparently these are optional
                       md.getTimeToLive() != null   &&
                       cpaMsgProps.getPersistDuration() != null &&
                       cpaMsgProps.getPersistDuration().length() > 0 )
                   {
                         // message timestamp + CPA persist duration
                         DurationXDT duration = ConvertXDT.getDuration(cpaMsgProps.getPersistDuration());
                         GregorianCalendar gc = new GregorianCalendar();
                         gc.setTime( md.getTimestamp().getDate() );
                         // Only positive components of the duration are added, so zero or negative
                         // fields leave the calendar unchanged. The fields are applied from years
                         // down to seconds.
                         if( duration.years > 0 )
                             gc.add( GregorianCalendar.YEAR, duration.years );
                         if( duration.months > 0 )
                             gc.add( GregorianCalendar.MONTH, duration.months );
                         if( duration.days > 0 )
                             gc.add( GregorianCalendar.DATE, duration.days );
                         if( duration.hours > 0 )
                             gc.add( GregorianCalendar.HOUR, duration.hours );
                         if( duration.minutes > 0 )
                             gc.add( GregorianCalendar.MINUTE, duration.minutes );
                         if( duration.seconds > 0 )
                             gc.add( GregorianCalendar.SECOND, duration.seconds );

                         /*
                         compare the message timestamp + persistence duration with the
                         TimeToLive; the extra 999 ms compensates for the sub-second
                         granularity of the TimeToLive compared to whole seconds
                         */
                          long truncDate = gc.getTime().getTime() + 999L;
                         // This raises an error only when the TimeToLive is later than timestamp +
                         // CPA persist duration + 999 ms. For example, timestamp 10:00:00.000 with
                         // a one-day duration allows a TimeToLive up to 10:00:00.999 the next day.
                         if( truncDate < md.getTimeToLive().getDate().getTime()) {
                              if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0095",
                              md.getTimeToLive().getDate().toString(),gc.getTime().toString(),getCPAId(),getMessageId()); }
                              errList.addErrorElement(
                                new ErrorElement(
                                    TRPResources.getResourceProperty("trp.ebxml.ex.0041"),
                                    TRPResources.getXmlLang(),
                                    1,
                                    5));
                         }

                         /*
                            The TimeToLive must leave room for all retries after the timestamp.
                         */

                         long deltaReceivedDate = md.getTimeToLive().getDate().getTime();
                         long deltaSentDate     = md.getTimestamp().getDate().getTime();
                         int retries = cpaMsgProps.getRetries();
                         int retryInterval = cpaMsgProps.getRetryInterval();
                         // The TimeToLive must fall after every retry window has passed. For
                         // example, retries 3 and retryInterval 30 seconds give timestamp + 4 * 30
                         // * 1000 = timestamp + 120000 ms. A TimeToLive at or before that instant
                         // adds an error.
                         long dateCompare = deltaSentDate + (long)(retries + 1) *  retryInterval * 1000;
                         if( deltaReceivedDate <= dateCompare) {
                             if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0097",
                             md.getTimeToLive().getDate().toString(),md.getTimestamp().getDate().toString(),getCPAId(), getMessageId());}
                             errList.addErrorElement(
                               new ErrorElement(
                                  TRPResources.getResourceProperty("trp.ebxml.ex.0042"),
                                  TRPResources.getXmlLang(),
                                  1,
                                  5));
                         }
                   }

                   // When the CPA states neither "always" nor "never" for signed acknowledgments,
                   // no check is made.
                   if( cpaMsgProps.isAckSignatureRequestedAlways() ) {
                     if( !isExpectsSignedAcknowledgment() ) {
                       if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0079",
                         getCPAId(), getUniqueId()); }
                       errList.addErrorElement(
                        new ErrorElement(
                        TRPResources.getResourceProperty("trp.ebxml.ex.0047"),
                        TRPResources.getXmlLang(),
                        1,
                        2));
                     }
                   }
                   else if( cpaMsgProps.isAckSignatureRequestedNever() ) {
                     if( isExpectsSignedAcknowledgment() ) {
                       if( _log.isDebug() ) { _log.debug("trp.ebxml.log.0117",
                         getCPAId(), getUniqueId()); }
                       errList.addErrorElement(
                        new ErrorElement(
                        TRPResources.getResourceProperty("trp.ebxml.ex.0047"),
                        TRPResources.getXmlLang(),
                        1,
                        2));
                     }
                   }
                } // if( checkCPA )
            } //if( cpaMsgProps != null )

            /*
            build the ErrorList into the EBXMLHeader
            */
            _envelope.buildErrorList( errList );
            // Error ids and the highest severity are assigned only when at least one element was
            // added. Otherwise the method returns null, even though buildErrorList was already
            // called with the empty list.
            if( errList.isErrorElements() ){

                errList.setErrorElementIds();
                errList.setHighestSeverity();
                return errList;
            }
        }

        return null;
    }

    /**
     * Returns true if the received ErrorList has highest severity Error
     */
    public boolean isErrorListSeverityError() {
        try {

            // Returns false when there is no ErrorList or no envelope header to read it from.
            ErrorList errList = _envelope.getEBXMLEnvelopeHeader().getErrorList() ;
            return errList != null && errList.isHighestSeverityError();

        } catch( Exception ee ) {
            return false;
        }
    }
    /**
     * Returns true if there are ErrorLists
     */
    public boolean hasErrorList() {
        // This does not catch exceptions either, so it throws when the envelope or header is
        // missing.
        return _envelope.getEBXMLEnvelopeHeader().getErrorList() != null;
    }

     /**
      * Returns a raw message property that was given by the Sender.
      */
     public String getRawProperty( String key ) {
         // Messages built from SOAP have no raw properties, and every key returns null.
         if( _rawMsgProps == null ) {
             return null;
         }

         return _rawMsgProps.getProperty( key );
     }

}
