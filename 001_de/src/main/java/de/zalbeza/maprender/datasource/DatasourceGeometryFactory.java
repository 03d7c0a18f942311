/*
 * Turns a geometry string into the matching Postgres geometry object by testing candidate types in
 * a fixed order and taking the first whose isFittingGeometry accepts the string. Line strings,
 * polygons and multipolygons are looked up in and added to the shared PostgresCache, so repeated
 * strings reuse one parsed object, while multi-line strings and points are parsed anew on each
 * call. A parse failure is logged and rethrown as a RuntimeException, and a string no type accepts
 * yields an empty Optional.
 */
package de.zalbeza.maprender.datasource;

import de.zalbeza.maprender.datasource.osm.PostgresCache;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.datasource.osm.PostgresMultiLineString;
import de.zalbeza.maprender.datasource.osm.PostgresMultiPolygon;
import de.zalbeza.maprender.datasource.osm.PostgresPoint;
import de.zalbeza.maprender.datasource.osm.PostgresPolygon;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceGeometryFactory {
	protected static Logger log = LoggerFactory.getLogger(DatasourceGeometryFactory.class);

	public static Optional<IDatasourceGeometry> getFittingGeometry(String geometryString, PostgresCache postgresCache) {
		try {
			// If more than one type accepts a string, the earliest check wins, so reordering these
			// blocks changes results.
			if (PostgresLineString.isFittingGeometry(geometryString)) {
				Optional<IDatasourceGeometry> cachedPostgresLineString = postgresCache.getLineString(geometryString);
				if (cachedPostgresLineString.isPresent()) {
					return cachedPostgresLineString;
				} else {
					PostgresLineString pls = new PostgresLineString(geometryString);
					// Storing the new object lets later calls with the same string return it
					// without parsing again.
					postgresCache.addToCache(pls);
					return Optional.of(pls);
				}
			}
			if (PostgresMultiLineString.isFittingGeometry(geometryString)) {
				return Optional.of(new PostgresMultiLineString(geometryString));
			}
			if (PostgresPoint.isFittingGeometry(geometryString)) {
				return Optional.of(new PostgresPoint(geometryString));
			}
			if (PostgresPolygon.isFittingGeometry(geometryString)) {
				Optional<IDatasourceGeometry> cachedPostgresPolygon = postgresCache.getPolygon(geometryString);
				if (cachedPostgresPolygon.isPresent()) {
					return cachedPostgresPolygon;
				} else {
					PostgresPolygon pp = new PostgresPolygon(geometryString);
					postgresCache.addToCache(pp);
					return Optional.of(pp);
				}
			}
			if (PostgresMultiPolygon.isFittingGeometry(geometryString)) {
				Optional<IDatasourceGeometry> cachedPostgresMultiPolygon = postgresCache.getMultiPolygon(geometryString);
				if (cachedPostgresMultiPolygon.isPresent()) {
					return cachedPostgresMultiPolygon;
				} else {
					PostgresMultiPolygon pmp = new PostgresMultiPolygon(geometryString);
					postgresCache.addToCache(pmp);
					return Optional.of(pmp);
				}
			}
		} catch (Exception e) {
			log.error("getFittingGeometry: could not parse geometry string: " + geometryString, e);
			throw new RuntimeException(e);
		}
		// Reached only when no type accepted the string.
		return Optional.empty();
	}
}
