/*
 * Hands every storage operation to an Oracle8iResourceManagerImpl bound to the data source named
 * in the MSH DBMS configuration, passing storageName on each call. init creates and initialises
 * that resource manager, then loads messages through getRM. It queues them on the PersistThread
 * and RetryThread by the same rules the JDBM store uses. commit and rollback do nothing here.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.trp.rm.dbms.Oracle8iResourceManagerImpl;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.util.Properties;

/**
 * Oracle8iPersistenceManager means JDBC Oracle 8i
 */
public class Oracle8iPersistenceManager extends PersistenceManager
{
    private Logger log = Logger.getBisUtilsLogger (Oracle8iPersistenceManager.class);

    /**
     * Created in init; every other method calls through it, so init must run first.
     */
    Oracle8iResourceManagerImpl dms;

    public Oracle8iPersistenceManager (PersistThread persistThread, RetryThread retryThread, String storageName)
    {
        super (persistThread, retryThread, storageName);
    }

    public void init () throws TRPException
    {
        MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
        String dataSource = mshConfig.getMshConfig().getPersistent().getDbms().getExportName();
        this.dms = new Oracle8iResourceManagerImpl (dataSource);
        // Has to run before getRM below, which queries through dms.
        dms.init (storageName);
        ReliableMessage[] rms = getRM();
        for (int i = 0; i < rms.length; i++)
        {
            ReliableMessage rm = rms[i];
            // Unexpired messages go to persistThread, which purges them once their persist-until
            // time passes.
            if (!rm.isPersistDurationPassed())
            { // Track the message until its persist duration passes
                persistThread.add (rms[i]);
            }
            // Add retryThread
	        if (rm.isSent())
	        {
                // Only sent, unacknowledged messages with retries left reach the retry queue, and
                // synchronous-reply ones are skipped by continue after persistThread already has
                // them.
                if (!rm.isAcked())
                {
                    if (!rm.isAcked())
                    {
                        if (!rm.isAllRetriesDone())
                        {
                            if (rm.isSyncReplyToOriginal())
                            { // If SyncReplyToOriginal is true, don't send the message
                                continue;
                            }
                            retryThread.add (rm);
                        }
                    }
                }
            }
        }
    }

    public void put (ReliableMessage rm) throws TRPException
    {
        dms.put (rm, storageName);
    }
    
    public ReliableMessage remove (String msgId) throws TRPException
    {
        return dms.remove (msgId, storageName);
    }
    
    public void remove (int persistDuration) throws TRPException
    {
        dms.remove (persistDuration, storageName);
    }
    
    public ReliableMessage get (String msgId) throws TRPException
    {
        return dms.get (msgId, storageName);
    }
    
    public ReliableMessage[] get () throws TRPException
    {
        return dms.get (storageName);
    }
    
    /**
     * Builds query properties: msg.table is the storage name and msg.current.time is the current
     * epoch milliseconds as a decimal string.
     */
    public ReliableMessage[] getRM () throws TRPException
    {
        Properties props = new Properties();
        props.setProperty ("msg.table", storageName);
        props.setProperty ("msg.current.time",
            new Long (System.currentTimeMillis()).toString());
        return dms.get (props);
    }

    /**
     * No commit or rollback is issued at this level; both bodies are empty.
     */
    public void commit () throws TRPException
    {
    }

    public void rollback () throws TRPException
    {
    }
}
