/*
 * Stores ReliableMessage objects in a database table keyed by msg_id, keeping retry state in
 * separate columns and the whole message Java-serialized in the rm column. Each public method gets
 * its own connection from DBConnection using dataSource and closes it in a finally block; the
 * private helpers work on that open connection and close only their own statements. put checks
 * whether the id exists and then either inserts or updates, the get overloads deserialize the rm
 * column for one, all or retry-due rows, and the remove overloads delete one message or every
 * message saved before a cutoff. Callers pass the table name, which is placed into the SQL text
 * either through the @T@ marker in the template fields or by direct concatenation. save_date is
 * written as text in the _sdf pattern, and the age cutoff in getDiscardMSGs compares against text
 * in that same pattern.
 */
package com.renmeno.ebxml.trp.rm.dbms;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.rm.ReliableMessage;
import com.renmeno.ebxml.trp.utils.TRPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class SQLManagerImpl {

	/**
	 * Name handed to DBConnection.getConnection by every public method; this class only
	 * initializes it to null, so any other value has to be assigned from outside the class.
	 */
	protected String dataSource = null;
	/**
	 * Formats save_date values and the purge cutoff. Every field is zero-padded and runs from year
	 * down to millisecond, so when compared as text these strings sort in time order.
	 */
	protected SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS");

	protected String query_C = "INSERT INTO @T@ (msg_id, rm) VALUES (?, ?) ";
	protected String query_R = "SELECT msg_id, rm FROM @T@ WHERE msg_id = ? ";
	protected String query_R_A = "SELECT msg_id, rm FROM @T@ ";
	protected String query_R_AC = "SELECT COUNT(*) FROM @T@ ";
	protected String query_U = "UPDATE @T@ SET rm = ? WHERE msg_id = ? ";
	protected String query_D = "DELETE FROM @T@ WHERE msg_id = ? ";

	/**
	 * Used by both remove methods to log each deleted id under the key utils.log.0001.
	 */
	protected Logger log = Logger.getBisUtilsLogger(SQLManagerImpl.class);

	/**
	 * @param table
	 */
	public void init(String table) throws TRPException {

	}

	/**
	 * If a message with the same id is already stored, its retry state is updated.
	 * Otherwise the message is inserted.
	 * @param rm
	 * @param table
	 */
	public void put(ReliableMessage rm, String table) throws TRPException {
		Connection con = null;

		try {
			// The existence check and the write that follows share this one connection, which is
			// closed in the finally block.
			con = DBConnection.getConnection(dataSource);

			// Picks update when at least one row has the id, otherwise insert. Example: the first
			// put for an id inserts the retry columns and the serialized blob, and a later put
			// with the same id changes only the retry columns, so get still returns the object as
			// serialized by the first put.
			if(isResereved(rm.getMessageId(), table, con)) {
				updateRM(rm, table, con);
			} else {
				insertRM(rm, table, con);
			}
		} catch(SQLException e) {
			// TRPExceptions raised by the helpers are not SQLExceptions and pass through
			// unchanged; only failures from getConnection itself are wrapped here.
			throw new TRPException("", e);
		} finally {
			// A failure while closing is also rethrown as a TRPException.
			if(con != null) {
				try {
					con.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}
	}

	/**
	 * Checks whether a row with the given message id exists.
	 * @param messageid
	 * @param table
	 * @param con
	 * @return true if the message id is already stored
	 * @throws TRPException
	 */
	private boolean isResereved(String messageid, String table, Connection con) throws TRPException {
		boolean flag = false;
		PreparedStatement pstmt = null;
		ReliableMessage rm = null;
		ResultSet rs = null;

		// The table name is concatenated into the SQL, while the message id is bound as a
		// parameter.
		String query = new StringBuffer()
							.append("SELECT COUNT(*) FROM ")
							.append(table)
							.append(" WHERE msg_id  = ? ").toString();
		try {
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, messageid);

			rs = pstmt.executeQuery();
			// COUNT(*) yields a single row, and any count above zero, including duplicates, counts
			// as already stored.
			if(rs.next()) {
				if(rs.getInt(1) > 0) {
					flag = true;
				}
			}
		} catch(SQLException e) {
			throw new TRPException("[ERROR]", e);
		} finally {
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {
					throw new TRPException("[ERROR]", e);
				}
			}
		}

		return flag;
	}

	/**
	 * Updates the retry state of a stored message; the serialized message itself is left unchanged.
	 * @param rm
	 * @param table
	 * @param con
	 * @throws TRPException
	 */
	private void updateRM(ReliableMessage rm, String table, Connection con) throws TRPException {
		PreparedStatement pstmt = null;
		// The current time becomes save_date, so each update restarts the age that remove(int,
		// String) measures.
		String saved_date = this._sdf.format(new Date());

		String query = new StringBuffer()
							.append("UPDATE ")
							.append(table)
							.append(" SET current_retries=?, ")
							.append("next_retry=?, discarded=?, acked=?, save_date=? ")
							.append("WHERE msg_id = ? ").toString();
		try {
			pstmt = con.prepareStatement(query);
			pstmt.setInt(1, rm.getCurrentRetries());
			pstmt.setLong(2, rm.getNextRetry());
			// Booleans are stored as the text "true" or "false", which is the form getCount and
			// getRM compare against with 'false'.
			pstmt.setString(3, rm.isDiscarded() ? "true" : "false");
			pstmt.setString(4, rm.isAcked() ? "true" : "false");
			pstmt.setString(5, saved_date);
			pstmt.setString(6, rm.getMessageId());
			pstmt.execute();
		} catch(SQLException e) {
			throw new TRPException("", e);
		} finally {
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}
	}

	/**
	 * Inserts a new row with the message state and the serialized message.
	 * @param rm
	 * @param table
	 * @param con
	 * @throws TRPException
	 */
	private void insertRM(ReliableMessage rm, String table, Connection con) throws TRPException {
		PreparedStatement pstmt = null;
		String saved_date = this._sdf.format(new Date());

		String query = new StringBuffer()
							.append("INSERT INTO ")
							.append(table)
							.append(" (msg_id, created_time, current_retries, retries, ")
							.append("next_retry, retry_interval, persist_duration, discarded, acked, save_date, ")
							.append("rm) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString();

		try {
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, rm.getMessageId());
			// All eleven placeholders are bound in column order, with the serialized message last.
			pstmt.setString(2, rm.getCreatedTimeInstant());
			pstmt.setInt(3, rm.getCurrentRetries());
			pstmt.setInt(4, rm.getRetries());
			// next_retry, retry_interval and persist_duration are bound as decimal strings here.
			// For example, 30000 becomes "30000", whereas updateRM binds next_retry with setLong.
			pstmt.setString(5, new Long(rm.getNextRetry()).toString());
			pstmt.setString(6, new Long(rm.getRetryInterval()).toString());
			pstmt.setString(7, new Long(rm.getPersistDuration()).toString());
			pstmt.setString(8, rm.isDiscarded() ? "true" : "false");
			pstmt.setString(9, rm.isAcked() ? "true" : "false");
			pstmt.setString(10, saved_date);
			// Writes the whole message into rm; a message that cannot be serialized raises an
			// IOException, which is wrapped below.
			pstmt.setBytes(11, serializeObject(rm));
			pstmt.execute();
		} catch(SQLException e) {
			throw new TRPException("", e);
		} catch(IOException e) {
			throw new TRPException("", e);
		} finally {
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}
	}

	/**
	 * get RM
	 * @param msg_id
	 * @param table
	 * @return rm
	 */
	public ReliableMessage get(String msg_id, String table) throws TRPException {
		PreparedStatement pstmt = null;
		ReliableMessage rm = null;
		ResultSet rs = null;
		String query = null;

		Connection con = null;

		try {
			con = DBConnection.getConnection(dataSource);

			query = StringUtils.replace(query_R, "@T@", table);

			// Every lookup prints its query to standard output.
			System.out.println("DB-query_R :" + query);

			pstmt = con.prepareStatement(query);
			pstmt.setString(1, msg_id);
			rs = pstmt.executeQuery();
			// Only the first matching row is read; when no row matches, the method returns null.
			if(rs.next()) {
				java.sql.Blob blob = rs.getBlob("rm");

				// Reading the blob can fail with IOException or ClassNotFoundException, both
				// wrapped below. A stored object that is not a ReliableMessage fails the cast with
				// a ClassCastException, which is not caught here.
				ObjectInputStream in = new ObjectInputStream(blob.getBinaryStream());
				Object obj = in.readObject();
				rm = (ReliableMessage)obj;
			}
		} catch(SQLException e) {
			throw new TRPException("", e);
		} catch(IOException e) {
			throw new TRPException("", e);
		} catch(ClassNotFoundException e) {
			throw new TRPException("", e);
		} finally {
			// The statement is closed before the connection.
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}

			if(con != null) {
				try {
					con.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}
		return rm;
	}

	/**
	 * Returns the messages that are neither acked nor discarded and still due for a retry.
	 * @param props
	 * @return ReliableMessage
	 * @throws TRPException
	 */
	public ReliableMessage[] get(Properties props) throws TRPException {
		PreparedStatement pstmt = null;
		ReliableMessage[] rm = null;
		ResultSet rs = null;
		Connection con = null;

		String table = props.getProperty("msg.table");
		String time = props.getProperty("msg.current.time");

		try {
			con = DBConnection.getConnection(dataSource);

			// The count runs first, and the select runs only when the count is positive; a count
			// of zero returns an empty array, never null.
			int count = getCount(props, con);
			if(count > 0) {
				rm = getRM(props, count, con);
			} else {
				rm = new ReliableMessage[0];
			}
		} catch(SQLException e) {
			// The helpers throw TRPException, so this catch only wraps failures from
			// getConnection.
			throw new TRPException("", e);
		} finally {
			if(con != null) {
				try {
					con.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}

		return rm;
	}

	private int getCount(Properties props, Connection con) throws TRPException {
		PreparedStatement pstmt = null;
		ReliableMessage rm = null;
		ResultSet rs = null;

		String table = props.getProperty("msg.table");
		String time = props.getProperty("msg.current.time");

		// msg.current.time is placed into the SQL as literal text, so it must be a value the
		// database can compare with persist_duration and next_retry. Example: with time 1000, only
		// rows whose acked and discarded are 'false', whose current_retries is above 0 and whose
		// next_retry and persist_duration are both above 1000 are counted.
		String query = new StringBuffer()
							.append("SELECT count(*) FROM ")
							.append(table)
							.append(" WHERE acked = 'false' ")
							.append("and discarded='false' and current_retries > 0 ")
							.append("and persist_duration > ")
							.append(time)
							.append(" and next_retry > ")
							.append(time).toString();

		int count = 0;

		try {
			pstmt = con.prepareStatement(query);
			rs = pstmt.executeQuery();

			// A COUNT query returns one row, so at most one value is read.
			if(rs.next()) {
				count = rs.getInt(1);
			}
		} catch(SQLException e) {
			throw new TRPException("", e);
		} finally {
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}
		return count;
	}

	/**
	 * Deserializes the rm column of each qualifying row into an array of the rows read.
	 */
	private ReliableMessage[] getRM(Properties props, int count, Connection con) throws TRPException {
		PreparedStatement pstmt = null;
		ReliableMessage[] rm = null;
		ResultSet rs = null;

		String table = props.getProperty("msg.table");
		String time = props.getProperty("msg.current.time");

		// This WHERE clause must match the one in getCount, because that count sets the initial
		// capacity of the list filled here.
		String query = new StringBuffer()
							.append("SELECT rm FROM ")
							.append(table)
							.append(" WHERE acked = 'false' ")
							.append("and discarded='false' and current_retries > 0 ")
							.append("and persist_duration > ")
							.append(time)
							.append(" and next_retry > ")
							.append(time).toString();

		try {
			pstmt = con.prepareStatement(query);
			rs = pstmt.executeQuery();
			// The list starts with room for count, the number returned by getCount on the same connection.
			ArrayList list = new ArrayList(count);

			// Every matching row is deserialized; a rm value that is not a ReliableMessage makes
			// the typed toArray below fail with an ArrayStoreException.
			while(rs.next()) {
				java.sql.Blob blob = rs.getBlob("rm");
				ObjectInputStream in = new ObjectInputStream(blob.getBinaryStream());
				Object obj = in.readObject();
				list.add(obj);
			}
			rm = (ReliableMessage[])list.toArray(new ReliableMessage[list.size()]);
		} catch(SQLException e) {
			throw new TRPException("", e);
		} catch(IOException e) {
			throw new TRPException("", e);
		} catch(ClassNotFoundException e) {
			throw new TRPException("", e);
		} finally {
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}

		return rm;
	}

	/**
	 * get all RM
	 * @param table
	 * @return rm
	 */
	public ReliableMessage[] get(String table) throws TRPException {
		PreparedStatement pstmt = null;
		ReliableMessage[] rm = null;
		ResultSet rs = null;
		ResultSet rs_c = null;
		String query = null;
		int total_count = 0;

		Connection con = null;

		try {
			con = DBConnection.getConnection(dataSource);

			// Counts the rows first, only to size the list before the full select.
			query = StringUtils.replace(query_R_AC, "@T@", table);
			pstmt = con.prepareStatement(query);
			rs_c = pstmt.executeQuery();
			if(rs_c.next()) {
				total_count = rs_c.getInt(1);
			}
			// Both queries and the row count are printed to standard output.
			System.out.println("DB-query_R_AC :"+query+" = "+total_count);
			
			// The list starts with room for the row count taken just before the full select on the
			// same connection.
			ArrayList list = new ArrayList(total_count);
			query = StringUtils.replace(query_R_A, "@T@", table);
			System.out.println("DB-query_R_A :"+query);
			
			// The count statement is closed before the variable is reused, so the finally block
			// only has to close the second statement.
			pstmt.close();
			pstmt = con.prepareStatement(query);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				Blob blob = rs.getBlob("rm");

				ObjectInputStream in = new ObjectInputStream(blob.getBinaryStream());
				Object obj = in.readObject();
				// Casting here to print each id makes a row that is not a ReliableMessage fail at
				// this point, and the catch below wraps that error.
				System.out.println("(ReliableMessage)obj : ["+((ReliableMessage)obj).getMessageId()+"]");
				list.add(obj);
			}
			rm = (ReliableMessage[])list.toArray(new ReliableMessage[list.size()]);
		} catch(SQLException e) {
			throw new TRPException("", e);
		} catch(Exception e) {
			throw new TRPException("", e);
		} finally {
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}

			if(con != null) {
				try {
					con.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}

		return rm;
	}

	/**
	 * remove RM
	 * @param msg_id
	 * @param table
	 * @return the removed message, or null if none was stored
	 */
	public ReliableMessage remove(String msg_id, String table) throws TRPException {
		PreparedStatement pstmt = null;
		ReliableMessage rm = null;
		ResultSet rs = null;
		String query = null;
		boolean sucess = false;
		Connection con = null;
		try {
			con = DBConnection.getConnection(dataSource);

			// Reads the stored message before deleting it, so the caller gets back the object as
			// it was stored.
			query = StringUtils.replace(query_R, "@T@", table);

			pstmt = con.prepareStatement(query);
			pstmt.setString(1, msg_id);
			rs = pstmt.executeQuery();

			// If no row matches, rm stays null, but the delete still runs and removes nothing.
			if(rs.next()) {
				java.sql.Blob blob = rs.getBlob("rm");

				ObjectInputStream in = new ObjectInputStream(blob.getBinaryStream());
				Object obj = in.readObject();
				rm = (ReliableMessage)obj;
			}

			query = StringUtils.replace(query_D, "@T@", table);
			pstmt.close();
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, msg_id);
			sucess = pstmt.execute();
			// The removal is logged whether or not a row existed.
			log.info("utils.log.0001",
					new StringBuffer()
						.append("remove RM storageName=")
						.append(table)
						.append(", Message id = ")
						.append(msg_id).toString());

		} catch(SQLException e) {
			throw new TRPException("", e);
		} catch(Exception e) {
			throw new TRPException("", e);
		} finally {
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}

			if(con != null) {
				try {
					con.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}
		return rm;
	}

	/**
	 * Remove RM only these of received date are older than persistDuration in DB.
	 * @param persistDuration
	 * @param table
	 */
	public void remove(int persistDuration, String table) throws TRPException {
		Connection con = null;
		try {
			con = DBConnection.getConnection(dataSource);
			// With auto-commit off, the select and all the deletes become visible together at the
			// commit below.
			con.setAutoCommit(false);

			// Ids are collected before any delete runs, so the deletes work from a fixed list
			// rather than a live result set.
			Object[] msgs = getDiscardMSGs(persistDuration, table, con);
			discardMSGs(msgs, table, con);

			con.commit();
		} catch(SQLException e) {
			throw new TRPException("", e);
		} finally {
			if(con != null) {
				try {
					con.close();
				} catch(SQLException e) {
					throw new TRPException("", e);
				}
			}
		}
	}

	/**
	 * Collects the ids of messages saved more than persistDuration days ago.
	 * @param persistDuration
	 * @param table
	 * @param con
	 * @return message ids
	 * @throws SQLException
	 */
	private Object[] getDiscardMSGs(int persistDuration, String table, Connection con) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList aList = new ArrayList();

		// The cutoff is now minus persistDuration days. Example: with 7, rows whose save_date text
		// sorts before the timestamp from seven days ago are selected. With 0, the cutoff is the
		// present moment.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -persistDuration);
		String saved_date = this._sdf.format(cal.getTime());

		String query = new StringBuffer()
							.append("SELECT msg_id FROM ")
							.append(table)
							.append(" WHERE save_date  < ? ").toString();
		// SQLExceptions are not caught here; they propagate to remove(int, String), which wraps
		// them.
		try {
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, saved_date);
			rs = pstmt.executeQuery();

			while(rs.next()) {
				aList.add(rs.getString(1));
			}
		} finally {
			if(pstmt != null) {
				pstmt.close();
			}
		}

		// Returns the ids as an Object array of strings, which discardMSGs turns back into text
		// with toString.
		return aList.toArray();
	}

	/**
	 * Deletes the rows of the given message ids.
	 * @param msgs
	 * @param table
	 * @param con
	 * @throws SQLException
	 */
	private void discardMSGs(Object[] msgs, String table, Connection con) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList aList = new ArrayList();

		String query = new StringBuffer()
							.append("DELETE FROM ")
							.append(table)
							.append(" WHERE msg_id = ? ").toString();
		try {
			// One prepared statement is reused for every id. An empty array still prepares and
			// closes it, but deletes nothing.
			pstmt = con.prepareStatement(query);

			for(int i = 0; i < msgs.length; i++) {
				pstmt.setString(1, msgs[i].toString());
				// Each delete runs within the caller's transaction and takes effect only when
				// remove commits.
				pstmt.executeUpdate();
				log.info("utils.log.0001",
						new StringBuffer()
							.append("remove RM storageName=")
							.append(table)
							.append(", Message id = ")
							.append(msgs[i]).toString());
			}
		} finally {
			if(pstmt != null) {
				pstmt.close();
			}
		}
	}

	// ----------------------------------------------------------------
	// Serialize
	// ----------------------------------------------------------------

	protected byte[] serializeObject(Object obj) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(baos);
		out.writeObject(obj);
		// Closing flushes the object stream, so the buffer holds the complete serialized form
		// before toByteArray copies it.
		out.close();

		return baos.toByteArray();
	}
}
