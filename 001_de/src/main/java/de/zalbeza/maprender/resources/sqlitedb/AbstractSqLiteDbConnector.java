package de.zalbeza.maprender.resources.sqlitedb;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.resources.AbstractConnectableResource;
import de.zalbeza.maprender.resources.file.FileAccessor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.javax.SQLiteConnectionPoolDataSource;

/**
 * 
 * Utility class that provides the methods to connect to and disconnect from an SqLiteDB 
 */
public abstract class AbstractSqLiteDbConnector extends FileAccessor implements AbstractConnectableResource {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * The filename the db will be operating on
	 */
	protected String file;

	/**
	 * The default connection
	 */
	protected Connection connection = null;

	/**
	 * Whether this connector is configured from the provided configuration
	 */
	protected boolean isConfigured = false;

	/**
	 * Constructs the connector from the provided RenderConfiguration
	 * @param configuration
	 */
	public AbstractSqLiteDbConnector(RenderConfiguration configuration) {
		this.file = getFileFromConfiguration(configuration);
	}

	/**
	 * Get the default connection to the db
	 * @return
	 */
	public Connection getConnection() {
		return connection;
	}

	public String getFile() {
		return file;
	}

	/**
	 * Return the file to use from the provided configuration
	 * @param configuration
	 * @return
	 */
	protected abstract String getFileFromConfiguration(RenderConfiguration configuration);

	public boolean isConfigured() {
		return isConfigured;
	}

	@Override
	public void connect() throws Exception {
		final String url = "jdbc:sqlite:"+file;
		log.info("connect: trying to connect to sqlite db: "+url);
		try {
			SQLiteConfig config = new SQLiteConfig();
			// These settings apply only to connections from this data source; the page size only
			// takes effect on a database that has no pages yet.
			config.setJournalMode(SQLiteConfig.JournalMode.OFF);
			config.setCacheSize(10);
			config.setDefaultCacheSize(10);
			config.setPageSize(2048);
			SQLiteConnectionPoolDataSource dataSource = new SQLiteConnectionPoolDataSource();
			dataSource.setUrl(url);
			dataSource.setConfig(config);
			connection = dataSource.getConnection();
			if (connection != null) {
				// With auto-commit off, every write stays in one open transaction until commit()
				// is called, which disconnect() does before closing.
				connection.setAutoCommit(false);
				final DatabaseMetaData meta = connection.getMetaData();
				log.debug("connect: The driver name is " + meta.getDriverName());
				log.info("connect: connected");
			}
		} catch (final SQLException e) {
			// Any half-opened connection is closed and reset to null before rethrowing, so
			// getConnection() returns null and the accessors skip their work.
			log.error("connect: could not connect due to an error");
			if (connection != null) {
				try {
					if (!connection.isClosed()) {
						connection.close();
					}
					connection = null;
				} catch (final SQLException e1) {
					// we tried ..
				}
			}
			throw e;
		}
	}

	@Override
	public void disconnect() {
		log.info("disconnect: trying to disconnect from sqlite db: "+file);
		try {
			if (connection != null && !connection.isClosed()) {
				try{
					// A failed commit is logged and the close still goes ahead, so uncommitted
					// writes are then lost.
					connection.commit();
				}catch(Exception pe){
					log.warn("disconnect: could not call commit() due to error",pe);
				}
				try{
					// The two fixed pauses make every disconnect of an open connection take at
					// least 1.5 seconds; an interrupt only cuts a pause short.
					Thread.sleep(500);
				}catch(InterruptedException pe){

				}
				try{
					connection.endRequest();
				}catch(Exception pe){
					log.warn("disconnect: could not call endRequest() due to error",pe);
				}
				try{
					Thread.sleep(1000);
				}catch(InterruptedException pe){

				}
				connection.close();
			}
			// Reset even when the connection was already closed, so getConnection() returns null
			// afterwards.
			connection = null;
			log.info("disconnect: disconnect");
		} catch (final SQLException e) {
			log.warn("disconnect: could not disconnect due to error",e);
		}
	}

}
