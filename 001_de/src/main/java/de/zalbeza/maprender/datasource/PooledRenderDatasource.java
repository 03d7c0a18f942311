/*
 * Provides database connections from a DBCP BasicDataSource configured from the datasources
 * section of the render configuration. connect must run before getConnection returns anything: it
 * copies URL, user and password into the pool, sizes the idle limits from the thread count and
 * marks the source connected. Until then, and after disconnect, getConnection yields an empty
 * Optional. Requests from getNewRequest draw their connection through getConnection, and
 * inspectConnection logs database metadata and table names as a connectivity check.
 */
package de.zalbeza.maprender.datasource;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationDatasources;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledRenderDatasource implements IRenderDatasource {
	protected Logger log = LoggerFactory.getLogger(getClass());

	private RenderConfigurationDatasources datasourcesConfig;
	private BasicDataSource pool;
	/**
	 * Guards getConnection; set only after every pool setting was applied without an exception.
	 */
	private boolean isConnected;

	public PooledRenderDatasource(RenderConfiguration configuration) {
		pool = new BasicDataSource();
		this.isConnected = false;
		this.datasourcesConfig = configuration.getMaprenderConfiguration().getDatasources();
	}

	@Override
	public DatasourceRequest getNewRequest() {
		return new DatasourceRequest(this);
	}

	@Override
	public void connect(int threadCount) throws DatasourceException {
		log.info("connect: starting to connect to datasource: " + this.datasourcesConfig);
		// A missing datasources section or db entry is not an error: the source stays unconnected
		// and every later connection request is empty.
		if (this.datasourcesConfig != null && this.datasourcesConfig.getDb() != null) {
			String user, password, connection;
			try {
				connection = this.datasourcesConfig.getDb().getConnection();
				this.pool.setUrl(connection);
				user = this.datasourcesConfig.getDb().getUser();
				this.pool.setUsername(user);
				password = this.datasourcesConfig.getDb().getPassword();
				this.pool.setPassword(password);
				// With 4 threads the pool keeps at least 5 idle connections and at most 9.
				this.pool.setMinIdle(threadCount + 1);
				this.pool.setMaxIdle((threadCount * 2) + 1);
				this.pool.setMaxOpenPreparedStatements(100);
				// Connections handed out default to read-only with auto-commit on.
				this.pool.setDefaultAutoCommit(true);
				this.pool.setDefaultReadOnly(true);
				// Setting properties opens no connection, so database errors surface later, when
				// getConnection asks the pool.
				this.isConnected = true;
			} catch (Exception e) {
				log.error("connect: could not establish database connection for pool", e);
				throw new DatasourceException("Could not establish the datasource connection for pool: "
						+ e.getMessage());
			}
			log.info("connect: connected to datasource: " + this.datasourcesConfig);
		} else {
			log.info("connect: no database configured");
		}
	}

	@Override
	public void disconnect() {
		log.info("disconnect: trying to disconnect datasource from db");
		try {
			this.pool.close();
			this.isConnected = false;
		} catch (SQLException e) {
			log.error("disconnect: could not disconnect", e);
		}
		log.info("disconnect: disconnect datasource from db");
	}

	@Override
	public Optional<Connection> getConnection() {
		Optional<Connection> result = Optional.empty();
		try {
			if (this.isConnected) {
				// A pool failure is logged and reported as an empty Optional instead of being
				// thrown.
				result = Optional.ofNullable(this.pool.getConnection());
			}
		} catch (SQLException e) {
			log.error("getConnection: could not get connection from pool", e);
		}
		return result;
	}

	@Override
	public boolean inspectConnection(Optional<Connection> connection) {
		if (connection.isPresent()) {
			Connection conn = connection.get();
			try {
				log.info("inspectConnection: DatabaseProductName=" + conn.getMetaData().getDatabaseProductName());
				log.info("inspectConnection: DatabaseProductVersion=" + conn.getMetaData().getDatabaseProductVersion());
				// Lists tables of the public schema; columns 2 and 3 of the JDBC getTables result
				// are schema and table name.
				try (ResultSet resultSet = conn.getMetaData().getTables(null, "public", "%", null)) {
					while (resultSet.next()) {
						log.debug("inspectConnection: Table=" + resultSet.getString(2) + " / " + resultSet.getString(3));
					}
				}
				return true;
			} catch (SQLException e) {
				log.error("inspectConnection: an exception occured", e);
				return false;
			}
		} else {
			log.info("inspectConnection: no connection");
			return false;
		}
	}
}
