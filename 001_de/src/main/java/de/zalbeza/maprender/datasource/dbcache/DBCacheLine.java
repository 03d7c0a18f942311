/*
 * One cached result row: column entries keyed by lowercased name so lookups ignore case, plus the
 * row number it came from.
 */
package de.zalbeza.maprender.datasource.dbcache;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class DBCacheLine implements Serializable {
	private static final long serialVersionUID = 4274550589319215407L;

	private LinkedHashMap<String, DBCacheEntry> entries = new LinkedHashMap<String, DBCacheEntry>();

	private int row;

	public DBCacheLine(int row) {
		this.row = row;
	}

	public void addDBCacheEntry(DBCacheEntry entry) {
		// Entries whose names differ only in case replace each other.
		this.entries.put(entry.getName().toLowerCase(), entry);
	}

	public DBCacheEntry getEntry(String name) {
		return this.entries.get(name.toLowerCase());
	}

	public int getRow() {
		return row;
	}
}
