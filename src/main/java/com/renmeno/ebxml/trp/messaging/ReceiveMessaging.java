package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.ErrorListHandler;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.msh.NrHandler;
import com.renmeno.ebxml.trp.msh.PongHandler;
import com.renmeno.ebxml.trp.msh.ReceiverHandler;
import com.renmeno.ebxml.trp.msh.RmHandler;
import com.renmeno.ebxml.trp.msh.StatusResponseHandler;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.ErrorElement;
import com.renmeno.ebxml.trp.packaging.ErrorList;
import com.renmeno.ebxml.trp.packaging.Signature;
import com.renmeno.ebxml.trp.security.DsigUtils;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.SOAPFaultUtil;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPFactory;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import eb.interop.util.XMLUtils;

import java.io.IOException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class ReceiveMessaging{

    private static Logger _log = Logger.getTrpLogger(ReceiveMessaging.class);

    private ReceiverHandler _msh;
    private RmHandler _rm;
    private NrHandler _nr;

    public ReceiveMessaging()
    throws TRPException {
        TRPFactory factory = TRPFactory.newInstance();
        _msh = factory.getReceiverHandler();
        _nr = factory.getNrHandler();
        _rm = factory.getRmHandler();
    }
    public void destroy(){
        if (_msh != null) {
            _msh.destroy();
            _msh = null;
        }
        if (_nr != null) {
            _nr.destroy();
            _nr = null;
        }
        if (_rm != null) {
            _rm.destroy();
            _rm = null;
        }
    }

    public SOAPMessage processMessage( SOAPMessage soapMsg, ByteArrayDataSource bas, String theURL )
    throws TRPSOAPException,TRPException {
        try{
            if (soapMsg.getSOAPBody().hasFault()) {
                _log.warn("trp.ebxml.log.0047", soapMsg.toString());
                return null;
            }

            EBXMLMessage msg = (EBXMLMessage)soapMsg;
            XMLUtils.printMSG("Receive", msg, bas);

            String serviceName = msg.getServiceValue();
            String action = msg.getAction();

            boolean bMshService = "urn:oasis:names:tc:ebxml-msg:service".equals(serviceName);
            msg.setReceivedEndpointURI(theURL);
            if(_log.isDebug()) {
                _log.debug("trp.ebxml.log.0001", "processMessage:\n"+
                        "\t uid = "+msg.getUniqueId()+";\n"+
                        "\t CPAId = "+msg.getCPAId()+";\n"+
                        "\t serviceName = "+serviceName+";\n"+
                        "\t action = "+action);
            }

            // get the CPA for it
            Cpa theCpa = getCpa(msg);

            MsProperty recProps = null;

            // Do Verification on signatures
            if (msg.hasSignature()){
                SecurityTokens tokens = null;
                if (theCpa != null) {
                    // we have a CPA to play with, get the MsProperty and some tokens!
                    recProps = MshUtils.getMsProperty(theCpa,
                            false,
                            msg.getFirstToPartyId(),
                            msg.getServiceValue(),
                            msg.getAction(),
                            msg.getToRole(),
                            theURL
                    );
                    if (recProps != null
                            && recProps.getNRCertificateLabel()!= null ) {
                        tokens = MshUtils.getSigningTokens(recProps,msg,theURL,null);
                        if(_log.isDebug())
                            _log.debug("trp.ebxml.log.0001", "processMessage: Using security params for received message signature compare. CPAid="+msg.getCPAId()+". "+tokens);
                    }
                }
                if (_log.isTrace()) _log.trace("trp.ebxml.log.0001","Doing Signature validation on uid="+msg.getUniqueId());
                msg.setSignatureFailure(!DsigUtils.verifyNoException(msg, tokens));

            }

            ErrorList errList = msg.checkForErrorList(null);
            if (errList != null && errList.isHighestSeverityError()) {
                return handleSeverityErrorMessage(msg,theCpa,recProps,errList);
            }

            // Check for errorlist messages
            errList = (msg.getEBXMLEnvelope().getEBXMLEnvelopeHeader()).getErrorList();
            if (errList != null) {
                if (msg.isErrorListSeverityError()) {
                    _log.info("trp.ebxml.log.0048", msg.getMessageId(),
                            msg.getCPAId(), msg.getRefToMessageId(), errList.toString());
                    // nothing we can do but log errors
                }
                else if (_log.isDebug()) { // warnings
                    _log.debug("trp.ebxml.log.0049", msg.getMessageId(),
                            msg.getCPAId(), msg.getRefToMessageId(), errList.toString());
                }
            }

            // check if we are getting a ping..
            if (bMshService && action.equals("Ping")) {
                PongHandler pongMsh = new PongHandler( msg, theCpa, recProps );
                if (msg.isSyncReply() ) {
                    return pongMsh.getPongMsg();
                }
                else{
                    pongMsh.sendPong();
                    return null;
                }

            }
            // check if it's an unsolicited Pong...
            else if (bMshService && action.equals("Pong")) {
                if (_log.isInfo() ) _log.info("trp.ebxml.log.0050", "Pong",
                        msg.getFirstFromPartyId(), "Ping", msg.getRefToMessageId());
                return null;
            }

            // check if we are getting a status request..
            else if (bMshService && action.equals("StatusRequest")){
                StatusResponseHandler resMsh = new StatusResponseHandler(msg,_rm, theCpa, recProps );
                if (msg.isSyncReply() ) {
                    return resMsh.getStatusResponseMsg();
                }
                else{
                    resMsh.sendStatusResponse();
                    return null;
                }
            }
            // check if it's an unsolicited StatusResponse message...
            else if (bMshService && action.equals("StatusResponse")) {
                String response = ((msg.getEBXMLEnvelope().getEBXMLEnvelopeBody()).getStatusResponse()).getMessageStatusValue();
                if (_log.isInfo() ) _log.info("trp.ebxml.log.0050", "StatusResponse" +'('+response+')',
                        msg.getFirstFromPartyId(), "StatusRequest", msg.getRefToMessageId());
                return null;
            }

            if (recProps == null) { //get props if they weren't already
                recProps = MshUtils.getMsProperty(theCpa,
                        false,
                        msg.getFirstToPartyId(),
                        msg.getServiceValue(),
                        msg.getAction(),
                        msg.getToRole(),
                        theURL
                );
            }
            if (msg.isPayloads()) { // no point if no payloads
                errList = verifyAgainstCpa(msg,theCpa,recProps,bas);
                if (errList != null && errList.isHighestSeverityError()) {
                    return handleSeverityErrorMessage(msg,theCpa,recProps,errList);
                }
            }
            if (recProps != null) {
                if (recProps.isReliableMessaging()){
                    msg.setOnceOnlyOnce(true); // flag that we need to check if we got this msg before
                }
                // sync reply mode 4: only MSH signals are returned synchronously
                if (recProps.getSyncReplyMode() == 4)
                    msg.setMshOnlySyncReply(true);
            }
            // check if we've asked for an RAck or if we have something to do for oasis		
            if (msg.hasReceiptAcknowledgment() ||
                    (msg.isPayloads() && recProps != null && recProps.isNonRepudiationOfOrigin())) { // check if we should store in NR
                if (_nr == null){
                    _log.info("trp.ebxml.log.0108","Non-repudiation",msg.getCPAId());
                } else {
                    _nr.storeInNR( msg, bas, theURL, true );
                }
            }

            // check if we've asked for something fancy here..
            if (!msg.hasSignature()
                    && msg.isExpectsSignedAcknowledgment()) {

                if (_log.isInfo() ) _log.info("trp.ebxml.log.0101", msg.getFirstFromPartyId(), msg.getMessageId(), msg.getCPAId());
                MsProperty responseCpaProps = null;
                if (msg.isSyncReply() && recProps != null) {
                    // need to find responseCpaProps with SignatureCertificate (since it will be used when a string of sync messages are sent)
                    responseCpaProps = MshUtils.getSyncReplyMsProperty(theCpa,
                            true, // do signal,
                            msg.getFirstToPartyId(),
                            "urn:oasis:names:tc:ebxml-msg:service",
                            "Acknowledgment",
                            msg.getToRole(),
                            recProps
                    );
                }
                else{// async or user service
                    responseCpaProps = MshUtils.getMsProperty(theCpa,
                            true, // do signal,
                            msg.getFirstToPartyId(),
                            "urn:oasis:names:tc:ebxml-msg:service",
                            "Acknowledgment",
                            msg.getToRole(),
                            null
                    );
                }
                if (responseCpaProps != null
                        && responseCpaProps.getNRCertificateLabel()!= null) { // make sure we have the NR certificate...
                    SecurityTokens tokens = MshUtils.getSigningTokens(responseCpaProps, msg, theURL, null);
                    if (tokens != null) {
                        Signature sig = DsigUtils.getSignature(msg,tokens);
                        if (sig != null ) {
                            if(_log.isDebug()) _log.debug("trp.ebxml.log.0102",msg.getMessageId(),msg.getCPAId());
                            if(_log.isTrace()) _log.trace("trp.ebxml.log.0103",msg.getMessageId(), msg.getCPAId(), sig.toString());
                            ( msg.getEBXMLEnvelope().getEBXMLEnvelopeHeader() ).setSignature(sig);
                        }
                    }
                }
            }

            return _msh.processMessage(msg,theCpa,recProps,_rm,_nr) ;
        }
        catch(TRPSOAPException ee){
            throw ee;
        }
        catch(TRPException ee){
            throw ee;
        }
        catch(Throwable ee){
            _log.error("trp.ebxml.log.0009", ee);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER+".Exception:" , "", ee);
        }

    }

    /**
     * This method returns the CPA associated with
     * this message.
     * @param msg Message to check for a CPAid and lookup that CPA
     * @return the CPA for which this message was sent
     * @throws TRPSOAPException when no CPA can be found
     */
    private  Cpa getCpa(EBXMLMessage msg)
    throws TRPSOAPException {
        try {
            Cpa theCpa = CpaFactory.getCpa( msg.getCPAId() );
            if(theCpa == null) {
                _log.info("trp.ebxml.log.0077", msg.getCPAId(), msg.getUniqueId());
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                        TRPResources.formatString("trp.ebxml.ex.0014",msg.getCPAId()) );
            }
            if(_log.isDebug()) _log.debug("trp.ebxml.log.0001","Cpa found in repository for cpaId="+msg.getCPAId());
            return theCpa;
        }
        catch(TRPSOAPException ee){
            throw ee;
        }
        catch(Throwable ee){
            _log.error("trp.ebxml.log.0009", ee);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER+".Exception:" , "", ee);
        }
    }
    /**
     * This method is used to either send back an Errorlist message or
     * just log a SERVER error if there is already an error reported at msg
     * @param origMsg Message to check for an ErrorList for
     * @param theCpa Cpa associated with the ebxmlMsg
     * @param origProps MsProperty associated with the ebxmlMsg
     * @param errList The ErrorList for which ebxmlMsg needs a response
     * @return the ErrorList Message in reply to ebxml origMsg (null if not sync)
     * @throws TRPSOAPException when message handling failed
     * @throws TRPException when serious failure occurred during message creation.
     */
    private SOAPMessage handleSeverityErrorMessage(EBXMLMessage origMsg,
            Cpa theCpa,
            MsProperty origProps,
            ErrorList errList)
    throws TRPSOAPException,TRPException,SOAPException,IOException{
        if (origMsg.isErrorListSeverityError()) {
            _log.info("trp.ebxml.log.0106",errList.toString());
            return SOAPFaultUtil.createSOAPFaultMessage(TRPConstants.FAULT_CODE_CLIENT,
                    TRPResources.getResourceProperty("trp.ebxml.ex.0006"),
                    origMsg, null);
        }
        ErrorListHandler errMsh = new ErrorListHandler( origMsg,errList, theCpa, origProps );
        if (origMsg.isSyncReply() ) {
            return errMsh.getErrorMsg();
        }
        else{
            errMsh.sendErrorMsg();
            return null;
        }
    }

    /**
     * This method checks with the CPA for the received message to verify whether the
     * received message conforms: signature, encryption, secure transport,
     * reliable messaging and signed acknowledgment requirements.
     * @param msg Received message
     * @param theCpa Cpa from which this message was received
     * @param recProps MsProperty corresponding to the received message
     * @param bas ByteArrayDataSource of the WHOLE soap message
     * @return ErrorList with errors to report back, null otherwise
     * @throws TRPSOAPException when no CPA is given.
     */
    public ErrorList verifyAgainstCpa(EBXMLMessage msg, Cpa theCpa,
            MsProperty recProps,ByteArrayDataSource bas)
    throws TRPSOAPException,TRPException {
        if(theCpa == null) {
            _log.info("trp.ebxml.log.0078", msg.getCPAId(),
                    msg.getServiceValue(), msg.getAction(), msg.getFirstToPartyId());
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                    TRPResources.formatString("trp.ebxml.ex.0018",
                            msg.getCPAId(),
                            msg.getServiceValue(),
                            msg.getAction(),
                            msg.getFirstToPartyId())
            );
        }
        if(recProps == null) {
            if(_log.isDebug()) _log.debug( "trp.ebxml.log.0078", msg.getCPAId(),
                    msg.getServiceValue(), msg.getAction(), msg.getFirstToPartyId());
            ErrorList errList = new ErrorList();
            errList.addErrorElement(
                    new ErrorElement(	TRPResources.formatString("trp.ebxml.ex.0018",
                            msg.getCPAId(),
                            msg.getServiceValue(),
                            msg.getAction(),
                            msg.getFirstToPartyId()),
                            TRPResources.getXmlLang(),
                            1,
                            0)
            );
            errList.setErrorElementIds();
            errList.setHighestSeverity();
            return errList;
        }

        ErrorList errList = msg.checkForErrorList(recProps);
        if (errList == null) errList = new ErrorList();

        if ((msg.hasReceiptAcknowledgment()
            || (msg.isPayloads()
                && recProps.isNonRepudiationOfOrigin()) )
                && !msg.hasSignature()) {
            if(_log.isDebug()) _log.debug("trp.ebxml.log.0001","Message with CPAId="+msg.getCPAId()+
                    " should have had a signature element but none was found! (action="+msg.getAction()+"; service="+msg.getServiceValue()+")");
            errList.addErrorElement(
                    new ErrorElement(
                            TRPResources.getResourceProperty("trp.ebxml.ex.0033"),
                            TRPResources.getXmlLang(),
                            1,
                            6
                    )
            );
        }
        if (recProps.isEncrypted() && !bas.isEncryptedData() ) {
            if(_log.isDebug()) _log.debug("trp.ebxml.log.0001","Message with CPAId="+msg.getCPAId()+
                    " should have been encrypted! (action="+msg.getAction()+"; service="+msg.getServiceValue()+")");
            errList.addErrorElement(
                    new ErrorElement(
                            TRPResources.getResourceProperty("trp.ebxml.ex.0034"),
                            TRPResources.getXmlLang(),
                            1,
                            6
                    )
            );

        }
        if (recProps.isSecureTransport() && !bas.isSSLData() ) {
            if(_log.isDebug()) _log.debug("trp.ebxml.log.0001","Message with CPAId="+msg.getCPAId()+
                    " should have been sent over SSL! (action="+msg.getAction()+"; service="+msg.getServiceValue()+")");
            errList.addErrorElement(
                    new ErrorElement(
                            TRPResources.getResourceProperty("trp.ebxml.ex.0035"),
                            TRPResources.getXmlLang(),
                            1,
                            6
                    )
            );

        }
        if( _rm == null ) { // No RM, deliver as is
            if( recProps.isReliableMessaging() || msg.isDuplicateElimination() ) {
                _log.info("trp.ebxml.log.0108","Reliable Messaging",msg.getCPAId());
                errList.addErrorElement(
                        new ErrorElement(
                                TRPResources.getResourceProperty("trp.ebxml.ex.0055"),
                                TRPResources.getXmlLang(),
                                1,
                                1
                        )
                );
            }
        }

        // check that a signed acknowledgment can be produced
        if (msg.isExpectsSignedAcknowledgment()) {
            MsProperty toCpaProps = null;
            if (msg.isSyncReply()) {
                // check if we got the signature certificate (since it will be used when a string of sync messages are sent)
                toCpaProps = MshUtils.getSyncReplyMsProperty(theCpa,
                        true, // do signal,
                        msg.getFirstToPartyId(),
                        "urn:oasis:names:tc:ebxml-msg:service",
                        "Acknowledgment",
                        msg.getToRole(),
                        recProps
                );
            }
            else{ // async or user service
                toCpaProps = MshUtils.getMsProperty(theCpa,
                        true, // do signal,
                        msg.getFirstToPartyId(),
                        "urn:oasis:names:tc:ebxml-msg:service",
                        "Acknowledgment",
                        msg.getToRole(),
                        null
                );
            }
            if (toCpaProps == null // but we couldn't find props
                    || toCpaProps.getNRCertificateLabel() == null ) { // make sure we have the NR certificate...
                errList.addErrorElement(
                        new ErrorElement(
                                TRPResources.formatString("trp.ebxml.ex.0016",
                                        msg.getMessageId(),msg.getConversationId(),msg.getCPAId()),
                                        TRPResources.getXmlLang(),
                                        1,
                                        6
                        )
                );
            }
        }

        if (errList.isErrorElements()){
            errList.setErrorElementIds();
            errList.setHighestSeverity();
            return errList;
        }
        else
            return null;
    }

}
