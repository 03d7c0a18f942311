package de.zalbeza.maprender.datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one pooled connection from construction until releaseConnection(). Results are meant to be
 * freed with closeResultSet() first.
 */
public class DatasourceRequest {
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Only the statement from the latest createResultSet() call is kept, and closeResultSet()
	 * closes that one.
	 */
	private PreparedStatement pStatement;
	private ResultSet resultSet;
	private Optional<Connection> connection;

	/**
	 * Create a new instance providing a connection to execute queries. The
	 * connection has to be closed by releaseConnection() after usage.
	 * 
	 * @param datasource
	 */
	public DatasourceRequest(IRenderDatasource datasource) {
		super();
		this.connection = datasource.getConnection();
	}

	public Optional<Connection> getConnection() {
		return connection;
	}

	/**
	 * Either returns the result or throws. An empty Optional only means the driver returned a null
	 * result set.
	 */
	public Optional<ResultSet> createResultSet(String query) {
		log.debug("createResultSet: " + query);
		Optional<ResultSet> result = Optional.empty();
		if (this.connection.isPresent()) {
			Connection con = this.connection.get();
			PreparedStatement statement = null;
			try {
				query = escapeQueryForPreparedStatement(query);
				// A scroll-insensitive, read-only cursor lets callers move around and call
				// getRow() without the data changing underneath them.
				statement = con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				pStatement = statement;
				// Rows are fetched 1000 at a time instead of loading the whole result at once.
				pStatement.setFetchSize(1000);
				resultSet = pStatement.executeQuery();
				result = Optional.ofNullable(resultSet);
			} catch (SQLException e) {
				log.error("createResultSet: Error during executing query: " + query, e);
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e2) {
						log.error("createResultSet: Error during closing of Statement", e2);
					}
				}
				try {
					// After a failure the connection is rolled back so it can be reused; a failed
					// rollback is only logged.
					con.rollback();
				} catch (SQLException e1) {
					log.error("createResultSet: could not rollback query: " + query, e1);
				}
				throw new RuntimeException("createResultSet: could not create resultset");
			}
			log.debug("createResultSet: returning result: " + result);
		} else {
			log.warn("createResultSet: no connection");
			throw new RuntimeException(
					"createResultSet: could not create resultset because no connection was available");
		}
		return result;
	}

	public void closeResultSet(ResultSet resultSet) {
		log.debug("closeResultSet: " + resultSet);
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				log.error("closeResultSet: Error during closing of ResultSet", e);
			}
			try {
				if (pStatement != null)
					pStatement.close();
			} catch (SQLException e) {
				log.error("closeResultSet: Error during closing of Statement", e);
			}
		}
	}

	/**
	 * Closing the connection has to be done manually after opening a request with
	 * createResultSet()/closeResultSet().
	 */
	public void releaseConnection() {
		if (this.connection.isPresent()) {
			try {
				this.connection.get().close();
			} catch (SQLException ex) {
				log.error("releaseConnection: could not release connection", ex);
			}
		}
	}

	/**
	 * Each single ? has to be replaced by ?? to be recognized as an escaped '?'
	 * which is not a placeholder of the prepared statement.
	 * 
	 * @param query
	 * @return
	 */
	private String escapeQueryForPreparedStatement(String query) {
		// No parameters are ever bound, so every '?' is literal. For example "a ? b" becomes "a ??
		// b".
		return query.replaceAll("\\?", "??");
	}
}
