/*
 * Builds the persistence manager for one data resource from the server's MSH persistence
 * configuration. The constructor picks the configured store (JDBM, then adapter, then DBMS), works
 * out a class name and table name, then loads that class and calls its (PersistThread,
 * RetryThread, String) constructor reflectively; getManager hands out the result.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.msh.config.PersistentType;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.lang.reflect.Constructor;

public class ResourceBranch {    
    
    private Logger log = Logger.getBisUtilsLogger(ResourceBranch.class);
    
	private PersistenceManager manager;   
    
	/**
	 * Values of dataResource that select the send or receive table name for the adapter and DBMS
	 * stores.
	 */
	public static String SEND_TABLE = "sendtab";
    public static String RECV_TABLE = "recvtab";
    
    public ResourceBranch(PersistThread persistThread, RetryThread retryThread,
                          String dataResource) throws TRPException{
                                   
        MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
        PersistentType persistT = mshConfig.getMshConfig().getPersistent();
        String className = null;
        String tableName = null;
        Class cls = null;
        try {

            // If several stores are configured, the first match in this order wins; JDBM takes
            // dataResource itself as the table name.
            if(persistT.getJdbm() != null){
                className = persistT.getJdbm().getPersistentClass();            
                tableName = dataResource;
                log.info("utils.log.0001", "Jdbm " + tableName + " Use");
            }else if(persistT.getAdapter() != null){
                className = persistT.getAdapter().getPersistentClass();
                // A dataResource matching neither constant leaves tableName null, and null is
                // passed to the manager's constructor.
                if(SEND_TABLE.equals(dataResource))
                    tableName = persistT.getAdapter().getSendTable();
                else if(RECV_TABLE.equals(dataResource))
                    tableName = persistT.getAdapter().getRecvTable();                
                 log.info("utils.log.0001", "Adapter " + tableName + " Use"); 
            }else if(persistT.getDbms() != null){
                className = persistT.getDbms().getPersistentClass();
                if(SEND_TABLE.equals(dataResource))
                    tableName = persistT.getDbms().getSendTable();
                else if(RECV_TABLE.equals(dataResource))
                    tableName = persistT.getDbms().getRecvTable();
                log.info("utils.log.0001", "DBMS " + tableName + " Use"); 
            }                        			   
			ClassLoader loader = Thread.currentThread().getContextClassLoader();			
			// With no store configured, className is still null and this throws, which the catch
			// below wraps.
			cls = Class.forName(className,true,loader);																										
			Constructor cstr;
			
			// The loaded class needs a public constructor with exactly these parameter types and
			// must implement PersistenceManager, or the cast fails.
			cstr = cls.getConstructor(new Class[]{PersistThread.class,
                                            RetryThread.class,
                                            String.class});            
			this.manager = (PersistenceManager)cstr.newInstance(new Object[]{persistThread,retryThread,tableName});
																																	
        } catch(Throwable e) {
            // Every failure here, such as a missing class, a missing constructor, a constructor
            // exception or a failed cast, surfaces as this one TRPException.
            throw new TRPException("PersistClass Find Exception",e);
        }
    }

    public PersistenceManager getManager() {
        return manager;
    }

}
