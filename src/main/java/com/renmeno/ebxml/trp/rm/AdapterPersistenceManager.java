/*
 * Stores reliable messages through a DBMSResourceServiceImpl under the inherited storageName. init
 * must run before any other method, since it creates dms. init also reloads every stored message
 * and queues each one on persistThread, retryThread, both or neither.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.bypass.adapter.impl.DBMSResourceServiceImpl;
import com.renmeno.ebxml.trp.utils.TRPException;

public class AdapterPersistenceManager extends PersistenceManager {
	DBMSResourceServiceImpl dms;

	public AdapterPersistenceManager(PersistThread persistThread, RetryThread retryThread, String dbName) {
		super(persistThread, retryThread, dbName);
		System.out.println(">> AdapterPersistenceManager() call");
	}

	public void init() throws TRPException {
		System.out.println(">> AdapterPersistenceManager.init call");
		dms = new DBMSResourceServiceImpl();

		// The resource service is initialised for this storage before get() below reads through
		// it.
		dms.init(storageName);

		ReliableMessage[] rms = get();
		for (int i=0; i<rms.length; i++) {
			ReliableMessage rm = rms[i];

			if (!rm.isPersistDurationPassed())
				persistThread.add(rms[i]);
			// Only messages that were sent, are still unacknowledged, have retries left and are
			// not sync replies go back to the retry thread.
			if (rm.isSent() && !rm.isAcked() && !rm.isAcked() &&
				    	!rm.isAllRetriesDone() && !rm.isSyncReplyToOriginal())
				retryThread.add(rm);
		}
	}
	
	public void put(ReliableMessage rm) throws TRPException {
		dms.put(rm, storageName);
	}

	public ReliableMessage remove(String msgId) throws TRPException {
		return dms.remove(msgId, storageName);
	}

	public ReliableMessage get(String msgId) throws TRPException {
		return dms.get(msgId, storageName);
	}

	public ReliableMessage[] get() throws TRPException {
		return dms.get(storageName);
	}

	public void remove(int persistDuration) throws TRPException {
	}

	public void commit() throws TRPException {
		dms.commit();
	}

	public void rollback() throws TRPException {
		dms.rollback();
	}
}
