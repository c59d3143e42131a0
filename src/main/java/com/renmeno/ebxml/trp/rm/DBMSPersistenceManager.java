/*
 * Persists reliable messages in a DBMS through DBMSResourceManagerImpl, built from the data source
 * export name in the server's MSH configuration. init must run first because it creates dms, which
 * every other method uses. It then reloads messages with a property-based query and queues each on
 * persistThread, retryThread, both or neither. commit and rollback have empty bodies in this
 * class.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.trp.rm.dbms.DBMSResourceManagerImpl;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.util.Properties;

public class DBMSPersistenceManager extends PersistenceManager {
	private Logger log = Logger.getBisUtilsLogger(DBMSPersistenceManager.class);
	DBMSResourceManagerImpl dms;

	public DBMSPersistenceManager(PersistThread persistThread, RetryThread retryThread, String dbName) {
		super(persistThread, retryThread, dbName);
	}

	public void init() throws TRPException {
		MshConfigDocument mshConfig=PropertyUtils.getServerProperties().getMshConfig();
		String dataSource = mshConfig.getMshConfig().getPersistent().getDbms().getExportName();
		dms = new DBMSResourceManagerImpl(dataSource);

		dms.init(storageName);

		// Reloading goes through getRM rather than get, so the query also carries the current
		// time.
		ReliableMessage[] rms = getRM();
		for (int i=0; i<rms.length; i++) {
			ReliableMessage rm = rms[i];

			if (!rm.isPersistDurationPassed())
				persistThread.add(rms[i]);
			// Messages sent but unacknowledged, with retries left and not answered synchronously,
			// go back to the retry queue.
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

	/**
	 * Returns all messages of the storage.
	 */
	public ReliableMessage[] get() throws TRPException {
		ReliableMessage[] rms = dms.get(storageName);
		return rms;
	}

	public ReliableMessage[] getRM() throws TRPException {
		Properties props = new Properties();
		// The storage name is passed as the table name of the query.
		props.setProperty("msg.table", storageName);
		// The current time in epoch milliseconds, as a decimal string.
		props.setProperty("msg.current.time", new Long(System.currentTimeMillis()).toString());
		ReliableMessage[] rms = dms.get(props);
		return rms;
	}

	public void remove(int persistDuration) throws TRPException {
		// persistDuration is passed through unchanged, together with the storage name.
		dms.remove(persistDuration, storageName);
	}

	public void commit() throws TRPException {
	}

	public void rollback() throws TRPException {
	}

}
