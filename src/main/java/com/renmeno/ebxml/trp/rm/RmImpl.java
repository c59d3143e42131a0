package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.msh.ThreadQueue;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

/**
 * Coordinates reliable messaging. Sent and received messages are kept in two persistence managers
 * and handed to a persist thread and a retry thread. Every state-changing call runs under _lock so
 * the two tables change together.
 */
public class RmImpl {

    private static Logger _log = Logger.getTrpLogger(RmImpl.class);

    private PersistThread _persistThread;

    private RetryThread _retryThread;

    private Object _lock;

    private PersistenceManager sendPersistMgr;

    private PersistenceManager recvPersistMgr;

    public RmImpl() throws TRPException {
        _persistThread = new PersistThread(this);
        _retryThread = new RetryThread();
        _lock = new Object();
        sendPersistMgr = new ResourceBranch(this._persistThread,
                this._retryThread, ResourceBranch.SEND_TABLE).getManager();
        recvPersistMgr = new ResourceBranch(this._persistThread,
                this._retryThread, ResourceBranch.RECV_TABLE).getManager();
        
        // Both managers are initialized before the scheduler thread starts and before either
        // worker thread is queued, so none of those threads sees an uninitialized manager.
        sendPersistMgr.init();
        recvPersistMgr.init();
        Thread scheduler = new Thread(new RMControlScheduler(sendPersistMgr, recvPersistMgr));
        scheduler.start();

        /** This will start all threads relevant with Reliable Messaging support */
        this._retryThread.setPersistMgr(this.sendPersistMgr);
        // The retry thread is given the send manager just above, before it is queued to run.
        ThreadQueue.enqueueAndRun(this._persistThread);
        ThreadQueue.enqueueAndRun(this._retryThread);
    }

    public void destroy() {
        // Each thread is destroyed at most once; the fields are nulled, so a second call does
        // nothing.
        if (_persistThread != null) {
            _persistThread.destroy();
            _persistThread = null;
        }
        if (_retryThread != null) {
            _retryThread.destroy();
            _retryThread = null;
        }
    }

    /**
     * We assume that all references of "sync" in the argument's method name
     * means "synchronous" and are used only in the scope of ReliableMessaging
     * internal use.
     */

    public void send(ReliableMessage rm, boolean bSyncReplyToOriginal)
            throws TRPException {
        // When the message answers a received one, that received record is linked to it. Both
        // tables then commit together or roll back together.
        if (rm == null) throw new NullPointerException("ReliableMessage was null!");

        synchronized (_lock) {
            try {
                /**
                 * To indicate between user intended "Synchronous" send and
                 * special MSH only "Synchronous" send.
                 */
                if (bSyncReplyToOriginal) {
                    // The flag is only ever set here, never cleared.
                    rm.setSyncReplyToOriginal(true);
                }

                sendPersistMgr.put(rm);
                /**
                 * In case of send() is called to reply to this ReliableMessage
                 */
                if (rm.getRefToMessageId() != null) {
                    // Recording the response id lets received() resend this reply when a duplicate
                    // of the original arrives.
                    ReliableMessage recRm = this.getReceivedMessage(rm
                            .getRefToMessageId());
                    if (recRm != null) {
                        recRm.setResponseMessageId(rm.getMessageId());
                        this.recvPersistMgr.put(recRm);
                    }
                }
                _persistThread.add(rm);
                // MSH-only synchronous sends are stored and persisted but never queued for retry.
                if (!bSyncReplyToOriginal) {
                    _retryThread.add(rm);
                }
                else {
                    if (_log.isDebug()) {
                        _log.debug("trp.ebxml.log.0001", "Reliable send was "
                                + "called to store message only: id="
                                + rm.getMessageId());
                    }
                }
                sendPersistMgr.commit();
                recvPersistMgr.commit();
            }
            catch (TRPException e) {
                // Both managers are rolled back, since either may hold uncommitted puts from this
                // call.
                sendPersistMgr.rollback();
                recvPersistMgr.rollback();
                throw new TRPException("IOException occurred", e);
            }
        }
    }

    /**
     * Indicates the method to store received message for duplicate elimination
     * 
     * @param recMsg
     *            received EBXMLMessage object
     * @param rm
     *            received ReliableMessage object
     * @return 100:duplicate not detected (new message), 101:duplicate detected,
     *         102:duplicate detected but response is not sent yet.
     */
    public int received(EBXMLMessage recMsg, ReliableMessage rm)
        throws TRPSOAPException, TRPException {
        if (rm == null) {
            throw new NullPointerException("ReliableMessage was null!");
        }
        ReliableMessage resend = null;
        synchronized (_lock) {
            ReliableMessage origRm;
            origRm = getReceivedMessage(rm.getMessageId());
            /**
             * If none, indicates that this message was not received duplicated.
             */
            if (origRm == null) {
                recvPersistMgr.put(rm);
                _persistThread.add(rm);
                recvPersistMgr.commit();
                return 100;
            }
            
            // The original was seen but no reply is recorded yet, so the result is 102 and nothing
            // is resent.
            if (origRm.getResponseMessageId() == null) {
                return 102;
            }
            // resend the stored response for a duplicate asynchronous request
            if (rm.isRmType() &&
                (!recMsg.isSyncReply() || recMsg.isMshOnlySyncReply())) {
                // Only RM-type duplicates that are asynchronous or MSH-only synchronous get the
                // stored response resent. A user-synchronous duplicate just gets 101.
                resend = getSentMessage(
                            origRm.getResponseMessageId());
            }
        }
        // The resend runs outside the lock, so network I/O does not hold up other
        // reliable-messaging calls. If the stored response is no longer found, nothing is sent but
        // 101 is still returned.
        if (resend != null) {
            MessagingUtils.send(resend.getByteArrayDataSource(),
                    false, null, resend.getMessageProps());
        }
        
        return 101;
    }

    /**
     * received 메시지 중 messageId와 매치되는 메시지에 대한 응답으로 보낸 rm을 리턴
     */
    public ReliableMessage getSentMessageInResponse(String messageId)
            throws TRPException {
        ReliableMessage origRm;
        ReliableMessage rm;

        // Returns null when the message was never received or no reply has been recorded for it.
        origRm = this.getReceivedMessage(messageId);
        if (origRm != null && origRm.getResponseMessageId() != null) {
            rm = this.getSentMessage(origRm.getResponseMessageId());
            return rm;
        }
        return null;
    }

    /** sent 메시지 중에 messageid와 매치되는 rm을 리턴 */
    public ReliableMessage getSentMessage(String messageId)
            throws TRPException {

        ReliableMessage rm;

        rm = sendPersistMgr.get(messageId);

        return rm;
    }

    /** received 메시지 중에 messageid와 매치되는 rm을 리턴 */
    public ReliableMessage getReceivedMessage(String messageId)
            throws TRPException {

        ReliableMessage rm;

        rm = recvPersistMgr.get(messageId);

        return rm;
    }

    /** ACK 처리 */
    public void handleAck(String refMessageId) throws TRPException {
        synchronized (_lock) {
            // An ack for an unknown message id is ignored.
            ReliableMessage rm = sendPersistMgr.get(refMessageId);
            if (rm != null) {
                _retryThread.remove(rm);
                rm.setAcked(true);
                sendPersistMgr.put(rm);
                sendPersistMgr.commit();
                _log.debug("trp.ebxml.log.1006", refMessageId);
            }
        }
    }

    /** rm 메시지를 삭제 */
    public void remove(ReliableMessage rm) throws TRPException {
        String messageId = rm.getMessageId();
        // A message without an id is ignored; a null rm throws NullPointerException here.
        if (messageId == null) return;
        
        synchronized (_lock) {
            ReliableMessage origRm = null;
            if (rm.isSent()) {
                try {
                    // Failures while removing are swallowed, so the commits below still run.
                    origRm = this.sendPersistMgr.remove(messageId);
                    if (rm.getRefToMessageId() != null) {
                        this.recvPersistMgr.remove(rm.getRefToMessageId());
                    }
                    _retryThread.remove(rm);
                } catch (Throwable t) {
                    // removal failures are ignored
                }
            }
            else {  // Received. Primarily expecting from received() method
                origRm = this.recvPersistMgr.remove(messageId);
            }
            try {
                _persistThread.remove(rm);
                if (origRm != null) {
                    origRm.destroy();
                }
            } catch (Throwable t) {
                // failures while releasing the message are ignored
            }
            
            // Both managers are committed whichever table was changed.
            sendPersistMgr.commit();
            recvPersistMgr.commit();
        }
    }

}
