/*
 * Resolves the SQLite database file path from the render configuration for the inherited connect
 * logic. The data targets section is checked first and the data sources section only when data
 * targets have no sqlite entry. Finding either sets isConfigured, so callers can tell a real path
 * from the null fallback.
 */
package de.zalbeza.maprender.resources.sqlitedb;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationDataTargets;
import de.zalbeza.maprender.config.xml.RenderConfigurationDatasources;
import de.zalbeza.maprender.config.xml.RenderConfigurationSqlitedb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Utility class that provides the methods to connect to and disconnect from an SqLiteDB 
 */
public class SqLiteDbConnector extends AbstractSqLiteDbConnector {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Constructs the connector from the provided RenderConfiguration
	 * @param configuration
	 */
	public SqLiteDbConnector(RenderConfiguration configuration) {
		super(configuration);
	}
	
	/**
	 * Runs from the superclass constructor, before this class's own field initializers, so the log
	 * field declared here is still null at that point.
	 */
	@Override
	protected String getFileFromConfiguration(RenderConfiguration configuration) {
		RenderConfigurationDataTargets dataTargets = configuration.getMaprenderConfiguration().getDatatargets();
		if(dataTargets != null){
			RenderConfigurationSqlitedb sqlitedbConfig = dataTargets.getSqLiteDb();
			if(sqlitedbConfig != null){
				this.isConfigured = true;
				return sqlitedbConfig.getFile();
			}
		}
		RenderConfigurationDatasources datasources = configuration.getMaprenderConfiguration().getDatasources();
		if(datasources != null){
			RenderConfigurationSqlitedb sqlitedbConfig = datasources.getSqLiteDb();
			if(sqlitedbConfig != null){
				this.isConfigured = true;
				return sqlitedbConfig.getFile();
			}
		}
		// Neither section holds sqlite settings, so isConfigured stays false and the file path is
		// null.
		return null;
	}
}
