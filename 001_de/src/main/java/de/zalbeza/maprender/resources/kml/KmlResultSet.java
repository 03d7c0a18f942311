/*
 * Keeps rows in memory as a list of maps from lowercased column name to string value, and walks
 * them with a single cursor. addEntry appends rows, next moves the cursor forward one row at a
 * time, getString reads a value from the row under it, and beforeFirst rewinds for another pass.
 * The row list and the cursor are shared by these methods, and none of them is synchronized. Every
 * value that comes out is text, so any typing of values is left to the caller.
 */
package de.zalbeza.maprender.resources.kml;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rows built from a KML file, read like a scrollable result set. Only beforeFirst, next, getRow,
 * getString(String) and close work; every other method throws SQLFeatureNotSupportedException.
 */
public class KmlResultSet implements ResultSet {

	/**
	 * Rows are only appended, never removed or reordered, so a row's index here is its getRow
	 * number minus one.
	 */
	private ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();

	// index of the current row, -1 before the first row
	private int cursor = -1;

	/**
	 * Adds one row; the n-th value belongs to the n-th header name.
	 */
	public void addEntry(ArrayList<String> header, ArrayList<String> values) {
		// Names are lowercased when stored and when looked up, so matching ignores case as in the
		// DB cache.
		LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
		// The loop runs over the header, not the values: a values list shorter than the header
		// makes values.get throw IndexOutOfBoundsException, while extra values are ignored.
		// Example: header [Name, Desc] with values [a, b, c] stores name=a and desc=b.
		for (int i = 0; i < header.size(); i++) {
			// Two header names that are equal after lowercasing, such as Name and NAME, share one
			// key, and the later value replaces the earlier one. A null value is stored as null,
			// so getString returns null for it.
			row.put(header.get(i).toLowerCase(), values.get(i));
		}
		// The row is appended even when the header is empty; such a row still counts for next and
		// getRow, and every label read from it gives null. With 2 rows and the cursor at 2 after
		// next returned false, adding a third makes getRow return 3 at once, but the next call to
		// next moves to 3 and returns false, so call beforeFirst to iterate over it.
		this.rows.add(row);
	}

	@Override
	public void beforeFirst() throws SQLException {
		// Only the position is reset and the rows stay, so iteration can restart any number of
		// times, on an empty set too.
		this.cursor = -1;
	}

	@Override
	public boolean next() throws SQLException {
		// The guard caps the cursor at rows.size(), one past the last row, so calling next again
		// after the end keeps returning false. Trace with 2 rows: -1 to 0 gives true, 0 to 1 gives
		// true, 1 to 2 gives false, and later calls leave it at 2. With no rows the first call
		// moves to 0 and returns false.
		if (this.cursor < this.rows.size()) {
			this.cursor++;
		}
		return this.cursor < this.rows.size();
	}

	/**
	 * Counts from 1 as in JDBC; 0 when there is no current row.
	 */
	@Override
	public int getRow() throws SQLException {
		// Cursor 0 gives row 1. Before the first next (cursor -1), or after the end (cursor equal
		// to the row count), the result is 0, which getString uses to find that no row is current.
		return this.cursor >= 0 && this.cursor < this.rows.size() ? this.cursor + 1 : 0;
	}

	/**
	 * An unknown column returns null, the same as an SQL NULL.
	 */
	@Override
	public String getString(String columnLabel) throws SQLException {
		// Going through getRow rejects both positions without a row, before the first next and
		// after the last.
		if (getRow() == 0) {
			throw new SQLException("getString: no current row");
		}
		// The label is lowercased with the default locale, the same call addEntry uses for keys,
		// so NAME finds a column stored as Name. A null label makes toLowerCase throw
		// NullPointerException.
		return this.rows.get(this.cursor).get(columnLabel.toLowerCase());
	}

	/**
	 * Rows and cursor are left as they are, so next and getString keep working after close.
	 */
	@Override
	public void close() throws SQLException {
	}

	// not supported
	public boolean absolute(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * All positioning except next and beforeFirst throws; to reach the end, call next until it
	 * returns false, which leaves the cursor one past the last row.
	 */
	public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * clearWarnings and getWarnings both throw, so there are no warnings to read or clear.
	 */
	public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Columns cannot be turned into indexes; they are reached only by name through
	 * getString(String).
	 */
	public int findColumn(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * To move to the first row, call beforeFirst and then next.
	 */
	public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Array getArray(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Array getArray(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getAsciiStream(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getAsciiStream(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Values are kept only as strings, so a caller wanting a decimal builds it from the text, e.g.
	 * new BigDecimal(getString(label)), after checking for null.
	 */
	public BigDecimal getBigDecimal(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(String p0, int p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(int p0, int p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Stream and large-object getters throw; a long value is read whole as a String with
	 * getString.
	 */
	public InputStream getBinaryStream(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getBinaryStream(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Blob getBlob(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Blob getBlob(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * A boolean has to be read as text and interpreted by the caller.
	 */
	public boolean getBoolean(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean getBoolean(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Byte data is not kept; a caller needing bytes encodes the getString result itself.
	 */
	public byte getByte(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte getByte(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte[] getBytes(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte[] getBytes(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getCharacterStream(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getCharacterStream(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Clob getClob(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Clob getClob(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * The descriptive getters getConcurrency, getFetchDirection, getFetchSize, getHoldability and
	 * getType all throw rather than report fixed values.
	 */
	public int getConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Date and time getters throw in every form, with or without a Calendar, so a date in a row is
	 * a string the caller parses in its own format.
	 */
	public Date getDate(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(String p0, Calendar p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(int p0, Calendar p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * For a stored value 12.5, a caller uses Double.parseDouble on getString, which throws
	 * NumberFormatException for text that is not a number and NullPointerException for a null
	 * value.
	 */
	public double getDouble(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public double getDouble(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public float getFloat(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public float getFloat(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Integer.parseInt of getString gives an int, and a null result has to be handled before
	 * parsing, since nothing turns a missing value into 0 here.
	 */
	public int getInt(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getInt(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public long getLong(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public long getLong(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Without metadata the column count and names cannot be listed, so a caller has to know the
	 * labels that addEntry stored.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getNCharacterStream(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getNCharacterStream(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob getNClob(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob getNClob(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getNString(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getNString(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * getObject throws in all its forms, so readers that fetch generic Object values cannot use
	 * this class.
	 */
	public Object getObject(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T getObject(String p0, Class<T> p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Object getObject(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T getObject(int p0, Class<T> p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Ref getRef(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Ref getRef(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public RowId getRowId(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public RowId getRowId(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML getSQLXML(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML getSQLXML(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public short getShort(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public short getShort(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * getStatement throws; the rows come from addEntry, not from a query.
	 */
	public Statement getStatement() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Reading by column index throws, even though each row map keeps the header order; only the
	 * label form returns data.
	 */
	public String getString(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(String p0, Calendar p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(int p0, Calendar p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * The cursor only moves forward, with beforeFirst as the one way back.
	 */
	public int getType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * A link stored in a row comes back as plain text from getString.
	 */
	public URL getURL(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public URL getURL(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getUnicodeStream(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getUnicodeStream(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * isAfterLast and isBeforeFirst throw; getRow() == 0 covers both positions together, and the
	 * false result from next marks the end.
	 */
	public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * isClosed throws, and close changes no state, so there is no closed flag to test.
	 */
	public boolean isClosed() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * isWrapperFor and unwrap throw SQLFeatureNotSupportedException, which is a subclass of
	 * SQLException, so a handler for SQLException catches it.
	 */
	public boolean isWrapperFor(Class<?> p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Moving backwards, by previous, relative or absolute, throws; the cursor only steps forward
	 * through next.
	 */
	public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean relative(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Fetch hints are refused as well, since all rows are already held in memory.
	 */
	public void setFetchDirection(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setFetchSize(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T unwrap(Class<T> p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * From here the update methods throw for every type, so rows cannot be changed through the
	 * ResultSet interface; addEntry is the only way to put data in.
	 */
	public void updateArray(String p0, Array p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateArray(int p0, Array p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String p0, InputStream p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int p0, InputStream p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String p0, InputStream p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int p0, InputStream p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String p0, Blob p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String p0, InputStream p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int p0, Blob p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int p0, InputStream p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBoolean(String p0, boolean p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBoolean(int p0, boolean p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateByte(String p0, byte p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateByte(int p0, byte p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBytes(String p0, byte[] p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBytes(int p0, byte[] p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String p0, Reader p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int p0, Reader p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String p0, Clob p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String p0, Reader p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String p0, Reader p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int p0, Clob p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int p0, Reader p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int p0, Reader p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDate(String p0, Date p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDate(int p0, Date p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDouble(String p0, double p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDouble(int p0, double p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateFloat(String p0, float p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateFloat(int p0, float p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateInt(String p0, int p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateInt(int p0, int p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateLong(String p0, long p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateLong(int p0, long p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(String p0, Reader p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(int p0, Reader p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String p0, NClob p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String p0, Reader p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String p0, Reader p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int p0, NClob p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int p0, Reader p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int p0, Reader p1, long p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNString(String p0, String p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNString(int p0, String p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Even setting a column to null throws; a row's values stay as addEntry stored them.
	 */
	public void updateNull(String p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNull(int p0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(String p0, Object p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(String p0, Object p1, int p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(int p0, Object p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(int p0, Object p1, int p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRef(String p0, Ref p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRef(int p0, Ref p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * updateRow, insertRow, deleteRow, moveToInsertRow and moveToCurrentRow all throw, so there is
	 * no insert row to move to.
	 */
	public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRowId(String p0, RowId p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRowId(int p0, RowId p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateShort(String p0, short p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateShort(int p0, short p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Even the update that matches the stored text form throws.
	 */
	public void updateString(String p0, String p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateString(int p0, String p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTime(String p0, Time p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTime(int p0, Time p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * wasNull throws, so a null from getString cannot be traced to its cause: an unknown label and
	 * a value stored as null both return null.
	 */
	public boolean wasNull() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
