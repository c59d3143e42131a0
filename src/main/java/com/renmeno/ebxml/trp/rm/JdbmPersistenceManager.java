/*
 * Stores ReliableMessage objects in a JDBM B-tree keyed by message id, inside a record file named
 * after storageName under the configured persistent directory. init must run first. It opens or
 * creates the record manager and the named tree. When an existing tree is reloaded, it hands each
 * stored message back to the PersistThread, and hands sent messages still awaiting acknowledgement
 * with retries left to the RetryThread. put, remove and get work directly on the tree, and their
 * changes are made durable by commit, while remove(int) commits after each purged entry.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.JdbmType;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.msh.config.PersistentType;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.MshConfigUtil;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.StringComparator;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;

/**
 * PersistenceManager backed by a JDBM B-tree
 */
public class JdbmPersistenceManager extends PersistenceManager
{
    /**
     * Opened in init; owns the store file and the commit and rollback boundary for every tree
     * change.
     */
    private RecordManager recMan;

    /**
     * Maps message id strings to ReliableMessage values; null until init runs, so every other
     * method depends on init first.
     */
    private BTree tree;
    /**
     * Name under which the tree's record id is registered, so a later init finds and loads the
     * same tree.
     */
    private static String TREE_NAME = "messages";

    private Logger log = Logger.getBisUtilsLogger (JdbmPersistenceManager.class);

    /**
     * Handed empty to the record manager factory, so no JDBM options are set here.
     */
    private Properties props;

    public JdbmPersistenceManager (PersistThread persistThread, RetryThread retryThread, String dbName)
    {
        super (persistThread, retryThread, dbName);
    }

    public void init () throws TRPException
    {
        props = new Properties();
        try
        {
            MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
            PersistentType config = mshConfig.getMshConfig().getPersistent();
            JdbmType jdbmConfig = config.getJdbm();
            // Resolves the configured JDBM path against the MSH base path; the store file itself
            // is then storageName inside that directory.
            String storePath =
                MshConfigUtil.getBasedPath(
                    mshConfig, jdbmConfig.getPath());
            File storeDir = new File (storePath);
            // The directory is created first so the record manager can create its files on a first
            // start.
            if (!storeDir.exists())
                storeDir.mkdirs();
            recMan = RecordManagerFactory.createRecordManager (
                storePath + File.separator + storageName, props);
            // A record id of 0 means nothing is registered under TREE_NAME yet, which selects the
            // else branch that creates a new tree.
            long recid = recMan.getNamedObject(TREE_NAME);
            if (recid != 0)
            {
                tree = BTree.load (recMan, recid);
                TupleBrowser br = tree.browse();
                Tuple tuple = new Tuple();
                // Walks every stored entry in key order, refilling the same tuple on each step.
                while (br.getNext (tuple))
                {
                    ReliableMessage rm = (ReliableMessage)tuple.getValue();
                    // Only messages whose persist-until time is still ahead go to persistThread;
                    // expired ones stay in the tree until remove(int) purges them.
                    if (!rm.isPersistDurationPassed())
                    { // Track the message until its persist duration passes
                        persistThread.add ((ReliableMessage)tuple.getValue());
                    }
                    // Add retryThread
                    if (rm.isSent())
                    {
                        // Only a sent, unacknowledged message with retries left is queued for
                        // retry; received messages never reach retryThread.
                        if (!rm.isAcked())
                        {
                            if (!rm.isAcked())
                            {
                                if (!rm.isAllRetriesDone())
                                {
                                    // The continue skips only the retry queue; the message was
                                    // already given to persistThread above.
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
            else
            {
                // String comparison of keys matches the message id strings used by put, get and
                // remove.
                tree = BTree.createInstance (recMan, new StringComparator());
                // Registering the new tree's record id lets the next init load this tree instead
                // of creating another.
                recMan.setNamedObject (TREE_NAME, tree.getRecid());
            }
            // Makes the new tree and its name registration durable; on a reload nothing new is
            // written.
            recMan.commit();
        }
        catch (IOException e)
        {
            throw new TRPException (e);
        }
    }

    public void put (ReliableMessage rm) throws TRPException
    {
        try
        {
            // The true flag replaces an existing entry with the same message id, so putting a
            // message again updates it.
            tree.insert (rm.getMessageId(), rm, true);
        }
        catch (Throwable t)
        {
            throw new TRPException (t);
        }
    }

    public ReliableMessage remove (String msgId)
    {
        try
        {
            // Any Throwable from the tree is logged as a missing key and turned into a null return
            // instead of an exception.
            return (ReliableMessage)tree.remove(msgId);
        }
        catch (Throwable t)
        { // The key is not in the storage
            log.info ("utils.log.0001", "Key not found id in the Storage: " + msgId);
        }
        return null;
    }

    public ReliableMessage get (String msgId) throws TRPException
    {
        try
        {
            // Returns null when no entry has this id.
            return (ReliableMessage)tree.find(msgId);
        }
        catch (Throwable t)
        {
            throw new TRPException (t);
        }
    }

    public void remove (int persistDuration) throws TRPException
    {
        log.info ("utils.log.0001", storageName + ":clearing id");
        // Cutoff is now minus persistDuration days, so with 30 it is the same time of day thirty
        // days earlier.
        Calendar cal = Calendar.getInstance();
        cal.add (Calendar.DAY_OF_MONTH, -persistDuration);
        Date baseDate = cal.getTime();
        try
        {
            TupleBrowser br = tree.browse();
            Tuple tuple = new Tuple();
            while (br.getNext (tuple))
            {
                ReliableMessage rm = (ReliableMessage)tuple.getValue();
                // Same pattern ReliableMessage uses to write the creation instant, so the stored
                // text parses back.
                SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                Date rmDate = _sdf.parse (rm.getCreatedTimeInstant());
                // Entries created strictly before the cutoff are purged; one created exactly at
                // the cutoff is kept.
                if (rmDate.compareTo (baseDate) < 0) 
                { // This message was created more than persistDuration days ago.
                    tree.remove (rm.getMessageId());
                    // After removing, the browser is reopened at the removed key so the walk
                    // continues over the changed tree.
                    br = tree.browse (tuple.getKey());
                    // Each removal is committed on its own, so a failure on a later entry leaves
                    // the earlier purges on disk.
                    commit();
                    log.info ("utils.log.0001", this.storageName + ":clearing id "
                        + rm.getMessageId() + " : " + rm.getCreatedTimeInstant());
                }
            }
        }
        catch (ParseException e)
        {
            // One unparsable creation instant stops the whole purge with a TRPException.
            throw new TRPException ("", e);
        }
        catch (IOException e)
        {
            throw new TRPException ("", e);
        }
    }

    public void commit () throws TRPException
    {
        try
        {
            // Makes every put and remove since the last commit durable.
            recMan.commit();
        }
        catch (IOException e)
        {
            throw new TRPException (e);
        }
    }

    public void rollback () throws TRPException
    {
        try
        {
            // Discards tree changes made since the last commit.
            recMan.rollback();
        }
        catch (IOException e)
        {
            throw new TRPException (e);
        }
    }
}
