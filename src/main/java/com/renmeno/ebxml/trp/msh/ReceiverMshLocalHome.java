package com.renmeno.ebxml.trp.msh;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home interface for Enterprise Bean: ReceiverMshLocal
 */
public interface ReceiverMshLocalHome extends EJBLocalHome {
    /**
     * Creates a default local instance of Session Bean: ReceiverMsh
     */
    public ReceiverMshLocal create() throws CreateException;
}
