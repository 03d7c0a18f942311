/*
 * Holds up to 50 copied query result sets in a first-in-first-out ring, each keyed by a query key
 * string and a bounding box. Adding to a full ring drops the oldest entry. Stored rows are copies
 * of the caller's result set, and each hit hands out a further copy, so callers get their own
 * cursor. All three public methods synchronize on the instance, so scans and additions do not
 * interleave.
 */
package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.geom.BoundingBox;

import java.sql.ResultSet;
import java.util.Optional;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class PostgresOverCachingCache {


    private CircularFifoQueue<PostgresOverCachingCacheEntry> cache = new CircularFifoQueue<PostgresOverCachingCacheEntry>(50);


    public synchronized void addToCache(String cachingKeyFromSqlQuery, BoundingBox bbox, ResultSet resultSet)
    {
        // Skips null arguments and any key already matched by an entry. By containment, that
        // includes a box inside or around a cached one with the same query key.
        if (cachingKeyFromSqlQuery != null && bbox != null && resultSet != null &&
            !isInCache(cachingKeyFromSqlQuery, bbox))
        {
            // not that good, make a copy of the resultset! that takes a lot of time!
            try {
                RowSetFactory factory = RowSetProvider.newFactory();
                CachedRowSet rowset = factory.createCachedRowSet();
                // populate reads the rows out of the caller's result set. Any failure here is
                // rethrown unchecked, and nothing is added.
                rowset.populate(resultSet);

                BoundingBoxCacheKey bboxCacheKey = new BoundingBoxCacheKey(cachingKeyFromSqlQuery, bbox);
                PostgresOverCachingCacheEntry entry = new PostgresOverCachingCacheEntry(bboxCacheKey, rowset);

                cache.add(entry);
            } catch (Exception e) {
                throw new RuntimeException("addToCache: Could not create Rowset", e);
            }
        }
    }


    public synchronized Optional<ResultSet> getResultSet(String cachingKeyFromSqlQuery, BoundingBox bbox)
    {
        BoundingBoxCacheKey bboxCacheKey = new BoundingBoxCacheKey(cachingKeyFromSqlQuery, bbox);

        // Scans from the oldest entry and uses the first match.
        for (PostgresOverCachingCacheEntry entry : cache)
        {
            if (entry.getKey().equals(bboxCacheKey))
            {
                // try to return a clone instead of the original
                try
                {
                    // Each hit builds a new rowset from the stored one, so the caller never moves
                    // the stored copy's cursor.
                    RowSetFactory factory = RowSetProvider.newFactory();
                    CachedRowSet rowset = factory.createCachedRowSet();
                    rowset.populate(entry.getValue());

                    // reset the cursor so that the next iteration can start at the beginning of the resultset
                    entry.getValue().beforeFirst();

                    return Optional.ofNullable(rowset);
                } catch (Exception e) {
                    throw new RuntimeException("addToCache: Could not create Rowset", e);
                }
            }
        }

        return Optional.empty();
    }


    /**
     * Uses the same containment match as getResultSet; null arguments give false.
     */
    public synchronized boolean isInCache(String cachingKeyFromSqlQuery, BoundingBox bbox)
    {
        if (cachingKeyFromSqlQuery != null && bbox != null)
        {
            BoundingBoxCacheKey bboxCacheKey = new BoundingBoxCacheKey(cachingKeyFromSqlQuery, bbox);

            for (PostgresOverCachingCacheEntry entry : cache)
            {
                if (entry.getKey().equals(bboxCacheKey))
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * A non-static inner class, so each entry also holds a reference to its enclosing cache.
     */
    public class PostgresOverCachingCacheEntry {

        private BoundingBoxCacheKey key;

        private ResultSet value;


        public PostgresOverCachingCacheEntry(BoundingBoxCacheKey key, ResultSet value)
        {
            this.key = key;
            this.value = value;
        }


        public BoundingBoxCacheKey getKey()
        {
            return key;
        }


        public ResultSet getValue()
        {
            return value;
        }
    }
}
