package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.msh.ReceiverHandler;
import com.renmeno.ebxml.trp.msh.SenderHandler;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPFactory;
import com.renmeno.ebxml.utils.VectorMap;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.soap.SOAPMessage;

/**
 *
 * Thread responsible for determining (when called) what messages need to be re-delivered.
 */


public class RetryThread extends Thread implements Comparator {

	private static Logger _log = Logger.getTrpLogger(RetryThread.class);
	private volatile boolean flag;
	private VectorMap vMap;
	private SenderHandler _sendMsh;
	private ReceiverHandler _recMsh;
        private PersistenceManager persistMgr;
	/**
	 * Constructor
	 *
	 * @exception	TRPException	flunked creating a MessageHandler
	 */
	public RetryThread() throws TRPException {
		// Passing this thread as comparator keeps the queue ordered by compare, earliest next
		// retry first.
		vMap = new VectorMap(this);
		TRPFactory factory = TRPFactory.newInstance();
		_sendMsh = factory.getSenderHandler();
		_recMsh = factory.getReceiverHandler();
	 	flag = true;
		
	}

	public void destroy() {
		if (_sendMsh != null) {
			_sendMsh.destroy();
			_sendMsh = null;
		}

		if (_recMsh != null) {
			_recMsh.destroy();
			_recMsh = null;
		}
		vMap = null;
	}

	/**
	 * Call to tell this thread that it is time to go away.
	 */
	public void done() {
		this.flag = false;
	}

	public void add(ReliableMessage rm) {
		vMap.addElement(rm);
	}

	/**
	 * Removes from the store, commits, then removes from the queue. Returns true only when both
	 * removals found the message. persistMgr must be set first.
	 */
	public boolean remove(ReliableMessage rm) throws TRPException {
		ReliableMessage deleteRm;
		boolean flag;
		// Exclusive with run's storing and re-queueing, so an acknowledgment cannot fall between them.
		synchronized (vMap) {
			deleteRm = persistMgr.remove(rm.getMessageId());
			persistMgr.commit();
			// The queued message is found by id: a stored copy, as the DBMS store returns it, may
			// carry an older retry time than the queue sorts it by.
			Vector queued = vMap.getCopy();
			int index = queued.indexOf(rm);
			flag = index >= 0 && vMap.removeElement(queued.elementAt(index));
		}
		if(deleteRm != null){
            _log.debug("trp.ebxml.log.0001","It became msg_id "+rm.getMessageId()+" delete from "+persistMgr);   
        }else{
            _log.debug("trp.ebxml.log.0001","Failed during msg_id "+rm.getMessageId()+" delete from "+persistMgr);
        }
        
        if(flag){
            _log.debug("trp.ebxml.log.0001","It became msg_id "+rm.getMessageId()+" delete from Queue");   
        }else{
            _log.debug("trp.ebxml.log.0001","Failed during msg_id "+rm.getMessageId()+" delete from Queue"); 
        }
        
        if(deleteRm != null && flag){
            return true;
        }else{
            return false;
        }        
	}

	/**
	 * Process the send queue, those messages that have reached their schedule retry point 
	 * are resent.  Any message that has reached the maximum retries has a DeliveryFailure
	 * reported and is removed from the queue.
	 *
	 */
	public void run(){
		// Counts passes. With the one-second sleep, the queue size is traced about every 60
		// passes, roughly once a minute.
		int logIndex = 0;

		// Changes are gathered during the scan and applied after it, because the scan walks a copy
		// of the queue.
		Vector deleteItems = new Vector();
		Vector requeueItems = new Vector();
		
		while (flag) {
			ReliableMessage current = null;
			try {
				Thread.sleep(1000);
				Enumeration enumeration = vMap.cloneElements();
				while (enumeration.hasMoreElements()) {
					ReliableMessage rm = (ReliableMessage)enumeration.nextElement();
							
					_log.debug("trp.ebxml.log.0001",
									   "checking to resend : " + rm.getMessageId());

					// The queue is ordered by next retry, so the first message not yet due ends
					// the scan.
					if (!rm.isNextRetryPassed()) {
						break;
					}
					current = rm;
                    
					
					if (_log.isDebug()) {
						_log.debug("trp.ebxml.log.0001",
									"Retry Thread sending id="+rm.getMessageId());
					}

					if (_log.isTrace()) {
						_log.trace("trp.ebxml.log.0001",
									"Retry Thread sending " + rm);
					}

					// Every due message leaves the queue after the scan. Resent ones return
					// through requeueItems with a new retry time, which keeps the order sorted.
					deleteItems.addElement(rm);

					if (rm.isAllRetriesDone()) {
						remove(rm);
						if (_log.isDebug()) {
							_log.debug("trp.ebxml.log.0001",
									    "Retry Thread hit max retries. Reporting Delivery Failure for id=" + rm.getMessageId());
						}
						_recMsh.reportDeliveryFailure(rm.getMessageProps());

					} else {

						//resend this message
										
						SOAPMessage response = null;

						try {
							// A failed send is only printed. The retry count still drops below, so
							// a message that keeps failing still reaches its limit.
							response = MessagingUtils.call(rm.getByteArrayDataSource(), 
							                               rm.getMessageProps());
						
						} catch(Throwable t) {
							t.printStackTrace();

						}

	                if (response != null) {
						    _sendMsh.handleRmReturnedSyncMsg(response, rm.getMessageProps());
	                }

						synchronized (vMap) {
							// An acknowledgment during the post has already taken the message
							// out of the queue and stored it acknowledged.
							if (vMap.contains(rm)) {
								rm.decrementRetry();
								persistMgr.put(rm);
								persistMgr.commit();
								//requeue this message
								requeueItems.addElement(rm);
							}
						}
					}
				}

				current = null;
				synchronized (vMap) {
					enumeration = deleteItems.elements();
					while (enumeration.hasMoreElements()) {
						ReliableMessage rm = (ReliableMessage) enumeration.nextElement();
						// A message already gone from the queue, for instance through remove, is
						// dropped from the requeue list too, so it is not put back.
						if(!vMap.removeElement(rm)){
							requeueItems.removeElement(rm);
						}
					}
					deleteItems.clear();
					enumeration = requeueItems.elements();
					while (enumeration.hasMoreElements()) {
						ReliableMessage rm = (ReliableMessage) enumeration.nextElement();
						// The new retry time must be set before adding back, since the comparator
						// places the message by it.
						rm.setNextRetry();
						if(rm.isSent()){
							if(rm.getRefToMessageId() != null){
								_log.debug("trp.ebxml.log.1009", rm.getMessageId(), rm.getRefToMessageId());
							}else{
							    _log.debug("trp.ebxml.log.1005", rm.getMessageId());
							}
						}					
						persistMgr.put(rm);
						persistMgr.commit();
						vMap.addElement(rm);
					}
					requeueItems.clear();
				}

				// drop leading queue entries that have no message id
				while (vMap.size() > 0) {
					ReliableMessage rm = (ReliableMessage) vMap.getFirstElement();
					if (rm != null && rm.getMessageId() == null) {
						vMap.removeFirstElement();
					} else {
						break;
					}
				}

				//reduce the output to the log
				if ((logIndex += 1) >= 60) {
					logIndex = 0;
					if (_log.isTrace()) {
						_log.trace("trp.ebxml.log.0001",
									"Retry Thread has " + vMap.size() + " messages.");
					}
				}
				
			} catch(Throwable ee) {
				if (_log.isDebug()) {
					_log.debug("trp.ebxml.log.0001","Retry Thread had an unexpected error.", ee);
				}

				_log.debug("trp.ebxml.log.0001","The sent message is removed from the send queue because of unexpected error");
				// After an unexpected error while handling a due message, that message is marked
				// discarded, saved and dropped.
				if (current != null) {
					current.setDiscarded(true);
					try {
						persistMgr.put(current);
						persistMgr.commit();
					} catch (TRPException e) {
						e.printStackTrace();
					}
					vMap.removeElement(current);
				}
			}
		}
		destroy();
	}

	/**
	 * This method is used by VectorMap to maintain an ordered list
	 *
	 */
	public int compare(Object object1, Object object2) {
		// Compared with < and > rather than by subtraction, so a large difference between the long
		// times cannot overflow the int result.
		long next0 = ((ReliableMessage)object1).getNextRetry();
		long next1 = ((ReliableMessage)object2).getNextRetry();

		if (next0 < next1) {
			return -1;
		} else if (next0 > next1) {
			return 1;
		} else {
			return 0;
		}
	}

    public PersistenceManager getPersistMgr() {
        return persistMgr;
    }

    /**
     * Must be set before the thread starts, since remove and run use it without a null check.
     */
    public void setPersistMgr(PersistenceManager persistMgr) {
        this.persistMgr = persistMgr;
    }

}
