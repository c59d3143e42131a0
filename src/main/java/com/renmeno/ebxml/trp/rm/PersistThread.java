/*
 * Background loop that, every 5 seconds, purges messages whose persist-until time has passed.
 * Messages sit in a VectorMap built with this class as comparator, which compares persist-until
 * times, and each scan stops at the first unexpired message. Expired messages with an id are
 * removed through RmImpl, and messages whose id reads null are dropped from the front of the map.
 * done ends the loop after the current pass, and the thread then clears its references through
 * destroy.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.utils.VectorMap;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * PersistThread
 */
public class PersistThread extends Thread implements Comparator
{
    private static Logger _log = Logger.getTrpLogger (PersistThread.class);

    /**
     * volatile so a done() call from another thread is seen by the loop check in run.
     */
    private volatile boolean flag;

    private RmImpl rmImpl;
    private VectorMap vMap;

    public PersistThread (RmImpl rmImpl)
    {
        vMap = new VectorMap (this);
        this.rmImpl = rmImpl;
        this.flag = true;
    }

    /**
     * Overrides Thread.destroy; after it runs, add and remove throw NullPointerException because
     * vMap is null.
     */
    public void destroy()
    {
        this.vMap = null;
        this.rmImpl = null;
    }

    public void done()
    {
        this.flag = false;
    }

    public void add (ReliableMessage rm)
    {
        this.vMap.addElement (rm);
    }

    public void remove (ReliableMessage rm)
    {
        // if already cleared from VectorMap, this message was removed
        this.vMap.removeElement (rm);
    }

    public void run()
    {
        Vector deleteItems = new Vector();
        int logIndex = 0;
        while (flag)
        {
            try
            {
            	// The sleep comes first, so the first scan happens 5 seconds after start.
            	Thread.sleep(5000);

                // If persistDuration is already passed, remove in Storage
                ReliableMessage rm;
                Enumeration elements = vMap.cloneElements();
                while (elements.hasMoreElements())
                {
                    rm = (ReliableMessage)elements.nextElement();
                    if (rm.isPersistDurationPassed())
                    {
                        if (_log.isDebug())
                            _log.debug ("trp.ebxml.log.0001",
                                "Persist Thread clearing id=" + rm.getMessageId()
                                + " bReceived=" + rm.isReceived());
                        if (_log.isTrace())
                            _log.trace ("trp.ebxml.log.0001",
                                "Persist Thread clearing " + rm);
                        // Can't remove from VectorMap in here
                        deleteItems.addElement (rm);
                        continue;
                    }
                    // The first unexpired message ends the scan, which relies on the map being
                    // ordered by persist-until time.
                    break;
                }

                elements = deleteItems.elements();
                while (elements.hasMoreElements())
                {
                    rm = (ReliableMessage)elements.nextElement();
                    // A null id means the message's properties were cleared by destroy, so it
                    // cannot be removed by id and the front element is dropped instead.
                    if (rm.getMessageId() == null)
                        this.vMap.removeFirstElement();
                    else
                        rmImpl.remove (rm);
                    // Releases the payload and properties once the message is out of storage.
                    rm.destroy();
                }
                deleteItems.clear();
                // Clears any further id-less messages left at the front, stopping at the first
                // message that still has an id.
                while (vMap.size() > 0)
                {
                    rm = (ReliableMessage)vMap.getFirstElement();
                    if (rm == null || rm.getMessageId() != null)
                        break;
                    this.vMap.removeFirstElement();
                }

                logIndex++;
                // Every 20 passes, roughly every 100 seconds, the map size is logged at trace
                // level.
                if (logIndex >= 20)
                {
                    logIndex = 0;
                    if (_log.isTrace())
                        _log.trace ("trp.ebxml.log.0001",
                            "Persist Thread has " + vMap.size() + " messages.");
                }
            }
            catch (Throwable ee)
            {
                // ignore all but log the exception
                if (_log.isDebug())
                    _log.debug ("trp.ebxml.log.0001",
                        "Persist Thread had an unexpected error.", ee);
                // On any error the pending list is emptied and the front element dropped, so a
                // failing front message does not stall every later pass.
                deleteItems.clear();
                this.vMap.removeFirstElement();
            }
        }
        // Reached only after done() turns the flag off.
        this.destroy();
    }

    /** Compare persist duration.
     */
    public int compare (Object o1, Object o2)
    {
        // Ascending order by absolute persist-until milliseconds; equal times compare as 0.
        long t1 = ((ReliableMessage)o1).getPersistDuration();
        long t2 = ((ReliableMessage)o2).getPersistDuration();
        if (t1 < t2) {
            return -1;
        }
        else if (t1 > t2) {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
