/*
 * Opens and holds one JDBC connection, either from a DataSource looked up through JNDI or directly
 * through DriverManager, with settings read from PropertyManager. connect() picks the route from
 * the db.getConnection.type property, while connect(String) always uses the named DataSource, and
 * both first close any connection already held. commit and rollback act on the held connection and
 * do nothing when none is held. The static getConnection hands out a separate connection that the
 * caller owns and must close, as Oracle8iResourceManagerImpl.put does.
 */
package com.renmeno.ebxml.trp.rm.dbms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBConnection {
    
    /**
     * The one connection this instance owns; it is null until a connect succeeds and again after
     * close.
     */
    protected Connection conn;

    public DBConnection() {}
    
    public void connect() throws SQLException {
        if (conn != null)
            close();
        
        PropertyManager pm = PropertyManager.getPropertyInstance();
        String connectType = pm.getProperty("db.getConnection.type");
        // The type is matched without regard to case, so "POOL" also selects the JNDI route; any
        // value other than pool or direct raises SQLException.
        if (connectType.equalsIgnoreCase("pool")) {
            connectPool();
        }
        else if (connectType.equalsIgnoreCase("direct")) {
            connectDirect();
        }
        else {
            throw new SQLException("Property Name(db.getConnection.type) is not Found");
        }
    }
    
    public void connect(String dbDataSourceName) throws SQLException {
        if (conn != null)
            close();
        
        connectPool(dbDataSourceName);
    }
    
    public void close() throws SQLException {
        // Both branches end with conn set to null, so a later commit or rollback becomes a no-op
        // and the next connect starts fresh.
        if (conn == null || conn.isClosed()) {
            // Discard the connection
        } else {
            conn.close();
            conn = null;
        }
        conn = null;
    }
    
    public Connection getConnection() {
        return conn;
    }
    
    public void commit() throws SQLException {
        // Calls made before connect, or after close, are ignored rather than failing.
        if (conn == null) {
            return;
        }
        
        conn.commit();
    }
    
    public void rollback() throws SQLException {
        if (conn == null) {
            return;
        }
        
        conn.rollback();
    }
    
    private void connectPool() throws SQLException {

    	PropertyManager pm = PropertyManager.getPropertyInstance();
        String dataSourceName = pm.getProperty("db.dataSource.name");

        try {
	        
			Hashtable ht = new Hashtable();
			String contextFactory = "jeus.jndi.JEUSContextFactory";
			ht.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
			
			// The context is built with a fixed initial context factory class, so the lookup
			// depends on that class being available at run time.
			Context context = new InitialContext(ht);

			DataSource ds;
			try {
				ds = (DataSource) context.lookup(dataSourceName);
			} finally {
				// Closing the context in finally releases it even when the lookup fails; the
				// DataSource already obtained stays usable.
				context.close();
			}

			conn = ds.getConnection();

        } catch (NamingException ne) {
        	throw new SQLException(ne.toString());
        }
    }

	private void connectPool(String dbDataSourceName) throws SQLException {

		try {

			Hashtable ht = new Hashtable();
			String contextFactory = "jeus.jndi.JEUSContextFactory";
			ht.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);

			Context context = new InitialContext(ht);

			DataSource ds = (DataSource) context.lookup(dbDataSourceName);

			conn = ds.getConnection();

		} catch (NamingException ne) {
			throw new SQLException(ne.toString());
		}
	}


	/**
	 * Unlike connect(String), this touches no instance state: each call returns a new connection
	 * from the named DataSource.
	 */
	public static Connection getConnection(String dbDataSourceName) throws SQLException {

		Connection con = null;


		try {

			Hashtable ht = new Hashtable();
			String contextFactory = "jeus.jndi.JEUSContextFactory";
			ht.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);

			Context context = new InitialContext(ht);

			DataSource ds = (DataSource) context.lookup(dbDataSourceName);

			con = ds.getConnection();

			return con;

		} 
		catch (NamingException ne) {
			throw new SQLException(ne.toString());
		}
	}
        
    private void connectDirect() throws SQLException {
        PropertyManager pm = PropertyManager.getPropertyInstance();
        
        String driver = pm.getProperty("db.directConn.driver");
        String url = pm.getProperty("db.directConn.url");
        String user = pm.getProperty("db.directConn.user");
        String passwd = pm.getProperty("db.directConn.passwd");
        
        // All four direct settings must be non-empty, otherwise no driver load is attempted.
        if (driver.equals("") || url.equals("") || user.equals("") || passwd.equals("")) {
            throw new SQLException("directConn.* Information is Not Found");
        }
        
        try {
            // Loading the driver class by name lets it register itself with DriverManager before
            // getConnection is called.
            Class.forName(driver);
            conn = DriverManager.getConnection(url, user, passwd);
        } catch (ClassNotFoundException cne) {
            throw new SQLException(cne.getMessage());
        }
    }
}
