/*
 * Groups the cached rows of one named render layer in insertion order; DBCache indexes layers by
 * this name.
 */
package de.zalbeza.maprender.datasource.dbcache;

import java.io.Serializable;
import java.util.ArrayList;

public class DBCacheLayer implements Serializable {
	private static final long serialVersionUID = 3803760322064913900L;

	private String layerName;

	private ArrayList<DBCacheLine> cacheLines = new ArrayList<DBCacheLine>();

	public DBCacheLayer(String layerName) {
		this.layerName = layerName;
	}

	public void addCacheLine(DBCacheLine line) {
		this.cacheLines.add(line);
	}

	/**
	 * Returns the live list, so changes by callers alter the layer.
	 */
	public ArrayList<DBCacheLine> getCacheLines() {
		return cacheLines;
	}
	
	public String getLayerName() {
		return layerName;
	}
}
