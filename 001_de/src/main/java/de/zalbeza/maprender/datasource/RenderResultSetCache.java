/*
 * Wraps a ResultSet and memoises each column read by label, so repeated getString calls for one
 * column reach the result set only once. The cache is keyed by label alone, so each value reflects
 * whichever row was current at the first read of that column; getRow is passed straight through.
 */
package de.zalbeza.maprender.datasource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderResultSetCache {
	protected Logger log = LoggerFactory.getLogger(getClass());

	private ResultSet resultSet;

	private LinkedHashMap<String, ResultSetResponse> cache = new LinkedHashMap<String, RenderResultSetCache.ResultSetResponse>();

	public RenderResultSetCache(ResultSet resultSet) {
		super();
		this.resultSet = resultSet;
	}

	public String getString(String columnLabel) throws SQLException {
		ResultSetResponse result;
		if (!cache.containsKey(columnLabel)) {
			result = new ResultSetResponse();
			cache.put(columnLabel, result);
		} else {
			result = cache.get(columnLabel);
		}
		// The flag separates a cached SQL NULL from a column never read.
		if (result.isInitialized) {
			return result.response;
		} else {
			String response = resultSet.getString(columnLabel);
			result.response = response;
			result.isInitialized = true;
			return response;
		}
	}

	public long getRow() throws SQLException {
		return resultSet.getRow();
	}

	public class ResultSetResponse {
		boolean isInitialized = false;
		String response = null;
	}
}
