package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.trp.utils.TRPException;

/**
 * PersistenceManager
 */
public abstract class PersistenceManager
{
    /**
     * These are shared with subclasses. init registers stored messages with them.
     */
    protected PersistThread persistThread;
    protected RetryThread retryThread;
    protected String storageName;

    /**
     * PersistenceManager Constructor
     * @param persistThread
     * @param retryThread
     * @param storageName
     */
    public PersistenceManager (PersistThread persistThread, RetryThread retryThread, String storageName)
    {
        this.persistThread = persistThread;
        this.retryThread = retryThread;
        this.storageName = storageName;
    }
    
    /**
     * Must be called before the other methods. It opens the store and hands stored messages to the
     * threads.
     */
    public abstract void init () throws TRPException;

    /**
     * Put an element
     * @param rm
     * @exception TRPException
     */
    public abstract void put (ReliableMessage rm) throws TRPException;

    /**
     * Remove an element
     * @param msgId
     * @return ReliableMessage
     * @exception TRPException
     */
    public abstract ReliableMessage remove (String msgId) throws TRPException;

    /**
     * Remove elements in the creation time
     * @param persistDuration
     * @exception TRPException
     */
    public abstract void remove (int persistDuration) throws TRPException;

    /**
     * Get an element
     * @param msgId
     * @return ReliableMessage
     * @exception TRPException
     */
    public abstract ReliableMessage get (String msgId) throws TRPException;
    
    /**
     * Implementations may make these no-ops when the store keeps no transaction of its own.
     */
    public abstract void commit () throws TRPException;
    public abstract void rollback () throws TRPException;
}
