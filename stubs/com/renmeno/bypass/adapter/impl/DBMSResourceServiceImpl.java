/*
 * Stand-in for the store of an adapter product that no registry serves: only the members
 * AdapterPersistenceManager calls. Records are kept in memory for the life of the process, per
 * table; changes become visible to other instances on commit and are dropped on rollback.
 */
package com.renmeno.bypass.adapter.impl;

import com.renmeno.ebxml.trp.rm.ReliableMessage;
import com.renmeno.ebxml.trp.utils.TRPException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;

public class DBMSResourceServiceImpl {

	private static final Map<String, Map<String, byte[]>> TABLES = new HashMap<String, Map<String, byte[]>>();

	/* uncommitted changes per table; a null value is a removal */
	private final Map<String, Map<String, byte[]>> _pending = new HashMap<String, Map<String, byte[]>>();

	public void init(String table) throws TRPException {
		synchronized (TABLES) {
			if (!TABLES.containsKey(table))
				TABLES.put(table, new LinkedHashMap<String, byte[]>());
		}
	}

	public synchronized void put(ReliableMessage rm, String table) throws TRPException {
		pending(table).put(rm.getMessageId(), SerializationUtils.serialize(rm));
	}

	public synchronized ReliableMessage remove(String msgId, String table) throws TRPException {
		ReliableMessage old = get(msgId, table);
		pending(table).put(msgId, null);
		return old;
	}

	public synchronized ReliableMessage get(String msgId, String table) throws TRPException {
		Map<String, byte[]> pending = pending(table);
		byte[] data;
		if (pending.containsKey(msgId)) {
			data = pending.get(msgId);
		} else {
			synchronized (TABLES) {
				data = committed(table).get(msgId);
			}
		}
		return (data == null) ? null : (ReliableMessage) SerializationUtils.deserialize(data);
	}

	public synchronized ReliableMessage[] get(String table) throws TRPException {
		Map<String, byte[]> all;
		synchronized (TABLES) {
			all = new LinkedHashMap<String, byte[]>(committed(table));
		}
		all.putAll(pending(table));
		all.values().removeIf(data -> data == null);
		ReliableMessage[] rms = new ReliableMessage[all.size()];
		int i = 0;
		for (byte[] data : all.values())
			rms[i++] = (ReliableMessage) SerializationUtils.deserialize(data);
		return rms;
	}

	public synchronized void commit() throws TRPException {
		synchronized (TABLES) {
			for (Map.Entry<String, Map<String, byte[]>> table : _pending.entrySet()) {
				Map<String, byte[]> committed = committed(table.getKey());
				for (Map.Entry<String, byte[]> change : table.getValue().entrySet()) {
					if (change.getValue() == null)
						committed.remove(change.getKey());
					else
						committed.put(change.getKey(), change.getValue());
				}
			}
		}
		_pending.clear();
	}

	public synchronized void rollback() throws TRPException {
		_pending.clear();
	}

	private Map<String, byte[]> pending(String table) {
		return _pending.computeIfAbsent(table, t -> new LinkedHashMap<String, byte[]>());
	}

	private static Map<String, byte[]> committed(String table) throws TRPException {
		Map<String, byte[]> committed = TABLES.get(table);
		if (committed == null)
			throw new TRPException("Table " + table + " is not initialized");
		return committed;
	}
}
