/*
 * Contract for a database source: connect with a thread count, hand out connections and requests,
 * inspect and disconnect.
 */
package de.zalbeza.maprender.datasource;

import java.sql.Connection;
import java.util.Optional;

public interface IRenderDatasource {

	public DatasourceRequest getNewRequest();

	public void connect(int threadCount) throws DatasourceException;

	public void disconnect();

	public Optional<Connection> getConnection();

	public boolean inspectConnection(Optional<Connection> connection);

}
