/*
 * Stands in for a missing row: column rendererOsmGeometry reads as noGeometry, every other column
 * as null, and the row number is 0.
 */
package de.zalbeza.maprender.datasource;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeRenderResultSetCache extends RenderResultSetCache {
	protected Logger log = LoggerFactory.getLogger(getClass());

	public FakeRenderResultSetCache() {
		super(null);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		if ("rendererOsmGeometry".equals(columnLabel))
			return "noGeometry";
		return null;
	}

	@Override
	public long getRow() throws SQLException {
		return 0;
	}

}
