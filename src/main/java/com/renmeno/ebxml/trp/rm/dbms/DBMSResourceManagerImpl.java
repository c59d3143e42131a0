/*
 * Binds SQLManagerImpl to the given DataSource name and adds nothing more.
 */
package com.renmeno.ebxml.trp.rm.dbms;

public class DBMSResourceManagerImpl extends SQLManagerImpl {
    
    public DBMSResourceManagerImpl(String dataSource) {
        this.dataSource = dataSource;
    }
    
}
