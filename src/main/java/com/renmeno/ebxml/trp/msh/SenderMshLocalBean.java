package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Facade pattern for <b>stateless</b> session <b>local</b> bean mapped to the SenderMsh class.
 *
 * @see com.renmeno.ebxml.trp.msh.SenderMsh
 *
 */

public class SenderMshLocalBean implements SessionBean {

    /**
     * The logger is shared by all bean instances.
     */
    private static Logger _log = Logger.getTrpLogger(SenderMshLocalBean.class);

    /**
     * One SenderMsh per pooled bean instance, so its NR and RM handlers live as long as that
     * instance.
     */
    private SenderMsh _msh;

    /**
     * Creates the SenderMsh.
     *
     * @exception EJBException if the SenderMsh cannot be created.
     */
    public void ejbCreate() throws EJBException, CreateException {

        // A failed construction surfaces to the container as an EJBException carrying only the
        // formatted text; the TRPException itself appears only in the debug log.
        try {
           _msh = new SenderMsh();
        } catch (TRPException ee) {
        	if (_log.isDebug()) _log.debug("trp.ebxml.log.0046", "SenderMsh", ee);
            throw new EJBException(TRPResources.formatString("trp.ebxml.ex.0009", "SenderMsh"));
        }
    }

    /**
     * The bean is stateless, so activation and passivation have nothing to save or restore.
     */
    public void ejbActivate() throws EJBException {}

    public void ejbPassivate() throws EJBException {}

    public void setSessionContext(SessionContext context) throws EJBException {
    }

    /**
     * Destroying the SenderMsh releases its NR and RM handlers. Nulling it makes later business
     * calls fail with TRPException instead of reusing destroyed handlers.
     */
    public void ejbRemove() throws EJBException {
        if (_msh != null) {
            _msh.destroy();
            _msh = null;
        }
    }

    /*-------------------------------------------------------
     * L o c a l  b e a n   m e t h o d s
     *-------------------------------------------------------
     */

    /**
     * Receive a message to be sent from another part of the ebXML stack.
     * <ul>
     * <li>Sends the message to receiverURI.
     * <li>receiverURI must be specified.
     * </ul>
     *
     * @param theCpa		Optional.  If supplied, only this CPA is used.
     * @param toCpaProps	The CPA MsProperties to use (assume these are appropriate
     *						for the message being sent.)
     * @param msg			The SOAP message to send.
     * @param receiverURI	Where to send the message.
     *
     * @return the return message if it was a synchronous send; otherwise, null.
     *
     * @exception EJBException if any EJB runtime failures occur.
     * @exception SOAPException if the client causes an error, the error is thrown here.
     * @exception TRPException if any errors occur.
     */
    public SOAPMessage sendMessage(Cpa theCpa, MsProperty toCpaProps, SOAPMessage msg, String receiverURI)
    throws EJBException, TRPSOAPException, TRPException, SOAPException {
        // _msh is null after ejbRemove, or when creation never completed.
        if (_msh == null) {
            throw new TRPException("sendMessage: SenderMsh was null!");
        }

        return _msh.sendMessage(theCpa, toCpaProps, msg, receiverURI);
    }

    /**
     * Handle a synchronous message returned from Reliable Messaging (rm).
     *
     * @param replyMsg The SOAP message to load the properties from.
     * @param origMsgProps the properties from the original message sent.
     *
     * @exception SOAPException
     * @exception TRPException
     */
    public void handleRmReturnedSyncMsg(SOAPMessage replyMsg, Properties origMsgProps)
    throws TRPSOAPException, TRPException, SOAPException {
        if (_msh == null) {
            throw new TRPException("handleRmReturnedSyncMsg: SenderMsh was null!");
        }

        _msh.handleRmReturnedSyncMsg(replyMsg, origMsgProps);
    }

}
