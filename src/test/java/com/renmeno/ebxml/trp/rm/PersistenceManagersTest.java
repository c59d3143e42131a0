/*
 * Runs the same store, restart and retry check against four persistence managers; the last runs on
 * an in-memory H2 database bound in JNDI with the schema from rm-tables.sql. It also checks that
 * SQLManager's stored-procedure update runs once per parameter row. keepsAndReloads stores a
 * message through one manager, opens a second manager on the same table, and expects the message
 * both in the store and in the retry queue.
 */
package com.renmeno.ebxml.trp.rm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.msh.config.DbmsType;
import com.renmeno.ebxml.msh.config.PersistentType;
import com.renmeno.ebxml.trp.rm.dbms.SQLManager;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each store keeps a sent message across a restart and queues it again for retry, as RmImpl uses it. */
public class PersistenceManagersTest {

	@BeforeClass
	public static void config() throws Exception {
		MshTestServer.config();
	}

	/**
	 * Managers are built reflectively through their (PersistThread, RetryThread, String)
	 * constructor, and init() runs before they are returned.
	 */
	static PersistenceManager open(Class<? extends PersistenceManager> cls, RetryThread retry, String table) throws Exception {
		PersistenceManager pm = cls.getConstructor(PersistThread.class, RetryThread.class, String.class)
			.newInstance(new PersistThread(null), retry, table);
		pm.init();
		return pm;
	}

	static void keepsAndReloads(Class<? extends PersistenceManager> cls, String table) throws Exception {
		Properties props = new Properties();
		props.setProperty("msg.id", cls.getSimpleName() + "-1@test");
		ReliableMessage rm = new ReliableMessage(props, new ByteArrayDataSource("<order/>", "text/xml"),
			ReliableMessage.RM_TYPE, false, 3, 60, "P1D");
		rm.setNextRetry(); // as RetryThread stores it after a send
		PersistenceManager pm = open(cls, new RetryThread(), table);
		pm.put(rm);
		// Committed so that the second manager, opened on the same table, sees the entry.
		pm.commit();

		RetryThread retry = new RetryThread();
		PersistenceManager restarted = open(cls, retry, table);
		assertEquals(3, restarted.get(rm.getMessageId()).getCurrentRetries());
		// The retry thread gets the reopened store before remove; remove then both dequeues the
		// message and deletes it from that store, as the null lookup afterwards shows.
		retry.setPersistMgr(restarted);
		assertTrue(retry.remove(rm)); // it was stored and queued for retry
		assertNull(restarted.get(rm.getMessageId()));
	}

	@Test
	public void jdbm() throws Exception {
		keepsAndReloads(JdbmPersistenceManager.class, "jdbmtab");
	}

	@Test
	public void jdbm10() throws Exception {
		keepsAndReloads(Jdbm10PersistenceManager.class, "jdbm10tab");
	}

	@Test
	public void adapter() throws Exception {
		keepsAndReloads(AdapterPersistenceManager.class, "adaptertab");
	}

	@Test
	public void storedProcedureCallRunsEachParameterRowOnce() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close.
		ds.setURL("jdbc:h2:mem:sqlmanager;DB_CLOSE_DELAY=-1");
		SQLManager sql = new SQLManager();
		sql.setConnection(ds.getConnection());
		sql.getConnection().createStatement().execute("CREATE TABLE calls (v VARCHAR(10))");
		for (String value : new String[] {"a", "b"}) {
			// Row 0 is set to a single value each round, so each spupdate should insert exactly
			// one row, two in total.
			sql.setRowParam(0, new String[] {value});
			sql.spupdate("INSERT INTO calls VALUES (?)");
		}
		ResultSet rs = sql.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM calls");
		rs.next();
		assertEquals(2, rs.getInt(1));
	}

	/** An H2 database with the tables of rm-tables.sql, bound as the DataSource jdbc/<name>. */
	static void bindH2(String name) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// H2 runs the schema script in its MySQL compatibility mode.
		ds.setURL("jdbc:h2:mem:" + name + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			st.execute(FileUtils.readFileToString(new File("src/main/webapp/WEB-INF/sql/rm-tables.sql"), "UTF-8"));
		}
		// Creating the Jetty Resource binds the DataSource under that JNDI name.
		new Resource("jdbc/" + name, ds);
	}

	@Test
	public void dbms() throws Exception {
		bindH2("mshtest");
		// Adds a DBMS entry naming the bound DataSource to the live server configuration, and the
		// finally block removes it again so that later tests see the configuration unchanged.
		PersistentType persistent = PropertyUtils.getServerProperties().getMshConfig().getMshConfig().getPersistent();
		DbmsType dbms = persistent.addNewDbms();
		dbms.setExportName("jdbc/mshtest");
		try {
			keepsAndReloads(DBMSPersistenceManager.class, "msh_sendtab");
		} finally {
			persistent.unsetDbms();
		}
	}
}
