/*
 * Carries everything needed to render and store one map tile: its position and extents, zoom and
 * scale, configuration, services passed in by the caller, and objects made fresh for each request.
 * The constructor derives the Mercator extent from the lat/lon box, and it sizes the pixel box and
 * the layered render image from the outputter's tile size. Renderers draw into the render image.
 * saveRenderedImage then hands the whole request to the output queue, and cleanup frees the image
 * and drops the geometry and configuration references. Setters change single fields and recompute
 * nothing.
 */
package de.zalbeza.maprender.request;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmMapAccessor;
import de.zalbeza.maprender.datasource.IRenderDatasource;
import de.zalbeza.maprender.datasource.osm.PostgresCache;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.licenselib.LicenseContainer;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.metrics.PerformanceMetrics;
import de.zalbeza.maprender.metrics.ThreadPerformanceMetrics;
import de.zalbeza.maprender.renderer.blocking.RenderOverlapManager;
import de.zalbeza.maprender.renderer.progress.RenderProgressTracking;
import de.zalbeza.maprender.resources.ConnectableResourceManager;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.kml.KmlFileCache;
import de.zalbeza.maprender.resources.output.RenderOutputQueue;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

public class RenderRequest {

    /**
     * Position of this request among all requests of the run; toString shows it together with
     * totalRenderRequests as "n of total".
     */
    private long renderRequestNumber;
    private long totalRenderRequests;
    /**
     * The same numbering restricted to the current zoom level, with that level's request count and
     * start timestamp stored beside it.
     */
    private long zoomLevelRenderRequestNumber;
    private long zoomLevelStartTimestampNanos;
    private long totalZoomLevelRenderRequests;
    private OsmMapAccessor osmMap;
    private BoundingBox boundingBoxLatLon;
    /**
     * Derived once in the constructor from boundingBoxLatLon; setBoundingBoxLatLon leaves it
     * unchanged, so moving the tile needs both setters.
     */
    private BoundingBox boundingBoxMercator;
    /**
     * Tile extent in pixels, built from 0.0 and the tile size (256 for a 256 pixel tile) and
     * handed out only as a clone.
     */
    private BoundingBox boundingBoxPixel;
    private RenderRequestZoomInfo zoomInfo;
    private double scaleDenominator;
    private RenderConfiguration renderConfiguration;
    private Point tileIndex;
    private RenderImage renderImage;
    private GeoCalculator geoCalculator;
    /**
     * Both query strings stay null until their setters are called; nothing in this class builds
     * them.
     */
    private String capsulatedQuery;
    private String capsulatedQueryBBox;
    private RenderOverlapManager renderOverlapManager;
    private PerformanceMetrics performanceMetrics;
    private ThreadPerformanceMetrics threadPerformanceMetrics;
    private IRenderDatasource datasource;
    private KmlFileCache kmlFileCache;
    private ConnectableResourceManager connectableResourceManager;
    private RenderRequestJobProgress jobProgressMonitor;
    private RenderOutputQueue renderOutputQueue;
    private AbstractMapTileOutput tileOutputter;
    private LicenseContainer license;
    private RenderProgressTracking renderProgressTracking;
    private HeightTileAccessor heightTileAccessor;
    private PostgresCache postgresCache;

    public RenderRequest(OsmMapAccessor osmMap, RenderRequestZoomInfo zoomInfo, BoundingBox boundingBoxLatLon,
            double scaleDenominator, Point tileIndex, RenderConfiguration renderConfiguration, long renderRequestNumber,
            long totalRenderRequests, long zoomLevelRenderRequestNumber, long zoomLevelStartTimestampNanos,
            long totalZoomLevelRenderRequests, HeightTileAccessor heightTileAccessor,
            PerformanceMetrics performanceMetrics, IRenderDatasource datasource, KmlFileCache kmlFileCache,
            ConnectableResourceManager connectableResourceManager, RenderRequestJobProgress jobProgressMonitor,
            RenderOutputQueue renderOutputQueue, AbstractMapTileOutput tileOutputter, LicenseContainer license,
            RenderProgressTracking renderProgressTracking, PostgresCache postgresCache) {
        this.osmMap = osmMap;
        this.zoomInfo = zoomInfo;
        this.scaleDenominator = scaleDenominator;
        this.boundingBoxLatLon = boundingBoxLatLon;
        this.renderConfiguration = renderConfiguration;
        this.tileIndex = tileIndex;
        this.geoCalculator = new GeoCalculator();
        this.boundingBoxMercator = geoCalculator.convertLatLonToMercator(boundingBoxLatLon);
        // Reads the tile size from the tileOutputter parameter, because the field is only assigned
        // further down; RenderImage casts the long size to int.
        this.boundingBoxPixel = new BoundingBox(0.0, tileOutputter.getTileSize(), tileOutputter.getTileSize(), 0.0);
        this.renderImage = new RenderImage(osmMap, tileOutputter.getTileSize());
        this.renderOverlapManager = new RenderOverlapManager();
        this.renderRequestNumber = renderRequestNumber;
        this.totalRenderRequests = totalRenderRequests;
        this.zoomLevelRenderRequestNumber = zoomLevelRenderRequestNumber;
        this.zoomLevelStartTimestampNanos = zoomLevelStartTimestampNanos;
        this.totalZoomLevelRenderRequests = totalZoomLevelRenderRequests;
        this.performanceMetrics = performanceMetrics;
        // GeoCalculator, RenderImage, RenderOverlapManager and ThreadPerformanceMetrics are new
        // for each request, so they are not shared between requests. performanceMetrics and the
        // other services are whatever the caller passes in.
        this.threadPerformanceMetrics = new ThreadPerformanceMetrics();
        this.datasource = datasource;
        this.kmlFileCache = kmlFileCache;
        this.connectableResourceManager = connectableResourceManager;
        this.jobProgressMonitor = jobProgressMonitor;
        this.renderOutputQueue = renderOutputQueue;
        this.tileOutputter = tileOutputter;
        this.license = license;
        this.renderProgressTracking = renderProgressTracking;
        this.heightTileAccessor = heightTileAccessor;
        this.postgresCache = postgresCache;
    }

    public double getScaleDenominator() {
        return scaleDenominator;
    }

    public void setScaleDenominator(double scaleDenominator) {
        this.scaleDenominator = scaleDenominator;
    }

    public void saveRenderedImage() {

        // Hands over the whole request rather than only the image; the render image it refers to
        // stays usable only until cleanup runs.
        renderOutputQueue.persistAllTiles(this);
    }

    public OsmMapAccessor getOsmMap() {
        return osmMap;
    }

    public void setOsmMap(OsmMapAccessor osmMap) {
        this.osmMap = osmMap;
    }

    public BoundingBox getBoundingBoxLatLon() {
        return boundingBoxLatLon;
    }

    public void setBoundingBoxLatLon(BoundingBox boundingBoxLatLon) {
        this.boundingBoxLatLon = boundingBoxLatLon;
    }

    public BoundingBox getBoundingBoxMercator() {
        return boundingBoxMercator;
    }

    public BoundingBox getBoundingBoxPixel() {
        // Returns clone() rather than the field, so callers can shrink or shift their box without
        // changing the stored tile extent.
        return boundingBoxPixel.clone();
    }

    public void setBoundingBoxMercator(BoundingBox boundingBoxMercator) {
        this.boundingBoxMercator = boundingBoxMercator;
    }

    public RenderRequestZoomInfo getZoomInfo() {
        return zoomInfo;
    }

    public RenderConfiguration getRenderConfiguration() {
        return renderConfiguration;
    }

    public Point getTileIndex() {
        return tileIndex;
    }

    public void setTileIndex(Point tileIndex) {
        this.tileIndex = tileIndex;
    }

    public void setRenderConfiguration(RenderConfiguration renderConfiguration) {
        this.renderConfiguration = renderConfiguration;
    }

    public RenderImage getRenderImage() {
        return renderImage;
    }

    public void setRenderImage(RenderImage renderImage) {
        // Replacing the image does not clean up the previous one; cleanup frees only the image
        // that is current when it runs.
        this.renderImage = renderImage;
    }

    public GeoCalculator getGeoCalculator() {
        return geoCalculator;
    }

    public String getCapsulatedQuery() {
        return capsulatedQuery;
    }

    public void setCapsulatedQuery(String capsulatedQuery) {
        this.capsulatedQuery = capsulatedQuery;
    }

    public String getCapsulatedQueryBBox() {
        return capsulatedQueryBBox;
    }

    public void setCapsulatedQueryBBox(String capsulatedQueryBBox) {
        this.capsulatedQueryBBox = capsulatedQueryBBox;
    }

    public RenderOverlapManager getRenderOverlapManager() {
        return renderOverlapManager;
    }

    public long getRenderRequestNumber() {
        return renderRequestNumber;
    }

    public long getTotalRenderRequests() {
        return totalRenderRequests;
    }

    public HeightTileAccessor getHeightTileAccessor() {
        return heightTileAccessor;
    }

    public void setHeightTileAccessor(HeightTileAccessor heightTileAccessor) {
        this.heightTileAccessor = heightTileAccessor;
    }

    public long getZoomLevelRenderRequestNumber() {
        return zoomLevelRenderRequestNumber;
    }

    public long getTotalZoomLevelRenderRequests() {
        return totalZoomLevelRenderRequests;
    }

    public ThreadPerformanceMetrics getThreadPerformanceMetrics() {
        return threadPerformanceMetrics;
    }

    public PerformanceMetrics getPerformanceMetrics() {
        return performanceMetrics;
    }

    public IRenderDatasource getDatasource() {
        return datasource;
    }

    public long getZoomLevelStartTimestampNanos() {
        return zoomLevelStartTimestampNanos;
    }

    public KmlFileCache getKmlFileCache() {
        return kmlFileCache;
    }

    public ConnectableResourceManager getConnectableResourceManager() {
        return connectableResourceManager;
    }

    public RenderRequestJobProgress getJobProgressMonitor() {
        return jobProgressMonitor;
    }

    public AbstractMapTileOutput getTileOutputter() {
        return tileOutputter;
    }

    public LicenseContainer getLicense() {
        return license;
    }

    public RenderProgressTracking getRenderProgressTracking() {
        return renderProgressTracking;
    }

    public PostgresCache getPostgresCache() {
        return postgresCache;
    }

    public void cleanup() {
        // Drops the geometry, configuration and helper references and frees every layer of the
        // render image, including the base. Zoom info, counters and services stay set, so toString
        // still works but shows null for the lat/lon box and the tile index. A second call throws
        // NullPointerException because renderImage is already null.
        osmMap = null;
        boundingBoxLatLon = null;
        renderConfiguration = null;
        tileIndex = null;
        geoCalculator = null;
        boundingBoxMercator = null;
        renderImage.cleanup();
        renderImage = null;
    }

    @Override
    public String toString() {
        // Lists only the position, zoom info, lat/lon box, scale and tile index; the services and
        // the image are left out.
        return "RenderRequest[" + renderRequestNumber + " of " + totalRenderRequests + ", zoomInfo=" + zoomInfo
                + ", boundingBoxLatLon=" + boundingBoxLatLon + ", scaleDenominator=" + scaleDenominator + ", tileIndex="
                + tileIndex + "]";
    }

}
