/*
 * Collects the resources a render run needs from its configuration, connects or disconnects them
 * as one group, and hands single ones out by class. Callers are expected to register first,
 * connect before use and disconnect afterwards. The list is never cleared, so a second
 * registration adds a second set of entries. Connect and disconnect walk the list in registration
 * order, which always starts with the PostgreSQL cache.
 */
package de.zalbeza.maprender.resources;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationDataTargets;
import de.zalbeza.maprender.config.xml.RenderConfigurationDatasources;
import de.zalbeza.maprender.config.xml.RenderConfigurationFtp;
import de.zalbeza.maprender.config.xml.RenderConfigurationSqlitedb;
import de.zalbeza.maprender.datasource.osm.PostgresCache;
import de.zalbeza.maprender.resources.ftp.FtpConnector;
import de.zalbeza.maprender.resources.sqlitedb.SqLiteDbConnector;

import java.util.ArrayList;

/**
 * Manages connectable resources. Which are: PostgreSQL database, FTP server, SQL lite db server, etc.
 *
 */
public class ConnectableResourceManager {

	/**
	 * Registration order is the order of connect and disconnect calls, and it decides which entry
	 * a class lookup finds first.
	 */
	private ArrayList<AbstractConnectableResource> connectableResources = new ArrayList<AbstractConnectableResource>();

	/**
	 * Register all needed connectable resources depending on the configuration. The PostgreSQL connection is always there.
	 */
	public void registerConnectableResources(RenderConfiguration inputConfiguration) {
		PostgresCache postgresCache = new PostgresCache();
		connectableResources.add(postgresCache);

		RenderConfigurationDataTargets dataTargets = inputConfiguration.getMaprenderConfiguration().getDatatargets();
		if (dataTargets != null) {
			RenderConfigurationFtp ftpConfig = dataTargets.getFtp();
			if (ftpConfig != null) {
				FtpConnector ftpConnector = new FtpConnector(inputConfiguration);
				connectableResources.add(ftpConnector);
			}
			RenderConfigurationSqlitedb sqlitedbConfig = dataTargets.getSqLiteDb();
			if (sqlitedbConfig != null) {
				SqLiteDbConnector sqlitedbConnector = new SqLiteDbConnector(inputConfiguration);
				connectableResources.add(sqlitedbConnector);
			}
		}

		// A SQLite database configured under both data targets and data sources gives two separate
		// connectors of the same class.
		RenderConfigurationDatasources datasources = inputConfiguration.getMaprenderConfiguration().getDatasources();
		if (datasources != null) {
			RenderConfigurationSqlitedb sqlitedbConfig = datasources.getSqLiteDb();
			if (sqlitedbConfig != null) {
				SqLiteDbConnector sqlitedbConnector = new SqLiteDbConnector(inputConfiguration);
				connectableResources.add(sqlitedbConnector);
			}
		}
	}

	/**
	 * Stops at the first resource whose connect throws; resources earlier in the list stay
	 * connected and later ones are not tried.
	 */
	public void connectAllConnectableResources() throws Exception {
		for (AbstractConnectableResource connector : this.connectableResources) {
			connector.connect();
		}
	}

	public void disconnectAllConnectableResources() {
		for (AbstractConnectableResource connector : this.connectableResources) {
			connector.disconnect();
		}
	}

	/**
	 * Returns the registered resource whose class matches the given class, or null if there is none.
	 */
	public AbstractConnectableResource getConnectableResource(Class<? extends AbstractConnectableResource> connectorClass) {
		// Matching is by exact runtime class name, so a subclass of the requested class is not
		// found. With two SQLite connectors, the one registered from the data targets comes first
		// and is returned.
		String typeName = connectorClass.getTypeName();
		for (AbstractConnectableResource connector : this.connectableResources) {
			String currentTypeName = connector.getClass().getTypeName();
			if (currentTypeName.equals(typeName)) {
				return connector;
			}
		}
		return null;
	}

}
