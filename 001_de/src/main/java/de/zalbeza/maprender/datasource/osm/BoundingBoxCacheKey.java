/*
 * Keys cached query results by a query key string plus a bounding box. Two keys count as equal
 * when their strings match and either box contains the other, so a lookup can hit an entry stored
 * for a nested box.
 */
package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.geom.BoundingBox;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BoundingBoxCacheKey {

    /** The bounding box for which the cache entry contains data */
    private BoundingBox bbox = null;

    /** The prepared sql statement string that generated the query for this bounding box */
    private String cachingKeyFromSqlQuery = null;


    public BoundingBoxCacheKey(String cachingKeyFromSqlQuery, BoundingBox bbox)
    {
        this.bbox = bbox;
        this.cachingKeyFromSqlQuery = cachingKeyFromSqlQuery;
    }


    public BoundingBox getBoundingBox()
    {
        return bbox;
    }

    public String getCachingKeyFromSqlQuery()
    {
        return cachingKeyFromSqlQuery;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (obj != null &&
            obj instanceof BoundingBoxCacheKey)
        {
            BoundingBoxCacheKey otherKey = (BoundingBoxCacheKey) obj;
            BoundingBox otherBBox = otherKey.getBoundingBox();
            String cachingKeyFromSqlQueryOther = otherKey.getCachingKeyFromSqlQuery();

            // Containment is checked both ways. For example, a key for a box spanning 0..10 equals
            // one for a box spanning 2..5 with the same query string.
            if (cachingKeyFromSqlQuery.equals(cachingKeyFromSqlQueryOther) &&
                    (otherBBox.contains(bbox) || bbox.contains(otherBBox)))
            {
                return true;
            }
        }

        return false;
    }


    @Override
    public int hashCode()
    {
        // Combines the box's hash with the query string, using the fixed seeds 17 and 37.
        return new HashCodeBuilder(17, 37).
                append(bbox.hashCode()).
                append(cachingKeyFromSqlQuery).
                toHashCode();
    }
}
