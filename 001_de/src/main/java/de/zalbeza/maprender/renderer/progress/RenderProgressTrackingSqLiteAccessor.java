package de.zalbeza.maprender.renderer.progress;

import de.zalbeza.maprender.resources.sqlitedb.AbstractSqLiteDbAccessor;
import de.zalbeza.maprender.resources.sqlitedb.AbstractSqLiteDbConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderProgressTrackingSqLiteAccessor extends AbstractSqLiteDbAccessor {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Kept per instance, so each new accessor checks the table once again.
     */
    private boolean dbIsInitialized = false;

    public RenderProgressTrackingSqLiteAccessor(
            final AbstractSqLiteDbConnector connectorProvider) {
        super(connectorProvider);
    }

    private void createTableTiles() {
        String createSql = "CREATE TABLE tiles (x INTEGER,y INTEGER,z INTEGER,rendered BOOLEAN,"
                +
                "PRIMARY KEY (x, y, z));";
        executeSql(createSql);
    }

    @Override
    public void initTablesIfNecessary() {
        if (!dbIsInitialized) {
            log.info("initTablesIfNecessary: initializing sqlite db");
            setPragmas();
            // The table is created only when missing, so progress already stored in the file is
            // kept.
            boolean tableTilesExists = doesTableExist("tiles");
            if (!tableTilesExists) {
                log.info("initTablesIfNecessary: creating sqlite tables");
                createTableTiles();

                log.info("initTablesIfNecessary: created sqlite tables");
            }
            dbIsInitialized = true;
        }
    }

    /**
     * insert or replace an entry with x, y, z and rendered=completed
     * 
     * @param x
     * @param y
     * @param zoom
     * @param completed
     */
    public void setRendered(final int x, final int y, final int zoom, final boolean completed) {
        Connection connection = connectorProvider.getConnection();
        // Replaces any existing row for the same x, y and z, so the latest call decides the tile's
        // state.
        String sqlMetadata = "INSERT OR REPLACE INTO tiles(x,y,z,rendered) VALUES(?,?,?,?);";
        PreparedStatement pstmt = null;
        try {
            // A null or closed connection makes this call do nothing, without logging.
            if (connection != null && !connection.isClosed()) {
                pstmt = connection.prepareStatement(sqlMetadata);

                pstmt.setInt(1, x);
                pstmt.setInt(2, y);
                pstmt.setInt(3, zoom);
                pstmt.setBoolean(4, completed);
                pstmt.executeUpdate();

                try {
                    connection.commit();
                } catch (SQLException e) {
                }
            }
        } catch (SQLException e) {
            log.error("setRendered: an sql exception occured", e);
        } finally {
            try {
                if (pstmt != null && !pstmt.isClosed()) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("setRendered: Could not close prepared statement", e);
            }
        }
    }

    public boolean isRendered(final int x, final int y,
            final int zoom) {
        Connection connection = connectorProvider.getConnection();
        String sqlMetadata = "SELECT rendered FROM tiles " +
                "WHERE x=? AND y=? AND z=?;";
        PreparedStatement pstmt = null;
        try {
            if (connection != null && !connection.isClosed()) {

                pstmt = connection.prepareStatement(sqlMetadata);
                pstmt.setInt(1, x);
                pstmt.setInt(2, y);
                pstmt.setInt(3, zoom);

                ResultSet resultSet = pstmt.executeQuery();
                // A tile with no row counts as not rendered, as does an unusable connection or any
                // exception.
                if (resultSet.next()) {
                    boolean rendered = resultSet.getBoolean("rendered");
                    return rendered;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("isRendered: an exception occured", e);
        } finally {
            try {
                // Closing the statement also closes the result set opened from it, as JDBC
                // specifies, and this runs even after the early return above.
                if (pstmt != null && !pstmt.isClosed()) {
                    pstmt.close();
                }
            } catch (Exception e) {
                log.error("isRendered: Could not close prepared statement", e);
            }
        }
        return false;
    }

    public long getRenderedCount(final int zoom, final int tileIndexLeft, final int tileIndexRight,
            final int tileIndexTop,
            final int tileIndexBottom) {
        Connection connection = connectorProvider.getConnection();
        // Bounds are inclusive: left=2, right=4, top=1, bottom=3 covers up to 3 by 3 = 9 tiles at
        // that zoom. Rows with rendered false are not counted.
        String sqlMetadata = "SELECT count(*) as counted FROM tiles " +
                "WHERE rendered=true AND z=? AND x>=? AND x<=? AND y>=? AND y<=?;";

        PreparedStatement pstmt = null;
        try {
            if (connection != null && !connection.isClosed()) {

                pstmt = connection.prepareStatement(sqlMetadata);
                pstmt.setInt(1, zoom);
                pstmt.setInt(2, tileIndexLeft);
                pstmt.setInt(3, tileIndexRight);
                pstmt.setInt(4, tileIndexTop);
                pstmt.setInt(5, tileIndexBottom);

                ResultSet resultSet = pstmt.executeQuery();
                if (resultSet.next()) {
                    int counted = resultSet.getInt("counted");

                    return counted;
                }
            }
            return 0;
        } catch (SQLException e) {
            log.error("getRenderedCount: an sql exception occured", e);
        } finally {
            try {
                if (pstmt != null && !pstmt.isClosed()) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("getRenderedCount: Could not close prepared statement", e);
            }
        }
        return 0;
    }

    public boolean isRendered(final int zoom, final long expectedCount, final int tileIndexLeft,
            final int tileIndexRight,
            final int tileIndexTop, final int tileIndexBottom) {

        long renderedCount = getRenderedCount(zoom, tileIndexLeft, tileIndexRight, tileIndexTop,
                tileIndexBottom);

        // Compares with >=, so an expectedCount of 0 or less always reports rendered. A failed
        // count, which returns 0, reports not rendered for any positive expectation.
        return renderedCount >= expectedCount;
    }

}
