package de.zalbeza.maprender.renderer.progress;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.request.RenderRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records per-tile render state in an SQLite db configured per job. Without a working connection
 * every tile counts as needing rendering.
 */
public class RenderProgressTracking {

    protected Logger log = LoggerFactory.getLogger(getClass());

    RenderProgressTrackingSqLiteConnector connector;
    RenderProgressTrackingSqLiteAccessor accessor;
    RenderConfigurationJob job;

    boolean isTrackingConfigured = false;
    boolean isTrackingConnectionAvailable = false;

    public RenderProgressTracking(final RenderConfiguration renderConfiguration,
            final RenderConfigurationJob job) {
        connector = new RenderProgressTrackingSqLiteConnector(renderConfiguration, job);
        // Tracking counts as configured only when the connector resolved a db file path.
        isTrackingConfigured = connector.getFile() != null;
        this.job = job;
    }

    public boolean isTrackingConfigured() {
        return isTrackingConfigured;
    }

    public boolean isTrackingConnectionAvailable() {
        return isTrackingConnectionAvailable;
    }

    public void startTracking() {
        // Failures are logged, not thrown. The flag then stays false and callers render
        // everything.
        try {
            connector.connect();
            accessor = new RenderProgressTrackingSqLiteAccessor(connector);
            accessor.initTablesIfNecessary();
            isTrackingConnectionAvailable = true;
        } catch (Exception e) {
            log.error("startTracking: could not establish tracking db connection. "
                    + "Tracking will not be available. ", e);
        }
    }

    public void stopTracking() {
        // Cleared before disconnecting so calls made afterwards return early instead of using the
        // closed connection.
        isTrackingConnectionAvailable = false;
        connector.disconnect();
    }

    public void trackRenderRequestCompleted(final RenderRequest renderRequest) {
        if (!isTrackingConnectionAvailable) {
            return;
        }
        if (accessor != null) {
            // Tile index and zoom are doubles truncated to int, e.g. 3.9 becomes 3.
            accessor.setRendered((int) renderRequest.getTileIndex().getX(),
                    (int) renderRequest.getTileIndex().getY(),
                    (int) renderRequest.getZoomInfo().getZoom(), true);
        }
    }

    /**
     * 
     * complete: marks the tile as rendered.
     * 
     * 
     * @param x
     * @param y
     * @param zoom
     */
    public void trackRenderRequestComplete(final int x, final int y, final int zoom) {
        if (!isTrackingConnectionAvailable) {
            return;
        }
        if (accessor != null) {
            accessor.setRendered(x, y, zoom, true);
        }
    }

    /**
     * 
     * incomplete: marks the tile as not rendered.
     * 
     * 
     * @param x
     * @param y
     * @param zoom
     */
    public void trackRenderRequestIncomplete(final int x, final int y, final int zoom) {
        if (!isTrackingConnectionAvailable) {
            return;
        }
        if (accessor != null) {
            accessor.setRendered(x, y, zoom, false);
        }
    }

    /**
     * 
     * Checks if a tile must be rendered and return true when necessary
     * 
     * 
     * @param x
     * @param y
     * @param zoom
     * @return true if the tile must be rendered
     */
    public boolean isTileRenderingRequired(final double x, final double y, final double zoom) {
        if (!isTrackingConnectionAvailable) {
            return true;
        }
        // A skip job reports nothing to render, but only while connected; without tracking the
        // skip setting has no effect here.
        if (job.isSkip()) {
            return false;
        }
        if (accessor != null) {
            return !accessor.isRendered((int) x, (int) y, (int) zoom);
        }
        // Not reached while connected, since the accessor is created before the flag is set.
        return false;
    }

    /**
     * Checks if a zoom level must be rendered and return true when necessary
     * 
     * @param zoom
     * @param expectedCount
     * @param tileIndexLeft
     * @param tileIndexRight
     * @param tileIndexTop
     * @param tileIndexBottom
     * @return true if the zoom level must be rendered
     */
    public boolean isZoomLevelRenderingRequired(final double zoom, final long expectedCount,
            final int tileIndexLeft, final int tileIndexRight, final int tileIndexTop,
            final int tileIndexBottom) {
        if (!isTrackingConnectionAvailable) {
            return true;
        }
        if (job.isSkip()) {
            return false;
        }
        if (accessor != null) {
            // A zoom level counts as done once the rendered tiles inside the inclusive rectangle
            // reach expectedCount.
            return !accessor.isRendered((int) zoom, expectedCount, tileIndexLeft, tileIndexRight,
                    tileIndexTop,
                    tileIndexBottom);
        }
        return false;
    }

    /**
     * return the count of already rendered tiles within a min-maxed range
     * 
     * @param zoom
     * @param tileIndexLeft
     * @param tileIndexRight
     * @param tileIndexTop
     * @param tileIndexBottom
     * @return the count of rendered tiles
     */
    public long getRenderedCount(final int zoom, final int tileIndexLeft, final int tileIndexRight,
            final int tileIndexTop, final int tileIndexBottom) {
        if (!isTrackingConnectionAvailable) {
            // Without tracking nothing counts as rendered.
            return 0;
        }
        if (accessor != null) {
            return accessor.getRenderedCount(zoom, tileIndexLeft, tileIndexRight, tileIndexTop,
                    tileIndexBottom);
        }
        return 0;
    }

}
