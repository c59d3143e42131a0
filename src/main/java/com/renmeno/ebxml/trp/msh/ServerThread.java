/*
 * Remote EJB view whose run executes one queued thread.
 */
package com.renmeno.ebxml.trp.msh;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ServerThread extends EJBObject
{
	public void run() throws RemoteException;
}
