/*
 * Serves column values and the row number from a stored DBCacheLine instead of a live ResultSet,
 * so code written against RenderResultSetCache can read cached rows; the parent gets a null result
 * set because both readers are overridden.
 */
package de.zalbeza.maprender.datasource;

import de.zalbeza.maprender.datasource.dbcache.DBCacheEntry;
import de.zalbeza.maprender.datasource.dbcache.DBCacheLine;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBCacheRenderResultSetCache extends RenderResultSetCache {
	protected Logger log = LoggerFactory.getLogger(getClass());

	private DBCacheLine cacheLine;

	public DBCacheRenderResultSetCache(DBCacheLine cacheLine) {
		super(null);
		this.cacheLine = cacheLine;
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		// The lookup ignores case because DBCacheLine lowercases both stored and requested names;
		// a column with no entry reads as null.
		DBCacheEntry cacheEntry = this.cacheLine.getEntry(columnLabel);
		if (cacheEntry != null)
			return cacheEntry.getValue();
		return null;
	}

	@Override
	public long getRow() throws SQLException {
		return this.cacheLine.getRow();
	}
}
