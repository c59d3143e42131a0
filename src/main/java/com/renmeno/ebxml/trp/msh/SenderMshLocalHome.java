package com.renmeno.ebxml.trp.msh;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * The Local home inteface of the MSH EJB.
 *
 *
 */

public interface SenderMshLocalHome extends EJBLocalHome {

    /**
     * Create a local stateless session bean.
     *
     * @return the local interface.
     *
     * @exception CreateException if a create failure occurs.
     */
    public SenderMshLocal create() throws CreateException;

}
