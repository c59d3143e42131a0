/*
 * Keeps reliable messages in a jdbm B-tree keyed by message id, stored in record manager files
 * named after storageName under the configured jdbm path. init opens the tree bound to the name
 * "messages" or creates and binds a new one. On reopen it walks every entry and queues each on
 * persistThread, retryThread, both or neither. If opening throws IOException or Error, init closes
 * the record manager, truncates the store files and tries once more; a second failure ends in
 * IllegalStateException. put and remove(String) do not commit, so callers must call commit
 * themselves.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.JdbmType;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.msh.config.PersistentType;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.MshConfigUtil;
import com.renmeno.ebxml.utils.PropertyUtils;

import eb.interop.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.StringComparator;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;

public class Jdbm10PersistenceManager extends PersistenceManager {
	private RecordManager recMan;
	private BTree tree;
	private static String TREE_NAME = "messages";
	private Properties props;
	private Logger log = Logger.getBisUtilsLogger(Jdbm10PersistenceManager.class);
	private int count = 0;

	public Jdbm10PersistenceManager(PersistThread persistThread, 
	                                RetryThread retryThread, 
	                                String dbName) {
		super(persistThread, retryThread, dbName);
	}

	public void init() {
		// Empty properties, so the record manager is created with jdbm defaults.
		props = new Properties();

		MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
		PersistentType config = mshConfig.getMshConfig().getPersistent();

		JdbmType jdbmConfig = config.getJdbm();
		String storePath = MshConfigUtil.getBasedPath(mshConfig, jdbmConfig.getPath());

		try {
			File storeDir = new File(storePath);
			// Creates the directory tree so the record manager can create its files there.
			if (!storeDir.exists()) {
				storeDir.mkdirs();
			}
			// jdbm adds its own extensions to this base name, which is why fileDelete matches
			// storageName followed by a dot.
			recMan = RecordManagerFactory.createRecordManager(storePath + 
				                                                File.separator + 
				                                                storageName, props);

			// A recid of 0 means no object bears the name yet, that is, a new store.
			long recid = recMan.getNamedObject(TREE_NAME);
			if (recid != 0) {
				tree = BTree.load(recMan, recid);

				TupleBrowser br = tree.browse();
				Tuple tuple = new Tuple();

				// getNext fills the reused tuple with each entry in turn, in key order.
				while(br.getNext(tuple)) {
					ReliableMessage rm = (ReliableMessage)tuple.getValue();

					if (!rm.isPersistDurationPassed()) {
						persistThread.add((ReliableMessage)tuple.getValue());
					}

					if (rm.isSent() && !rm.isAcked() && !rm.isAcked() && 
					    !rm.isAllRetriesDone() && !rm.isSyncReplyToOriginal()) {
						retryThread.add(rm);
					}
				}
			}
			else {
				// String keys match put, which always inserts the message id as the key.
				tree = BTree.createInstance(recMan, new StringComparator());
				recMan.setNamedObject(TREE_NAME, tree.getRecid());
			}

			// Commits so a newly created tree and its name binding are persisted before any
			// message is stored.
			recMan.commit();
		}
		// An unreadable store shows as IOException or, from jdbm itself, as Error; other runtime
		// errors of the reload leave the files as they are.
		catch (IOException | Error e) {
			e.printStackTrace();
			if (recMan != null) {
				try{
					recMan.close();
					log.info("utils.log.0001", 
					         "RecordManager that read "+storageName+" became close.");
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			else {
				log.info("utils.log.0001", "RecordManager is null");
			}

			// truncate the broken store files and retry once
			fileDelete(storePath, storageName);
			// count is never reset, so each instance retries only once over its whole life: the
			// first failure moves count from 0 to 1 and calls init again, and a second failure
			// sees 1 and throws.
			if (count == 0) {
				count++;
				init();
			}
			else {
				throw new IllegalStateException("Storage " + storageName + " could not be initialised", e);
			}
		}
	}

	
	/**
	 * Truncates to zero length every file in storePath whose name is storageName followed by a dot
	 * and an extension; the files are not deleted. storageName "rm" does not hit "rm2.db".
	 */
	private void fileDelete(String storePath, String storageName) {
		File storeDir = new File(storePath);
		if (storeDir.isDirectory()) {
			String[] fileList = storeDir.list();
			for (int i=0; i < fileList.length; i++) {
				if (fileList[i].startsWith(storageName + ".")) {
					File file = new File(storeDir + File.separator + fileList[i]);
					try {
						// The empty stream writes no bytes, so opening the FileOutputStream is
						// what cuts the file to zero length.
						InputStream in = new ByteArrayInputStream(new byte[0]);
						OutputStream out = new FileOutputStream(file);
						try {
							int numberOfCopy = FileUtil.copyLarge(in, out);
							log.info("utils.log.0001", 
								         fileList[i]+" : Copy bytes from an InputStream to an OutputStream "
									                  +"numberOfCopy : "+numberOfCopy);
						}
						finally {
							out.close();
						}
					}	
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	public void put(ReliableMessage rm) throws TRPException {
		try {
			// The true flag replaces any entry already stored under the same message id.
			tree.insert(rm.getMessageId(), rm, true);
		}
		catch (Throwable t) {
			throw new TRPException(t);
		}
	}

	public ReliableMessage remove(String msgId) {
		try {
			// Any Throwable is logged as a missing key and gives null instead of an exception.
			return (ReliableMessage)tree.remove(msgId);
		}
		catch (Throwable t) {
			log.info("utils.log.0001", 
			         "Key not found id in the Storage: " + msgId);
			return null;
		}
	}

	public ReliableMessage get(String msgId) throws TRPException {
		try {
			return (ReliableMessage)tree.find(msgId);
		}
		catch (Throwable t) {
			throw new TRPException(t);
		}
	}

	public void remove(int persistDuration) throws TRPException {
		log.info("utils.log.0001", storageName + ":clearing id");
		Calendar cal = Calendar.getInstance();
		// With persistDuration 7, baseDate is now minus seven days, and messages created earlier
		// than that count as expired.
		cal.add(Calendar.DATE, -persistDuration);
		Date baseDate = cal.getTime(); 
		try {
			TupleBrowser br = tree.browse();
			Tuple tuple = new Tuple();
			// Expired messages are collected first and removed only after browsing ends, so the
			// tree is not changed while the browser walks it.
			List expired = new ArrayList();
			while (br.getNext(tuple)) {
				ReliableMessage rm = (ReliableMessage)tuple.getValue();
				// The quoted Z is a literal, so the time is parsed in the JVM default time zone,
				// not UTC.
				SimpleDateFormat _sdf = new SimpleDateFormat 
				("yyyy-MM-dd'T'HH:mm:ss'Z'");
				Date rmDate = _sdf.parse(rm.getCreatedTimeInstant());
				if (rmDate.compareTo(baseDate) < 0) {
					expired.add(rm);
				}
			}
			for (int i = 0; i < expired.size(); i++) {
				ReliableMessage rm = (ReliableMessage)expired.get(i);
				tree.remove(rm.getMessageId());
				// Commits after each removal, so deletions already made stay persisted if a later
				// one fails.
				this.commit();
				log.info("utils.log.0001", storageName + 
					       ":clearing id "+rm.getMessageId()+ " : "+rm.getCreatedTimeInstant());
			}
		}
		catch (ParseException e) {
			throw new TRPException("",e);
		}
		catch (IOException e) {
			throw new TRPException("",e);
		}
	}

	public void commit() throws TRPException {
		try {
			recMan.commit();
		}
		catch (Throwable t) {
			// Only an IOException reaches the caller; any other Throwable is logged and the commit
			// is treated as done.
			if (t instanceof IOException) {
				throw new TRPException(t);
			}
			log.info("utils.log.0001", "error occurred when commit. message[" 
				        + t.getMessage() + "]");
		}
	}

	public void rollback() throws TRPException {
		try {
			recMan.rollback();
		}
		catch (Throwable t) {
			if (t instanceof IOException) {
				throw new TRPException(t);
			}
			log.info("utils.log.0001", 
			         "error occurred when rollback. message[" + t.getMessage() + "]");
		}
	}

}
