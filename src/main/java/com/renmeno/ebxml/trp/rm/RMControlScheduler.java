/*
 * Runnable that repeatedly purges the sending and receiving stores of messages older than
 * persistDuration days, then sleeps retryInterval minutes before the next pass. Both values come
 * from the MSH persistent configuration when positive, and otherwise stay at 30 days and 1440
 * minutes. The loop ends only on a TRPException from either store or on an interrupt, and each is
 * printed to standard error.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.msh.config.PersistentType;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.PropertyUtils;

/**
 * RMControlScheduler
 */
public class RMControlScheduler implements Runnable
{
    private PersistenceManager sendPersistMgr;
    private PersistenceManager recvPersistMgr;
    /**
     * In days; passed to each store's remove(int) as the age cutoff.
     */
    private int persistDuration = 30;
    /**
     * In minutes between purge passes; the default 1440 is one day.
     */
    private int retryInterval = 1440;
    private Logger log = Logger.getTrpLogger (RMControlScheduler.class);

    /**
     * RMControlScheduler Constructor
     * @param sendPersistMgr
     * @param recvPersistMgr
     */
    public RMControlScheduler (PersistenceManager sendPersistMgr, PersistenceManager recvPersistMgr)
    {
        this.sendPersistMgr = sendPersistMgr;
        this.recvPersistMgr = recvPersistMgr;
        // get properties persistDuration, retryInterval
        MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
        PersistentType persistentType = mshConfig.getMshConfig().getPersistent();
            
        // Zero or negative configured values leave the defaults in place.
        if (persistentType.getPersistDuration() > 0)
            this.persistDuration = persistentType.getPersistDuration();
        if (persistentType.getRetryInterval() > 0)
            this.retryInterval = persistentType.getRetryInterval();
        log.info ("trp.ebxml.log.0001", "Scheduler persistDuration : " + this.persistDuration + " day cycle");
        log.info ("trp.ebxml.log.0001", "Scheduler retryInterval : " + this.retryInterval + " minute cycle");
    }

    public void run()
    {
        try
        {
            while (true)
            {
                // The send store is purged first; if it throws, the receive store is skipped and
                // the loop ends.
                this.sendPersistMgr.remove (this.persistDuration);
                this.recvPersistMgr.remove (this.persistDuration);
                System.gc();
                // Minutes become milliseconds with long arithmetic: 1440 * 60 * 1000L = 86,400,000
                // ms.
                Thread.sleep (this.retryInterval * 60 * 1000L);
            }
        }
        catch (TRPException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
