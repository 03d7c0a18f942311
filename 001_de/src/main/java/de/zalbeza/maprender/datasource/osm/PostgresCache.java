/*
 * Keeps parsed Postgres geometries in three in-memory ehcache caches, one each for polygons,
 * multipolygons and linestrings, keyed by their source geometry string. Result-set caching by
 * query key and bounding box is forwarded to a separate over-caching cache. connect must run
 * before any add or get, because it creates every cache these methods touch; disconnect shuts the
 * cache manager down. A lookup miss returns Optional.empty.
 */
package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.datasource.IDatasourceGeometry;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.resources.AbstractConnectableResource;

import java.sql.ResultSet;
import java.util.Optional;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresCache implements AbstractConnectableResource {

    protected Logger log = LoggerFactory.getLogger(this.getClass());


    /**
     * Names under which connect registers the three caches with the cache manager.
     */
    public static final String CACHE_POSTGRES_POLYGON = "postgresPolygonCache";
    public static final String CACHE_POSTGRES_MULTIPOLYGON = "postgresMultiPolygonCache";
    public static final String CACHE_POSTGRES_LINESTRING = "postgresLineStringCache";


    private Cache postgresPolygonCache = null;

    private Cache postgresMultiPolygonCache = null;

    private Cache postgresLineStringCache = null;

    /**
     * Holds copied query result sets; it is created in connect and kept outside ehcache.
     */
    private PostgresOverCachingCache postgresOverCachingCache = null;


    private CacheManager cacheManager = null;


    @Override
    public void connect() throws Exception
    {
        log.info("connect: starting postgres geometry ehcache");

        // CacheManager.create returns a process-wide singleton manager, so the caches added below
        // live in that shared manager.
        cacheManager = CacheManager.create();

        // Each cache keeps at most 200 entries in memory and evicts the least frequently used one
        // when full, never spilling to disk. It stores and returns the geometry objects themselves
        // rather than copies, so a caller that changes a returned geometry changes the cached one.
        CacheConfiguration postgresPolygonCacheConfig = new CacheConfiguration(CACHE_POSTGRES_POLYGON, 200)
                .copyOnRead(false)
                .copyOnWrite(false)
                .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LFU)
                .overflowToDisk(false)
                .diskPersistent(false);
        postgresPolygonCache = new Cache(postgresPolygonCacheConfig);

        CacheConfiguration postgresMultiPolygonCacheConfig = new CacheConfiguration(CACHE_POSTGRES_MULTIPOLYGON, 200)
                .copyOnRead(false)
                .copyOnWrite(false)
                .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LFU)
                .overflowToDisk(false)
                .diskPersistent(false);
        postgresMultiPolygonCache = new Cache(postgresMultiPolygonCacheConfig);

        CacheConfiguration postgresLineStringCacheConfig = new CacheConfiguration(CACHE_POSTGRES_LINESTRING, 200)
                .copyOnRead(false)
                .copyOnWrite(false)
                .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LFU)
                .overflowToDisk(false)
                .diskPersistent(false);
        postgresLineStringCache = new Cache(postgresLineStringCacheConfig);

        // A cache can be read or written only after it has been added to the manager.
        cacheManager.addCache(postgresPolygonCache);
        cacheManager.addCache(postgresMultiPolygonCache);
        cacheManager.addCache(postgresLineStringCache);

        postgresOverCachingCache = new PostgresOverCachingCache();
    }


    @Override
    public void disconnect()
    {
        log.info("connect: stopping postgres geometry ehcache");

        // Lets disconnect run even when connect never did.
        if (cacheManager != null)
        {
            cacheManager.shutdown();
        }
    }


    /**
     * A null or blank source is not cached, because the source string is the key. A later geometry
     * with the same source replaces the earlier entry; the two overloads below follow the same
     * rule.
     */
    public void addToCache(PostgresPolygon polygon) {
        if (polygon.getSource() != null && ! polygon.getSource().isBlank())
        {
            postgresPolygonCache.put(new Element(polygon.getSource(), polygon));
        }
    }


    public void addToCache(PostgresMultiPolygon multiPolygon) {
        if (multiPolygon.getSource() != null && ! multiPolygon.getSource().isBlank())
        {
            postgresMultiPolygonCache.put(new Element(multiPolygon.getSource(), multiPolygon));
        }
    }


    public void addToCache(PostgresLineString lineString) {
        if (lineString.getSource() != null && ! lineString.getSource().isBlank())
        {
            postgresLineStringCache.put(new Element(lineString.getSource(), lineString));
        }
    }


    /**
     * Delegates to the over-caching cache, which skips the call when a matching key already exists
     * and otherwise copies the rows out of the given result set.
     */
    public void addToCache(String cachingKeyFromSqlQuery, BoundingBox bbox, ResultSet resultSet) {
        postgresOverCachingCache.addToCache(cachingKeyFromSqlQuery, bbox, resultSet);
    }


    /**
     * Looks up by source string. A hit returns the stored object itself, wrapped in an Optional.
     */
    public Optional<IDatasourceGeometry> getPolygon(String source)
    {
        Element result = postgresPolygonCache.get(source);

        if (result != null)
        {
            return Optional.ofNullable((IDatasourceGeometry) result.getObjectValue());
        }
        else
        {
            return Optional.empty();
        }
    }


    public Optional<IDatasourceGeometry> getMultiPolygon(String source)
    {
        Element result = postgresMultiPolygonCache.get(source);

        if (result != null)
        {
            return Optional.ofNullable((IDatasourceGeometry) result.getObjectValue());
        }
        else
        {
            return Optional.empty();
        }
    }


    public Optional<IDatasourceGeometry> getLineString(String source)
    {
        Element result = postgresLineStringCache.get(source);

        if (result != null)
        {
            return Optional.ofNullable((IDatasourceGeometry) result.getObjectValue());
        }
        else
        {
            return Optional.empty();
        }
    }


    /**
     * The returned result set is a fresh copy. Because key equality is by containment, it may hold
     * the rows cached for a larger or smaller box under the same query key.
     */
    public Optional<ResultSet> getResultSet(String cachingKeyFromSqlQuery, BoundingBox bbox)
    {
        return postgresOverCachingCache.getResultSet(cachingKeyFromSqlQuery, bbox);
    }
}
