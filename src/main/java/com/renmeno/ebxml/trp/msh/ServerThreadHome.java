/*
 * Home interface the container uses to create ServerThread instances with no arguments.
 */
package com.renmeno.ebxml.trp.msh;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ServerThreadHome extends EJBHome
{
	public ServerThread create() throws RemoteException, CreateException;
}
