package de.zalbeza.maprender.resources.sqlitedb;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/**
 * Utility class that provides some methods to access the db
 */
public class SqLiteDbAccessor extends AbstractSqLiteDbAccessor {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Both flags are per instance, so a new accessor on the same file checks the tables and
	 * rewrites the metadata again.
	 */
	private boolean dbIsInitialized = false;

	private boolean isMetadataInitialized = false;

	public SqLiteDbAccessor(AbstractSqLiteDbConnector connectorProvider) {
		super(connectorProvider);
	}

	/**
	 * Creates the 'android_metadata' table in the db to hold the locale
	 */
	private void createTableAndroidMetadata() {
		final String createSql = "CREATE TABLE android_metadata (locale TEXT);";
		executeSql(createSql);
	}

	/**
	 * Creates the 'info' table in the db to hold the tileset info
	 */
	private void createTableInfo() {
		final String createSql = "CREATE TABLE info (minzoom INTEGER,maxzoom INTEGER,center_x DOUBLE,center_y DOUBLE,zooms TEXT,provider INTEGER);";
		executeSql(createSql);
	}

	/**
	 * Creates the 'tiles' table in the db to hold the tileset
	 */
	private void createTableTiles() {
		// The primary key is (x, y, z), so a second insert for the same tile fails with a unique
		// constraint error; s is not part of the key.
		final String createSql = "CREATE TABLE tiles (x INTEGER,y INTEGER,z INTEGER,s INTEGER,image BYTE,PRIMARY KEY (x, y, z));";
		executeSql(createSql);
	}

	/**
	 * Reads the tileset info from the 'info' table
	 * @return the info, or null if none could be read
	 */
	public SqLiteDbTableInfo getTableInfo() {
		final String createSql = "SELECT minzoom, maxzoom, center_x, center_y, zooms, provider FROM info;";
		try {
			final ResultSet resultSet = executeQuery(createSql);
			try {
				// Only the first row of info is read; a missing, closed or empty result gives null.
				if (resultSet == null || resultSet.isClosed() || !resultSet.next()) {
					return null;
				}
				final SqLiteDbTableInfo info = new SqLiteDbTableInfo();
				info.setMinZoom(resultSet.getInt("minzoom"));
				info.setMaxZoom(resultSet.getInt("maxzoom"));
				info.setCenterX(resultSet.getDouble("center_x"));
				info.setCenterY(resultSet.getDouble("center_y"));
				info.setZooms(resultSet.getString("zooms"));
				info.setProvider(resultSet.getInt("provider"));
				return info;
			} finally {
				if (resultSet != null) {
					resultSet.getStatement().close();
				}
			}
		} catch (final SQLException e) {
			log.error("getTableInfo: could not get table info",e);
			return null;
		}
	}

	@Override
	public void initTablesIfNecessary() {
		if(!dbIsInitialized){
			log.info("initTablesIfNecessary: creating sqlite tables");
			setPragmas();
			// Existing tables are kept as they are; their columns are not compared with the create
			// statements below.
			final boolean tableAndroidMetadataExists = doesTableExist("android_metadata");
			if (!tableAndroidMetadataExists) {
				createTableAndroidMetadata();
			}
			final boolean tableInfoExists = doesTableExist("info");
			if (!tableInfoExists) {
				createTableInfo();
			}
			final boolean tableTilesExists = doesTableExist("tiles");
			if (!tableTilesExists) {
				createTableTiles();
			}
			// Set even if a create statement failed, since executeSql only logs errors; a later
			// call on this instance does not try again.
			dbIsInitialized = true;
			log.info("initTablesIfNecessary: created sqlite tables");
		}
	}

	/**
	 * Inserts the provided tileset info and image
	 * @param x x index of the tile
	 * @param y y index of the tile
	 * @param zoom zoom of the tile
	 * @param timestamp
	 * @param imageBytes
	 */
	public void addTile(int x, int y, int zoom, int timestamp, byte[] imageBytes) {
		final Connection connection = connectorProvider.getConnection();
		final String sqlMetadata = "INSERT INTO tiles(x,y,z,s,image) VALUES(?,?,?,?,?);";
		try {
			if (connection != null && !connection.isClosed()) {
				try (final PreparedStatement pstmt = connection.prepareStatement(sqlMetadata)) {
					pstmt.setInt(1, x);
					pstmt.setInt(2, y);
					pstmt.setInt(3, zoom);
					pstmt.setInt(4, timestamp);
					pstmt.setBytes(5, imageBytes);
					pstmt.executeUpdate();
				}
			}
		} catch (final SQLException e) {			
			// The unique-key case for an existing tile is dropped without logging; the stored
			// image is kept, not replaced. All other SQLExceptions are logged.
			if(e instanceof SQLiteException){
				SQLiteException sqe = (SQLiteException)e;
				if(sqe.getResultCode().equals(SQLiteErrorCode.SQLITE_CONSTRAINT_UNIQUE) || sqe.getResultCode().equals(SQLiteErrorCode.SQLITE_CONSTRAINT_PRIMARYKEY)){
					// tile already exists
				}
				else log.error("addTile: an sql exception occured",e);
			}
			else log.error("addTile: an sql exception occured",e);
		}
	}

	/**
	 * Returns the image for the provided tile
	 * @param x
	 * @param y
	 * @param zoom
	 * @return
	 */
	public byte[] getTile(int x, int y, int zoom) {
		final Connection connection = connectorProvider.getConnection();
		final String sqlMetadata = "SELECT image FROM tiles WHERE x=? AND y=? AND z=?;";
		byte[] byteArray = null;
		PreparedStatement pstmt = null;
		try {
			if (connection != null && !connection.isClosed()) {
				pstmt = connection.prepareStatement(sqlMetadata);
				pstmt.setInt(1, x);
				pstmt.setInt(2, y);
				pstmt.setInt(3, zoom);
				final ResultSet resultSet = pstmt.executeQuery();
				// The primary key allows at most one row; with no matching row the result stays
				// null.
				while (resultSet.next()) {
					try (InputStream input = resultSet.getBinaryStream("image")) {
						byteArray = new byte[input.available()];
						input.read(byteArray);
					} catch(Exception e){
						log.error("getTile: Exception occured while trying to read image blob from SQLiteDB",e);
					}
				}
			}
		} catch (final SQLException e) {
			log.error("getTile: an sql exception occured",e);
		} finally{
			try{
				if(pstmt != null && !pstmt.isClosed())pstmt.close();
			}catch(SQLException e){
				log.error("getTile: Could not close prepared statement",e);
			}
		}
		return byteArray;
	}

	/**
	 * Initializes the 'android_metadata' and 'info' tables if not already initialized
	 * @param minZoom minimum zoom for the db
	 * @param maxZoom maximum zoom for the db
	 * @param centerX the center x
	 * @param centerY the center y
	 */
	public void initMetadataIfNecessary(String locale, int minZoom, int maxZoom, double centerX, double centerY, String zooms, int provider) {
		if(!isMetadataInitialized){
			log.info("initTablesIfNecessary: writing sqlite metadata");
			final Connection connection = connectorProvider.getConnection();
			// With auto-commit off, the delete and insert share one transaction and reach the file
			// at the next commit.
			executeSql("DELETE FROM android_metadata;");
			final String sqlMetadata = "INSERT INTO android_metadata(locale) VALUES(?);";
			try {
				if (connection != null && !connection.isClosed()) {
					try (final PreparedStatement pstmt = connection.prepareStatement(sqlMetadata)) {
						pstmt.setString(1, locale);
						pstmt.executeUpdate();
					}
				}
			} catch (final SQLException e) {
				log.error("initMetadataIfNecessary: an sql exception occured",e);
			}
			executeSql("DELETE FROM info;");
			final String sqlInfo = "INSERT INTO info(minzoom,maxzoom,center_x,center_y,zooms,provider) VALUES (?,?,?,?,?,?);";
			try {
				// The connection is read once above, so both inserts use the same connection.
				if (connection != null && !connection.isClosed()) {
					try (final PreparedStatement pstmt = connection.prepareStatement(sqlInfo)) {
						pstmt.setInt(1, minZoom);
						pstmt.setInt(2, maxZoom);
						pstmt.setDouble(3, centerX);
						pstmt.setDouble(4, centerY);
						pstmt.setString(5, zooms);
						pstmt.setInt(6, provider);
						pstmt.executeUpdate();
					}
				}
			} catch (final SQLException e) {
				log.error("initMetadataIfNecessary: an sql exception occured",e);
			}
			// Set even when an insert above failed, so a later call on this instance does not
			// retry.
			isMetadataInitialized = true;
			log.info("initTablesIfNecessary: wrote sqlite metadata");
		}
	}

	/**
	 * Deletes all tiles from the db
	 */
	public void deleteExistingTiles() {
		log.info("cleanExistingTiles: deleting old tiles");
		// Like all writes here, this only reaches the file at the next commit.
		executeSql("DELETE FROM tiles;");
		log.info("cleanExistingTiles: deleted old tiles");
	}

}
