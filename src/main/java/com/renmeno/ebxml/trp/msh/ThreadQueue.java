package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPFactory;

import java.util.Vector;

/**
 * ThreadQueue is the internal lightweight class used to support
 * controlled threading through the thread handler supplied by
 * <code>TRPFactory</code>.
 */

public class ThreadQueue {

    static private Logger _log = Logger.getTrpLogger(ThreadQueue.class);

    /** our thread queue */
    private static Vector _threadQ = new Vector();
    private static Runnable _threadHandler;

    static {
		// The factory's thread runnable is optional. Any failure is logged at info level and
		// leaves _threadHandler null, so threads are then started directly.
		try {
			TRPFactory factory = TRPFactory.newInstance();
			_threadHandler = factory.getThreadRunnable();
		} catch (Throwable ee) {
			_log.info("trp.ebxml.log.0046", "ThreadQueue Runnable", ee);
		}
		if (_threadHandler == null && _log.isDebug()) {
	    	_log.debug("trp.ebxml.log.0001", "ThreadHandler was null. Using Java threads manager.");
      	}
	}

	/**
	 * Remove the first element from the queue.
	 */
	public static Thread dequeue() {
		try {
			if (_log.isTrace()) {
				_log.trace("trp.ebxml.log.0001", "dequeueThread: Thread Queue size=" + _threadQ.size());
			}
			// An empty queue yields null and a warning rather than an exception.
			return ((Thread) _threadQ.remove(0));
		} catch (IndexOutOfBoundsException ex) {
			_log.warn("trp.ebxml.log.0001", "dequeueThread: failed to dequeue. Queue was empty!");
			return (null);
		}
	}
	/**
	 * Place in the queue and start it running.
	 */
	public static void enqueueAndRun(Thread thread) throws TRPException {
		// Without a handler the thread starts at once and is never queued. With one, the thread is
		// queued, not started here, and the handler's run decides when it runs.
		if (_threadHandler == null) {
			thread.start(); // don't queue
		} else {
			_threadQ.add(thread);
			_threadHandler.run(); // queue
		}
	}
}
