/*
 * Writes stress-test status rows into AL_STRESS_TAB through a fixed named data source. One put
 * overload stores an id and state; the other stores a message id, conversation id and state. Each
 * opens its own connection, passes it to the matching insertRM and closes it afterwards. Every
 * SQLException is rethrown as a TRPException with an empty message and the SQL error as cause.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.rm.dbms.DBConnection;
import com.renmeno.ebxml.trp.utils.TRPException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StressTestDBInput{

	/**
	 * Shared by all inserts; SimpleDateFormat is not thread-safe, so every use is wrapped in a
	 * synchronized block. The pattern gives date, underscore, then time with milliseconds after a
	 * colon.
	 */
	protected static SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS");
    
	/* Conversation Id & Message Status Code */
    public static void put(String conversation_id, String state) throws TRPException {

        String logMsg = "msg_id=" + conversation_id + " state=" + state;

        Connection con = null;
        String dataSource = "anylink";
        String table = "AL_STRESS_TAB";
        
        try {
            // A new connection per call; nothing is pooled or kept by this class.
            con = DBConnection.getConnection(dataSource);
            insertRM(table, conversation_id, state, con);
            
        } catch (SQLException e) {
        	throw new TRPException("", e);
        } finally { 
            // If close fails, the TRPException thrown from finally replaces any exception already
            // leaving the try block.
            if (null != con) {
                try {
                    con.close();
                } catch (SQLException e) {
                	throw new TRPException("", e);
                }
            }
        }
    }

    /**
     * The conversation id passed to put lands in the msg_id column. The timestamp is stored as
     * formatted text, not as a database date type.
     */
    private static void insertRM(String table, String msg_id, String state, Connection con) throws TRPException {
        PreparedStatement pstmt = null;
        
        String saved_date;
        synchronized (_sdf) {
            saved_date = _sdf.format(new Date());
        }

        // The table name is concatenated into the SQL text, while all values are bound as
        // parameters.
        String query = 
        	"INSERT INTO " +
        	table +
        	" (msg_id, state, created_time)" +
        	" VALUES (?, ?, ?) ";
		
        try {
            pstmt = con.prepareStatement(query);

            pstmt.setString(1, msg_id);
            pstmt.setString(2, state);
            pstmt.setString(3, saved_date);

            pstmt.execute();

        } catch (SQLException e) {
        	throw new TRPException("", e);
        } finally {
            if (null != pstmt) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                	throw new TRPException("", e);
                }
            }
        }
    }
    
    
    /* Message Id, Conversation Id & Message Status Code */
    public static void put(String msg_id, String con_id, String state) throws TRPException {

        String logMsg = "msg_id=" + msg_id + " state=" + state;

        Connection con = null;
        String dataSource = "anylink";
        String table = "AL_STRESS_TAB";
        
        try {
            con = DBConnection.getConnection(dataSource);
            // Calls the five-argument overload, which also fills the con_id column.
            insertRM(table, msg_id, con_id, state, con);
            
        } catch (SQLException e) {
        	throw new TRPException("", e);
        } finally { 
            if (null != con) {
                try {
                    con.close();
                } catch (SQLException e) {
                	throw new TRPException("", e);
                }
            }
        }
    }

    /**
     * Same steps as the three-value insert, plus the conversation id in con_id; parameters are
     * bound in column order.
     */
    private static void insertRM(String table, String msg_id, String con_id, String state, Connection con) throws TRPException {
        PreparedStatement pstmt = null;
        
        String saved_date;
        synchronized (_sdf) {
            saved_date = _sdf.format(new Date());
        }

        String query = 
        	"INSERT INTO " +
        	table +
        	" (msg_id, con_id, state, created_time)" +
        	" VALUES (?, ?, ?, ?) ";
		
        try {
            pstmt = con.prepareStatement(query);

            pstmt.setString(1, msg_id);
            pstmt.setString(2, con_id);
            pstmt.setString(3, state);
            pstmt.setString(4, saved_date);

            pstmt.execute();

        } catch (SQLException e) {
        	throw new TRPException("", e);
        } finally {
            // As in put, a close failure here replaces any exception thrown by execute.
            if (null != pstmt) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                	throw new TRPException("", e);
                }
            }
        }
    }
    
}
