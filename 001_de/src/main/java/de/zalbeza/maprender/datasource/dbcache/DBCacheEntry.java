package de.zalbeza.maprender.datasource.dbcache;

import java.io.Serializable;

/**
 * One cached column value of a row, named by its column label. The value is kept as its string
 * form, which is what is read back; a null value stays null.
 */
public class DBCacheEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private int columnIndex;

	private int sqlType;

	private String typeName;

	private String label;

	private String value;

	public DBCacheEntry(int columnIndex, int sqlType, String typeName, String label, Object value) {
		this.columnIndex = columnIndex;
		this.sqlType = sqlType;
		this.typeName = typeName;
		this.label = label;
		this.value = value == null ? null : value.toString();
	}

	public String getName() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
