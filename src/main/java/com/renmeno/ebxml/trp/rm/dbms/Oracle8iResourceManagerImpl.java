/*
 * Stores ReliableMessage records in a caller-named table, one row per message id. put opens a
 * connection from the configured DataSource, counts rows with that id and either updates the retry
 * and status columns of the existing row or inserts a new one. An insert runs as one transaction:
 * the row is written with an empty BLOB, that BLOB is then reopened under a row lock and filled
 * with the serialized message, and only then is the work committed. The serialized message is
 * written only on insert; later puts change just the tracking columns.
 */
package com.renmeno.ebxml.trp.rm.dbms;

import com.renmeno.ebxml.trp.rm.ReliableMessage;
import com.renmeno.ebxml.trp.utils.TRPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

public class Oracle8iResourceManagerImpl extends SQLManagerImpl {
    
    public Oracle8iResourceManagerImpl(String dataSource) {
        this.dataSource = dataSource;
    }
    
    /** save rm to table: update if already stored, insert otherwise */
    public void put(ReliableMessage rm, String table) throws TRPException {

        Connection con = null;

	    try {
	        // Each put gets its own connection from the DataSource, so nothing is shared between
	        // calls, and the finally block below returns it.
	        con= DBConnection.getConnection(dataSource);

            // The table name is spliced into the SQL text of every helper, while the message id is
            // always bound as a parameter.
            if (isResereved(rm.getMessageId(), table, con))
                updateRM(rm, table, con);
            else
                insertRM(rm, table, con);
        } catch (SQLException e) {
            throw new TRPException("", e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    throw new TRPException("", e);
                }
            }
        }
    }

    private boolean isResereved(String messageid, String table, 
                                        Connection con) throws TRPException {
        boolean flag = false;
        PreparedStatement pstmt = null;     
        ReliableMessage rm = null;   
        ResultSet rs = null;
        
        String query = "SELECT COUNT(*) FROM " + table + " " +
                       "WHERE msg_id  = ? ";

        try {
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, messageid);
            
            rs = pstmt.executeQuery();

            // COUNT(*) yields one row, so the check reduces to whether the count is above zero; a
            // count of 1 gives true and a count of 0 gives false.
            if (rs.next() && rs.getInt(1) > 0) {
                flag = true;
            }
    
        } catch (SQLException e) {
            throw new TRPException("[ERROR]", e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new TRPException("[ERROR]", e);
                }
            }
        }
        
        return flag; 
    }

    private void updateRM(ReliableMessage rm, String table, 
                          Connection con) throws TRPException {
        PreparedStatement pstmt = null;        
        // save_date is stamped with the current time in the format of _sdf, recording when the row
        // was last persisted.
        String saved_date = _sdf.format(new Date());
        
        // Only the retry counters, flags and save date change; msg_id, created_time, the interval
        // settings and the stored BLOB keep their inserted values.
        String query = "UPDATE " + table + " SET " +
                       "current_retries=?, next_retry=?, discarded=?, acked=?, " +
                       "save_date=? " +
                       "WHERE msg_id = ? ";

        try {        
            pstmt = con.prepareStatement(query);
            pstmt.setInt(1, rm.getCurrentRetries());
            pstmt.setLong(2, rm.getNextRetry());
            // Booleans are stored as the strings "true" and "false", matching what the insert
            // writes.
            pstmt.setString(3, (rm.isDiscarded() ? "true" : "false"));
            pstmt.setString(4, (rm.isAcked() ? "true" : "false"));
            pstmt.setString(5, saved_date);            
            pstmt.setString(6, rm.getMessageId());
            
            pstmt.execute();
        } catch (SQLException e) {
            throw new TRPException("", e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new TRPException("[ERROR]", e);
                }
            }
        }
    }

    private void insertRM(ReliableMessage rm, String table, 
                          Connection con) throws TRPException {
        try {
            // Turning off auto-commit keeps the row insert and the BLOB fill in one transaction,
            // so no other session sees a row whose rm column is still empty.
            con.setAutoCommit(false);
            insertRMR(rm, table, con);
            saveBLOB(rm, table, con);
            con.commit();
            
        } catch (SQLException e) {
            throw new TRPException("[ERROR]", e);
        } catch (TRPException e) {
            // Undo the inserted row so closing the connection does not commit it with an empty BLOB.
            try {
                con.rollback();
            } catch (SQLException se) {
                // The original failure is reported below.
            }
            // Rethrown unchanged so the caller sees the original failure from insertRMR or
            // saveBLOB.
            throw e;
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    throw new TRPException("[ERROR]", e);
                }
            }
        }
    }

    private void insertRMR(ReliableMessage rm, String table, 
                           Connection con) throws TRPException {
        
        PreparedStatement pstmt = null;
        String saved_date = _sdf.format(new Date());
        
        // The rm column starts as empty_blob() because an Oracle BLOB must exist as a locator
        // before content can be streamed into it; saveBLOB fills it next.
        String query =  "INSERT INTO " + table + " (" + 
	                    "msg_id, created_time, current_retries, retries, " +
	                    "next_retry, retry_interval, persist_duration, discarded, acked, save_date, " +
	                    "rm) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, empty_blob()) ";

        try {
            
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, rm.getMessageId());
            pstmt.setString(2, rm.getCreatedTimeInstant());
            pstmt.setInt(3, rm.getCurrentRetries());
            pstmt.setInt(4, rm.getRetries());
            // next_retry, retry_interval and persist_duration are long values bound as their
            // decimal strings, so 30000 is sent as "30000".
            pstmt.setString(5, new Long(rm.getNextRetry()).toString());
            pstmt.setString(6, new Long(rm.getRetryInterval()).toString());
            pstmt.setString(7, new Long(rm.getPersistDuration()).toString());            
            pstmt.setString(8, (rm.isDiscarded() ? "true" : "false"));
            pstmt.setString(9, (rm.isAcked() ? "true" : "false"));                        
            pstmt.setString(10, saved_date);
            
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new TRPException("[ERROR]", e);
        } finally {
            if (pstmt != null) {
                try {
                	System.out.println(">> DBMSResourceManagerImpl.insertRM_ pstmt close start Connection : ");
                    pstmt.close();
                    System.out.println(">> DBMSResourceManagerImpl.insertRM_ pstmt close end");
                } catch (SQLException e) {
                    throw new TRPException("[ERROR]", e);
                }
            }
        }
    }
    
    private void saveBLOB(ReliableMessage rm, String table, Connection con) throws TRPException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        BLOB rmBlob = null;
        OutputStream outstrm = null;
        
        // FOR UPDATE locks the new row and returns a writable BLOB locator, which is why this must
        // run in the same transaction as the insert.
        String query =      "SELECT rm FROM " + table +
                            " WHERE msg_id = ? for update";
        try {
	    	pstmt = con.prepareStatement(query);
	    	pstmt.setString(1, rm.getMessageId());
	    	
	    	rs = pstmt.executeQuery();
	    	
	    	int bufsize = 0;
	    	int len = 0;
	    	
	    	// The whole message is serialized into memory first and then copied into the BLOB.
	    	ByteArrayInputStream bais = new ByteArrayInputStream(serializeObject(rm));
	    	
	    	// The copy runs only when a row with this id is found.
	    	if (rs.next()) {
	    		// The cast needs the Oracle driver's result set; getBLOB returns the locator of
	    		// the row just inserted.
	    		rmBlob = ((OracleResultSet)rs).getBLOB(1);
	    			    	 		
	    		// Writes go in pieces of the BLOB's chunk size: a chunk size of 8132 and 20000
	    		// serialized bytes give writes of 8132, 8132 and 3736 bytes.
	    		bufsize = rmBlob.getChunkSize();
	    		byte[] buffer = new byte[bufsize];
	    		
	    		outstrm = rmBlob.getBinaryOutputStream();
	    		
	    		System.currentTimeMillis();
	    		// read returns -1 once every serialized byte has been consumed, which ends the
	    		// copy.
	    		while ((len = bais.read(buffer)) != -1) {
	    			outstrm.write(buffer, 0, len);
	    		}
	    	}
	    	
	    	bais.close();
	    	// Closing the BLOB output stream pushes the last bytes to the locator before insertRM
	    	// commits.
	    	outstrm.close();
        } catch (SQLException e) {
            throw new TRPException("[ERROR]", e);
        } catch (IOException e) {
            throw new TRPException("[ERROR]", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    throw new TRPException("", e);
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new TRPException("[ERROR]", e);
                }
            }  
        } 
    }
}
