/*
 * Session bean whose run takes the next Thread from ThreadQueue and executes it inside the bean
 * call. It logs a warning when the queue is empty. Its lifecycle callbacks are empty, so it keeps
 * no state between calls.
 */
package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ServerThreadBean implements SessionBean
{

	private static Logger _log = Logger.getTrpLogger(ServerThreadBean.class);

	public void setSessionContext(SessionContext sc) throws EJBException
	{
	}

	public void ejbCreate() throws EJBException, CreateException
	{
	}

	public void ejbActivate() throws EJBException
	{
	}

	public void ejbPassivate() throws EJBException
	{
	}

	public void ejbRemove() throws EJBException
	{
	}

	public void run() throws EJBException
	{
		Thread tt;

		
		tt = ThreadQueue.dequeue();
		if(tt != null)
		{
			if(_log.isTrace()) _log.trace("trp.ebxml.log.0001", "Run: Calling the thread object's run method via ServerThreadBean.");
			// run is called directly rather than start, so the queued work completes on the
			// container's thread before this method returns.
			tt.run();
		}
		else
		{
   		_log.warn("trp.ebxml.log.0001", "Run method failed to find a Thread in the ThreadQueue.");
		}
	}
}
