package de.zalbeza.maprender.resources.sqlitedb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that provides some methods to access the db
 */
public abstract class AbstractSqLiteDbAccessor {

	protected Logger log = LoggerFactory.getLogger(getClass());

	protected AbstractSqLiteDbConnector connectorProvider;

	/**
	 * Constructs the accessor with the given connector
	 * @param connectorProvider
	 */
	public AbstractSqLiteDbAccessor(AbstractSqLiteDbConnector connectorProvider) {
		this.connectorProvider = connectorProvider;
	}

	/**
	 * Execute a SQL statement.
	 */
	protected void executeSql(final String sql) {
		// A missing or closed connection makes this a silent no-op, and SQL errors are only
		// logged, so callers cannot tell whether the statement ran.
		final Connection connection = connectorProvider.getConnection();
		try {
			if (connection != null && !connection.isClosed()) {
				try (final Statement statement = connection.createStatement()) {
					statement.execute(sql);
				}
			}
		} catch (final SQLException e) {
			log.error("executeSql: an sql exception occured",e);
		}
	}

	/**
	 * Execute a SQL query. No args atm.
	 * @return the result set, or null if there is no open connection or the query failed
	 */
	protected ResultSet executeQuery(final String sqlQuery) {
		final Connection connection = connectorProvider.getConnection();
		try {
			if (connection != null && !connection.isClosed()) {
				final Statement statement = connection.createStatement();
				// The statement is left open because closing a JDBC statement also closes the
				// result set it returned.
				return statement.executeQuery(sqlQuery);
			}
		} catch (final SQLException e) {
			log.error("executeSql: an sql exception occured",e);
		}
		return null;
	}

	protected void setPragmas(){
	}

	/**
	 * Checks whether a particular table exists in the db
	 * @param tableName the table name to check for
	 * @return true in case the database table exists
	 */
	protected boolean doesTableExist(String tableName) {
		final Connection connection = connectorProvider.getConnection();
		try {
			// Without an open connection every table is reported as missing, so callers will try
			// to create it.
			if (connection == null || connection.isClosed()) {
				return false;
			}
			// the table name is bound as a parameter instead of being concatenated into the sql
			try (final PreparedStatement tableSelector = connection.prepareStatement("SELECT name FROM sqlite_master WHERE type='table' AND name=?;")) {
				tableSelector.setString(1, tableName);
				try (final ResultSet tableResponse = tableSelector.executeQuery()) {
					if (tableResponse == null) {
						return false;
					}
					// The name is bound as a parameter, so any single matching row in sqlite_master means
					// the table exists.
					while (tableResponse.next()) {
						return true;
					}
				}
			}
		} catch (final SQLException e) {
			log.error("doesTableExist: an sql exception occured",e);
			return false;
		}
		return false;
	}

	/**
	 * Initialize the tables if necessary
	 *
	 */
	public abstract void initTablesIfNecessary();

}
