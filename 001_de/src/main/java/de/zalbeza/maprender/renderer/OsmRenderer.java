package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.RenderConfigurationProcessing;
import de.zalbeza.maprender.config.xml.RenderConfigurationProcessingLayers;
import de.zalbeza.maprender.config.xml.osm.OsmDatasource;
import de.zalbeza.maprender.config.xml.osm.OsmHeightAngleSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightColorSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightFakeDepthSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightLinesSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightProfileSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightReliefSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightRoadSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightSurroundReliefSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmKmlSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmLayer;
import de.zalbeza.maprender.config.xml.osm.OsmLinePatternSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmLineSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmMarkersSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmParameter;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonPatternSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonTileSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.config.xml.osm.OsmShieldSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmStyle;
import de.zalbeza.maprender.config.xml.osm.OsmTextSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmTileSymbolizer;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmLayerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmStyleAccessor;
import de.zalbeza.maprender.config.xml.osm.compop.AbstractOsmStyleImageCompOp;
import de.zalbeza.maprender.config.xml.osm.filter.OsmRuleFilter;
import de.zalbeza.maprender.config.xml.osm.filter.OsmRuleFilterResult;
import de.zalbeza.maprender.config.xml.osm.imagefilter.AbstractOsmStyleImageFilter;
import de.zalbeza.maprender.config.xml.osm.imagefilter.LicenseWatermarkFilter;
import de.zalbeza.maprender.datasource.DBCacheRenderResultSetCache;
import de.zalbeza.maprender.datasource.DatasourceGeometryFactory;
import de.zalbeza.maprender.datasource.DatasourceRequest;
import de.zalbeza.maprender.datasource.FakeRenderResultSetCache;
import de.zalbeza.maprender.datasource.IDatasourceGeometry;
import de.zalbeza.maprender.datasource.RenderResultSetCache;
import de.zalbeza.maprender.datasource.dbcache.DBCache;
import de.zalbeza.maprender.datasource.dbcache.DBCacheEntry;
import de.zalbeza.maprender.datasource.dbcache.DBCacheLayer;
import de.zalbeza.maprender.datasource.dbcache.DBCacheLine;
import de.zalbeza.maprender.datasource.kml.KmlLineString;
import de.zalbeza.maprender.datasource.osm.PostgresCache;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.datasource.osm.PostgresMultiLineString;
import de.zalbeza.maprender.datasource.osm.PostgresMultiPolygon;
import de.zalbeza.maprender.datasource.osm.PostgresPoint;
import de.zalbeza.maprender.datasource.osm.PostgresPolygon;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.licenselib.LicenseContainer;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.metrics.PerformanceMetrics;
import de.zalbeza.maprender.metrics.StopWatch;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.request.RenderRequestJobProgress;
import de.zalbeza.maprender.request.RenderRequestZoomLevelProgress;
import de.zalbeza.maprender.resources.kml.KmlFile;
import de.zalbeza.maprender.resources.kml.KmlFileCache;
import de.zalbeza.maprender.resources.kml.KmlResultSet;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.sqlitedb.SqLiteDbAccessor;
import de.zalbeza.maprender.resources.sqlitedb.SqLiteDbConnector;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmRenderer {

    /**
     * Uses getClass rather than a class literal, so a subclass logs under its own name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Column alias under which the SQL built in createSqlQuery returns ST_AsText of the geometry
     * column. KML rows also put their geometry under this key. renderStyle reads this column from
     * every row to find the geometry to paint.
     */
    public static final String GEOMETRY_FIELD = "rendererOsmGeometry";
    /**
     * Geometry value that renderResult compares against to send a row to paintNoGeometry instead
     * of parsing it. Such rows feed the height, tile-load and KML symbolizers, which do not need a
     * geometry of their own.
     */
    public static final String NO_GEOMETRY = "noGeometry";

    /**
     * Entry point for one tile. Chooses between the SQLite image path and the layer-rendering
     * path, then applies the watermark, saves the image and logs progress. Every metric is
     * recorded only when the processing configuration turns metrics on.
     */
    public void render(RenderRequest renderRequest,
                       DatasourceRequest datasourceRequest) {

        // Every StopWatch and addMetric call below receives this flag, so turning metrics off
        // leaves timing calls in place without recording anything.
        final boolean useMetric = renderRequest.getRenderConfiguration()
                .getMaprenderConfiguration().getProcessing().getMetrics();

        StopWatch logWatch = StopWatch.start(useMetric);
        logWatch.stop(useMetric);
        renderRequest.getThreadPerformanceMetrics().addMetric("tile-render-log",
                logWatch, useMetric);

        // we will cache the osm-data for each tile-layer in order to save it in
        // a db-cache
        DBCache dbCache = new DBCache();
        // A DBCache entry in the datasource configuration switches reading to the cache.
        // renderLayer checks the same condition again and then takes rows from dbCache instead of
        // any datasource.
        boolean useDBCache = false;
        if (renderRequest.getRenderConfiguration()
                        .getMaprenderConfiguration().getDatasources() != null
                && renderRequest.getRenderConfiguration()
                        .getMaprenderConfiguration().getDatasources()
                        .getDbCache() != null) {
            useDBCache = true;
        }
        // Without the configuration entry, dbCache stays the empty instance created above. It is
        // still passed to renderLayer, so a job can fill it and persist it at step (2.).
        if (useDBCache) {
            dbCache = DBCache.load(renderRequest);
        }

        StopWatch renderWatch = StopWatch.start(useMetric);

        // An SQLite datasource replaces rendering completely. Neither the layers nor the debug
        // overlays are drawn, and tile-render-total is not recorded on that path.
        boolean useSqliteDBAsInput = false;
        if (renderRequest.getRenderConfiguration()
                        .getMaprenderConfiguration().getDatasources() != null
                && renderRequest.getRenderConfiguration()
                        .getMaprenderConfiguration().getDatasources()
                        .getSqLiteDb() != null) {
            useSqliteDBAsInput = true;
        }
        if (useSqliteDBAsInput) {
            SqLiteDbConnector sqliteDbConnector = (SqLiteDbConnector) renderRequest
                    .getConnectableResourceManager()
                    .getConnectableResource(SqLiteDbConnector.class);
            SqLiteDbAccessor sqliteDbInputAccessor = new SqLiteDbAccessor(
                    sqliteDbConnector);
            // The watermark and save steps below still run after this call, even if the blob could
            // not be turned into an image.
            extractTileFromSqliteDB(renderRequest, sqliteDbInputAccessor);
        } else {
            // without sqlitedb we start renderer with osm-data
            // (1.) render each layer complete
            for (OsmLayer layer : renderRequest.getOsmMap().getLayers()) {
                // Layers are drawn in list order onto the same image, so a later layer paints over
                // an earlier one.
                renderLayer(layer.getAccessor(), renderRequest, datasourceRequest,
                        dbCache);
            }
            // check if some process-flags are set:
            RenderConfigurationProcessing processing = renderRequest
                    .getRenderConfiguration().getMaprenderConfiguration().getProcessing();
            // debugmeta takes precedence. When both flags are true, only the overlay with
            // coordinates is drawn. A null flag counts as false.
            if (processing.getDebugmeta() != null && processing.getDebugmeta()) {
                paintTileDebugInfos(renderRequest, true);
            } else if (processing.getDebugtiles() != null && processing.getDebugtiles()) {
                paintTileDebugInfos(renderRequest, false);
            }
            renderWatch.stop(useMetric);
            renderRequest.getThreadPerformanceMetrics().addMetric("tile-render-total",
                    renderWatch, useMetric);
            // (2.) save the db-cache
            boolean saveDBCache = renderRequest.getOsmMap().getJob().getOutput()
                    .getDbCache() != null;
            if (saveDBCache) {
                dbCache.persist(renderRequest);
            }
        }

        // (3.) save the image
        StopWatch saveWatch = StopWatch.start(useMetric);
        // The watermark goes onto the base layer before the save, so it ends up in the stored
        // image on both the SQLite and the rendering path.
        addLicenseWatermark(renderRequest);
        renderRequest.saveRenderedImage();
        // Runs after the save, so the progress line is written once the tile has been stored.
        logProgress(renderRequest);
        saveWatch.stop(useMetric);
        renderRequest.getThreadPerformanceMetrics().addMetric("tile-render-save",
                saveWatch, useMetric);
    }

    /**
     * Writes a progress line for every tilelogmodulo-th request, judged by the request number. For
     * example, with a modulo of 100 it logs at requests 0, 100 and 200. The method is synchronized
     * on the renderer instance, so threads that share one renderer cannot interleave their
     * progress reads and log lines.
     */
    private synchronized void logProgress(RenderRequest renderRequest) {
        int tileLogModule = renderRequest.getRenderConfiguration()
                .getMaprenderConfiguration().getProcessing().getTilelogmodulo();
        // The estimate is computed on every call, even when this request is not one that gets
        // logged.
        String remainingTimeZoom = getEstimatedRemainingTimeZoom(renderRequest);

        String jobName = renderRequest.getJobProgressMonitor().getJobName();
        long zoom = (long) renderRequest.getZoomInfo().getZoom();
        RenderRequestZoomLevelProgress zoomProgress = renderRequest
                .getJobProgressMonitor().getZoomLevelProgress(zoom);
        // Adds one to the recorded tile count, so the logged figure includes the tile that has
        // just been saved. For example, with 41 recorded tiles the log reads 42 of the total.
        long zoomProgressDone = zoomProgress.getTilesDone() + 1;
        long zoomProgressCount = zoomProgress.getTilesCount();
        long jobProgressDone = renderRequest.getJobProgressMonitor().getTilesDone()
                + 1;
        long jobProgressCount = renderRequest.getJobProgressMonitor().getTilesCount();
        int parallelThreadsCount = renderRequest.getPerformanceMetrics()
                .getDynamicParallelThreadCount();

        // Uses the request number, not the tiles done, so a run resumed partway through still logs
        // at fixed request intervals.
        if ((renderRequest.getRenderRequestNumber() % tileLogModule) == 0) {
            log.info("job: " + jobName
                    + " / zoom: " + zoom
                    + " / zoomProgress: " + zoomProgressDone + " of "
                    + zoomProgressCount
                    + ", rest: ~" + remainingTimeZoom
                    + " / jobProgress: " + jobProgressDone + " of " + jobProgressCount
                    + " / threads=" + parallelThreadsCount
                    + " / tileIndex=" + renderRequest.getTileIndex()
                    + " / bbox" + renderRequest.getBoundingBoxLatLon()
                    + ", scaleDenom=" + renderRequest.getScaleDenominator()
            );
        }
    }

    /**
     * Copies an already rendered tile out of the SQLite store into the base layer, using the x and
     * y of the tile index and a level derived from the zoom.
     */
    private void extractTileFromSqliteDB(RenderRequest renderRequest,
            SqLiteDbAccessor sqliteDbInputAccessor) {
        // get the requested x,y,level from the renderRequest
        int x = (int) renderRequest.getTileIndex().getX();
        int y = (int) renderRequest.getTileIndex().getY();

        int zoom = (int) renderRequest.getZoomInfo().getZoom();
        // The store is addressed with 17 minus the zoom. For example, zoom 10 reads level 7 and
        // zoom 17 reads level 0.
        int zoomInverted = 17 - zoom;

        byte[] imageBytes = sqliteDbInputAccessor.getTile(x, y, zoomInverted);
        // Any failure while decoding the bytes, including a missing blob, is logged and swallowed.
        // render then continues and saves whatever the base layer holds.
        try {
            renderRequest.getRenderImage().getBaseLayer()
                    .recreateFromByteArray(imageBytes);
        } catch (Exception e) {
            log.error(
                    "extractTileFromSqliteDB: Exception occured when trying to create new image layer from SQLiteDB blob",
                    e);
        }
    }

    /**
     * Both bounds are inclusive. With min 5000 and max 25000, the denominators 5000 and 25000 are
     * inside the range, while 4999 and 25001 are outside.
     */
    private boolean isLayerInScaleDenominator(double currentScaleDenominator,
            double minimumScaleDenominatorLayer, double maximumScaleDenominatorLayer) {
        if (currentScaleDenominator < minimumScaleDenominatorLayer) {
            return false;
        }
        if (currentScaleDenominator > maximumScaleDenominatorLayer) {
            return false;
        }
        return true;
    }

    /**
     * Draws one map layer. It returns early for a configured skip, for a scale outside the layer's
     * range, or for the special names debug and tiles. Otherwise it picks the row source in this
     * order: DBCache configuration, no datasource, KML parameter, then table plus geometry_field.
     */
    private void renderLayer(OsmLayerAccessor layer, RenderRequest renderRequest,
            DatasourceRequest datasourceRequest, DBCache dbCache) {
        final boolean useMetric = renderRequest.getRenderConfiguration()
                .getMaprenderConfiguration().getProcessing().getMetrics();
        Optional<String> optionalLayerName = layer.getName();
        StopWatch layerWatch = StopWatch.start(useMetric);

        // checking performance issues
        long maxSecondsBeforeWarning = 60;
        long timestampLayerStart = System.currentTimeMillis();

        double zoom = renderRequest.getZoomInfo().getZoom();
        RenderConfigurationProcessingLayers processingLayers = renderRequest
                .getRenderConfiguration().getMaprenderConfiguration().getProcessing()
                .getLayers();
        // The skip list is consulted before the scale check, so a skipped layer neither records a
        // metric nor gets any further checks.
        if (processingLayers != null
                && processingLayers.shouldSkipLayer(optionalLayerName)) {
            // skip this layer
            log.debug("renderLayer: skip layer " + optionalLayerName);
            return;
        } else {
            log.debug("renderLayer: render layer " + optionalLayerName);
        }

        // A missing minimum defaults to 0.0 and a missing maximum to Double.MAX_VALUE, so a layer
        // with neither bound is drawn at every scale.
        double minimumScaleDenominatorLayer = layer
                .getFromOptionalOrElse(layer.getMinimumScaleDenominator(), 0.0);
        double maximumScaleDenominatorLayer = layer
                .getFromOptionalOrElse(layer.getMaximumScaleDenominator(), (Double.MAX_VALUE));
        double scaleDenominator = renderRequest.getScaleDenominator();
        boolean hasCollisionElements = layer.hasCollisionElements();
        // An early return here skips the layer metric at the end of the method; the skip-list
        // return above skips it too.
        if (!isLayerInScaleDenominator(scaleDenominator, minimumScaleDenominatorLayer,
                maximumScaleDenominatorLayer)) {
            return;
        }

        // special handling for meta-debug layer
        if (optionalLayerName.isPresent()) {
            if ("debug".equalsIgnoreCase(optionalLayerName.get())) {
                paintTileDebugInfos(renderRequest, true);
                return;
            } else if ("tiles".equalsIgnoreCase(optionalLayerName.get())) {
                paintTileDebugInfos(renderRequest, false);
                return;
            }
        }

        Optional<OsmDatasource> optionalDatasource = layer.getDatasource();
        // Same check as in render. When the configuration has a DBCache, the layer's own
        // datasource, KML file and table settings are never consulted.
        boolean useDBCache = false;
        if (renderRequest.getRenderConfiguration()
                        .getMaprenderConfiguration().getDatasources() != null
                && renderRequest.getRenderConfiguration()
                        .getMaprenderConfiguration().getDatasources()
                        .getDbCache() != null) {
            useDBCache = true;
        }

        if (useDBCache) {
            try {
                // A null result set combined with a non-null cache makes renderStyleFilters read
                // the rows stored for this layer's name.
                renderStyleFilters(renderRequest, layer, null, dbCache);
            } catch (SQLException e) {
                throw new RuntimeException(
                        "renderLayer: could not read ResultSet from cached db file", e);
            }
        } else if (optionalDatasource.isEmpty()) {
            // there are situations where we do not have a data-source:
            // - tile-image
            // - "special" layer like meta-debug info
            try {
                // With both the result set and the cache null, renderStyleFilters evaluates every
                // style once against an empty row. This is how tile-image and other
                // datasource-less layers get drawn.
                renderStyleFilters(renderRequest, layer, null, null);
            } catch (SQLException e) {
                // can't happen since we don't have a resultSet - but compiler wants
                // this catch block - so we need to have it
                throw new RuntimeException(
                        "renderLayer: could not read ResultSet. Which is strange since we should be in the case without datasource.",
                        e);
            }
        } else { // here we have a datasource

            // table/view access
            Optional<OsmParameter> tableParameter = optionalDatasource.get()
                    .findParameter("table");
            Optional<OsmParameter> geometryFieldParameter = optionalDatasource.get()
                    .findParameter("geometry_field");
            // optional KML file
            Optional<OsmParameter> kmlParameter = optionalDatasource.get()
                    .findParameter("kml");

            // The KML branch is chosen before the table branch, so a datasource that also names a
            // table is rendered from the KML file.
            if (kmlParameter.isPresent()) {
                // KML file datasource
                boolean skipRendering = renderRequest.getRenderConfiguration()
                        .getMaprenderConfiguration().getProcessing().isSkiprendering();

                // With skiprendering set, the KML branch does nothing at all. This differs from
                // the Postgres branch, which still stores its rows in the DBCache.
                if (skipRendering == false) {
                    String kmlFileName = kmlParameter.get().getValue();
                    // A null or blank file name stops the tile with an exception. A file missing
                    // from the KmlFileCache (its loader has logged why) skips only this layer.
                    if (kmlFileName == null || kmlFileName.isBlank()) {
                        log.warn(
                                "renderLayer: no kml file is given. This is most likely a misconfiguration.");
                        throw new RuntimeException(
                                "renderLayer: no kml file was given. This is most likely a misconfiguration.");
                    }
                    KmlFileCache kmlFileCache = renderRequest.getKmlFileCache();
                    Optional<KmlFile> optionalKmlFile = kmlFileCache
                            .getKmlFile(kmlFileName);
                    // An absent file ends the method here, so the layer metric is not recorded for
                    // this layer.
                    if (optionalKmlFile.isEmpty()) {
                        log.warn("renderLayer: no KML file available: " + kmlFileName
                                + ". Skip kml rendering of layer.");
                        return;
                    }
                    KmlFile kmlFile = optionalKmlFile.get();
                    KmlResultSet kmlResultSet = new KmlResultSet();
                    // KML has only LineString
                    List<KmlLineString> kmlLineStrings = kmlFile.getKmlLineStrings();
                    // Each line string becomes one row with two columns: the geometry string under
                    // GEOMETRY_FIELD and its styleUrl. Rules can then filter on styleUrl like any
                    // database column.
                    for (KmlLineString kmlLineString : kmlLineStrings) {
                        ArrayList<String> header = new ArrayList<>();
                        header.add(GEOMETRY_FIELD);
                        header.add("styleUrl");

                        ArrayList<String> values = new ArrayList<>();

                        // Here we convert the lat/lon coordinates into a string.
                        // Later this string is read back into an internal datastructure
                        // (PostgresLineString).
                        // This is a bit issy, but it generalizes the rendering
                        // workflow.
                        values.add(kmlLineString
                                .convertToPostgresGeometry(renderRequest.getGeoCalculator()));
                        values.add(kmlLineString.getStyleUrl());
                        kmlResultSet.addEntry(header, values);
                    }

                    try {
                        // Passes dbCache as well, but a non-null result set takes precedence in
                        // renderStyleFilters, so the cache is only carried along here.
                        renderStyleFilters(renderRequest, layer, kmlResultSet,
                                dbCache);
                    } catch (SQLException e) {
                        throw new RuntimeException(
                                "renderLayer: could not reander KmlResultSet", e);
                    }

                }
            } else if (tableParameter.isPresent() && geometryFieldParameter.isPresent()) {
                // postgres datasource-access
                StopWatch dbAccessWatch = StopWatch.start(useMetric);

                AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();
                BoundingBox mercatorTile = renderRequest.getBoundingBoxMercator();
                BoundingBox latLonTile = renderRequest.getBoundingBoxLatLon();

                // Stays equal to the tile unless the layer has collision elements, in which case
                // the query area grows as shown below.
                BoundingBox mercatorTileAdjusted = mercatorTile;
                // if the layer has collision detection (most of the symbolizers have
                // this)
                // then we need to adjust the bbox for the sql-sources, otherwise we
                // can get missing
                // elements in adjacent tiles
                if (hasCollisionElements) {
                    // Extends each side by 1.1 tile widths or heights, so the queried area is 3.2
                    // tiles across. For example, a tile from x=0 to x=1000 becomes -1100 to 2100.
                    // Features just outside the tile still take part in label placement, so
                    // neighbouring tiles make the same collision decisions.
                    mercatorTileAdjusted = new BoundingBox(
                            mercatorTile.getLeft() - 1.1 * mercatorTile.getWidth(),
                            mercatorTile.getBottom() - 1.1 * mercatorTile.getHeight(),
                            mercatorTile.getRight() + 1.1 * mercatorTile.getWidth(),
                            mercatorTile.getTop() + 1.1 * mercatorTile.getHeight());
                }
                // Metres per pixel at the tile centre's latitude. createSqlQuery substitutes it
                // for the pixel_width and pixel_height placeholders.
                double meterPerPixel = tileOutputter.getMeterPerPixel(zoom,
                        latLonTile.getCenter().getY());
                long timestampSqlStart = System.currentTimeMillis();
                String capsulatedQuery = null;
                Optional<ResultSet> result = Optional.empty();
                // over-caching
                boolean useOverCaching = layer.getOverCaching().isPresent();
                // With over-caching, one query covers an area several tiles wide, and its result
                // set is kept in the PostgresCache for later tiles of the same layer.
                if (useOverCaching) {
                    int overCachingFactor = layer.getOverCaching().get();
                    // The growth amounts are based on the adjusted width and height, but they are
                    // applied to a clone of the unadjusted tile. For example, with collision on, a
                    // 1000 m tile and factor 2, increaseBBox receives 6400 for each axis.
                    double bboxWidth = mercatorTileAdjusted.getWidth();
                    double bboxHeight = mercatorTileAdjusted.getHeight();
                    BoundingBox increasedSizeForCacheBBox = mercatorTile.clone();
                    increasedSizeForCacheBBox.increaseBBox(
                            bboxWidth * overCachingFactor,
                            bboxHeight * overCachingFactor);
                    // The query text is built for the enlarged area. Its part before WHERE becomes
                    // the cache key, so tiles of the same layer share one key and are told apart
                    // by the bounding box passed to getResultSet.
                    capsulatedQuery = createSqlQuery(renderRequest,
                            increasedSizeForCacheBBox, zoom, meterPerPixel, tableParameter,
                            geometryFieldParameter);
                    String cachingKeyFromSqlQuery = getCachingKeyFromSqlQuery(
                            capsulatedQuery);
                    Optional<ResultSet> optionalCachedResultSet = renderRequest
                            .getPostgresCache()
                            .getResultSet(cachingKeyFromSqlQuery, mercatorTileAdjusted);
                    // A hit reuses the cached rows without a database call. A miss queries the
                    // enlarged area and stores the result under that area, so later tiles that
                    // fall inside it can be served from the cache.
                    if (optionalCachedResultSet.isPresent()) {
                        result = optionalCachedResultSet;
                    } else {
                        // On a miss, result.get() is called right away to store the set in the
                        // cache, so this path expects createResultSet to return a present value.
                        result = datasourceRequest.createResultSet(capsulatedQuery);
                        renderRequest.getPostgresCache().addToCache(cachingKeyFromSqlQuery,
                                increasedSizeForCacheBBox, result.get());
                    }
                } else {
                    capsulatedQuery = createSqlQuery(renderRequest, mercatorTileAdjusted,
                            zoom, meterPerPixel, tableParameter, geometryFieldParameter);
                    // Without over-caching, each tile queries only its own area, possibly widened
                    // for collisions, and nothing is cached.
                    result = datasourceRequest.createResultSet(capsulatedQuery);
                }
                long timestampSqlStop = System.currentTimeMillis();

                // Millisecond difference turned into seconds; for example, 61500 ms gives 61.5,
                // which is over the 60 s threshold and triggers a warning.
                double durationSqlQuery = (timestampSqlStop - timestampSqlStart)
                        / 1000.0;

                if (durationSqlQuery > maxSecondsBeforeWarning) {
                    String jobName = renderRequest.getJobProgressMonitor().getJobName();
                    log.warn("job: " + jobName
                            + " / zoom: " + zoom
                            + " / long duration of sql query: " + durationSqlQuery
                            + "s, layer=" + layer.getName());
                }

                dbAccessWatch.stop(useMetric);
                renderRequest.getThreadPerformanceMetrics()
                        .addMetric("tile-rendertree-layer-resultset", dbAccessWatch,
                                useMetric);

                // An empty result draws nothing for this layer, but the layer metric is still
                // recorded below.
                if (result.isPresent()) {
                    ResultSet resultSet = result.get();
                    // now we have the rendererOsmGeometry field in the resultset

                    try {
                        long timestampRenderStart = System.currentTimeMillis();
                        // Rows are copied into the DBCache before rendering, and the copy is made
                        // even when skiprendering is set. A job can therefore build a cache
                        // without drawing anything.
                        boolean saveDBCache = renderRequest.getOsmMap().getJob()
                                .getOutput().getDbCache() != null;
                        if (saveDBCache) {
                            addDBCacheLayer(dbCache, resultSet, optionalLayerName);
                        }
                        boolean skipRendering = renderRequest.getRenderConfiguration()
                                .getMaprenderConfiguration().getProcessing().isSkiprendering();
                        if (skipRendering == false) {
                            renderStyleFilters(renderRequest, layer, resultSet, dbCache);
                        }
                        long timestampRenderStop = System.currentTimeMillis();
                        double durationRendering = (timestampRenderStop
                                - timestampRenderStart) / 1000.0;

                        if (durationRendering > maxSecondsBeforeWarning) {
                            String jobName = renderRequest.getJobProgressMonitor()
                                    .getJobName();
                            log.warn("job: " + jobName
                                    + " / zoom: " + (int) zoom
                                    + " / long duration of rendering: "
                                    + durationRendering
                                    + "s, layer=" + layer.getName());
                        }

                    } catch (Throwable e) {
                        throw new RuntimeException(
                                "renderLayer: could not render layer due to an exception. Zoom="
                                        + renderRequest.getZoomInfo().getZoom()
                                        + ", tile=" + renderRequest.getTileIndex(),
                                e);
                    } finally {
                        // The result set is closed even when it came from the PostgresCache. Any
                        // later use of the same set depends on how datasourceRequest treats that
                        // close.
                        datasourceRequest.closeResultSet(resultSet);
                    }
                }
            }
        }
        layerWatch.stop(useMetric);

        long timestampLayerStop = System.currentTimeMillis();
        double durationLayer = (timestampLayerStop - timestampLayerStart) / 1000.0;

        // The per-layer duration goes to debug, while the slow-query and slow-render cases above
        // log at warn.
        if (durationLayer > maxSecondsBeforeWarning) {
            String jobName = renderRequest.getJobProgressMonitor().getJobName();
            log.debug("job: " + jobName
                    + " / zoom: " + zoom
                    + " / long duration of layer: " + durationLayer
                    + "s, layer=" + layer.getName());
        }

        renderRequest.getThreadPerformanceMetrics().addMetric("tile-rendertree-layer",
                layerWatch, useMetric);
    }

    /**
     * Builds the SQL text for a table or subquery value. The geometry is selected as WKT under
     * GEOMETRY_FIELD, alongside all other columns, and rows are limited to those whose geometry
     * bounding box overlaps the given area in EPSG:3857. The query and the envelope string are
     * also stored on the request.
     */
    private String createSqlQuery(RenderRequest renderRequest,
            BoundingBox mercatorTileAdjusted, double zoom, double meterPerPixel,
            Optional<OsmParameter> tableParameter,
            Optional<OsmParameter> geometryFieldParameter) {
        // Envelope text used to fill the bbox placeholder inside the configured table expression.
        // It is also kept on the request as the query's bounding box.
        String bbox = "ST_MakeEnvelope("
                + mercatorTileAdjusted.left
                + "," + mercatorTileAdjusted.bottom
                + "," + mercatorTileAdjusted.right
                + "," + mercatorTileAdjusted.top
                + ",3857)";
        // The table value may be a plain name or a parenthesised subquery with an alias. It is
        // inserted as written after FROM.
        String query = tableParameter.get().getValue();
        String geometryField = geometryFieldParameter.get().getValue();
        // The outer WHERE uses && for a bounding-box overlap test, so a geometry whose box touches
        // the area is returned even if its shape does not reach the tile.
        String capsulatedQuery = "SELECT ST_AsText(" + geometryField +") " + GEOMETRY_FIELD + ", * FROM "
                + query + " WHERE "
                + geometryField + " && ST_MakeEnvelope ("
                + mercatorTileAdjusted.getLeft()
                + ", " + mercatorTileAdjusted.getBottom()
                + ", " + mercatorTileAdjusted.getRight()
                + ", " + mercatorTileAdjusted.getTop()
                + ", " + "3857);";

        // Placeholders are replaced after the outer query is assembled, so they take effect inside
        // the table expression. replaceAll takes regular expressions, which these literal
        // placeholders and numeric replacements satisfy.
        capsulatedQuery = capsulatedQuery.replaceAll("!pixel_width!",
                "" + meterPerPixel);
        capsulatedQuery = capsulatedQuery.replaceAll("!pixel_height!",
                "" + meterPerPixel);
        capsulatedQuery = capsulatedQuery.replaceAll("!scale_denominator!",
                "" + renderRequest.getScaleDenominator());
        // The bbox placeholder becomes the area being queried. With over-caching that is the
        // enlarged area, so a subquery that filters on it returns the same rows the cache entry
        // claims to cover.
        capsulatedQuery = capsulatedQuery.replaceAll("!bbox!", "" + bbox);

        renderRequest.setCapsulatedQuery(capsulatedQuery);
        renderRequest.setCapsulatedQueryBBox(bbox);
        log.debug("renderLayer: capsulatedQueryBBox = " + bbox);
        return capsulatedQuery;
    }

    /**
     * Cuts the query at its last WHERE clause, the one added by createSqlQuery, leaving the SELECT
     * and FROM part as the key. Any placeholder already replaced inside the table expression stays
     * in the key, so a different pixel width or bbox value there produces a different key.
     */
    private String getCachingKeyFromSqlQuery(String capsulatedQuery) {
        return capsulatedQuery.substring(0, capsulatedQuery.lastIndexOf("WHERE "));
    }

    /**
     * Copies every row of the result set into a named DBCacheLayer and adds it to the cache.
     * Layers without a name are not stored, so renderStyleFilters cannot find rows for them later.
     */
    private void addDBCacheLayer(DBCache dbCache, ResultSet resultSet,
            Optional<String> optionalLayerName) throws SQLException {
        if (dbCache != null && resultSet != null && optionalLayerName.isPresent()) {
            DBCacheLayer cacheLayer = new DBCacheLayer(optionalLayerName.orElse(""));
            // Rewinds the cursor, so this copy starts at the first row. It also leaves the cursor
            // at the end, which is why renderStyleFilters rewinds again before rendering.
            resultSet.beforeFirst();
            // Row counter starting at -1 and raised before use, so the first row gets index 0 and
            // a value of -1 after the loop means the set was empty.
            int resultSetRow = -1;
            while (resultSet.next()) {
                resultSetRow++;
                DBCacheLine dbCacheLine = new DBCacheLine(resultSetRow);

                // for each column create a DBCacheEntry
                int columnCount = resultSet.getMetaData().getColumnCount();
                // JDBC columns are numbered from 1, so the loop runs 1 to columnCount inclusive.
                // Each entry keeps its index, SQL type, type name, label and value.
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = resultSet.getMetaData().getColumnLabel(i);
                    int columnType = resultSet.getMetaData().getColumnType(i);
                    String columnTypeName = resultSet.getMetaData().getColumnTypeName(i);

                    // cached DBCacheEntries have the value
                    Object value = resultSet.getObject(columnName);
                    DBCacheEntry dbCacheEntry = new DBCacheEntry(
                            i, columnType, columnTypeName, columnName, value);

                    dbCacheLine.addDBCacheEntry(dbCacheEntry);
                }
                cacheLayer.addCacheLine(dbCacheLine);
            }
            // An empty result still adds an empty layer to the cache, so a later cached run finds
            // the layer and draws nothing instead of skipping it.
            if (resultSetRow == -1) {
                log.debug("createDBCacheFile: resultset had no entries");
            }
            dbCache.addCacheLayer(cacheLayer);
        }
    }

    /**
     * Renders every style of a layer against its rows. For each style it may stack up to four
     * temporary layers for opacity, comp-op, filters and base filters. It draws all rows onto the
     * topmost one, then merges those layers back or discards them depending on whether any rule
     * matched.
     */
    private void renderStyleFilters(RenderRequest renderRequest,
            OsmLayerAccessor layer, ResultSet resultSet, DBCache dbCache)
            throws SQLException {
        final boolean useMetric = renderRequest.getRenderConfiguration()
                .getMaprenderConfiguration().getProcessing().getMetrics();

        AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();
        // Adding filter // compop layer influences
        List<OsmStyle> styles = layer.getStyles();
        // Styles are processed in order, and each style is drawn and merged before the next
        // begins, so later styles paint over earlier ones.
        for (int i = 0; i < styles.size(); i++) {
            OsmStyle rawStyle = styles.get(i);
            OsmStyleAccessor style = rawStyle.getAccessor();

            // Fetched again for every style, so layers merged back by the previous style are
            // already part of what this style sees.
            RenderImageLayer baseLayer = renderRequest.getRenderImage().getBaseLayer();
            // first we default the rendering layer to the base layer
            // then we possibly add filter layers - and all rendering will go
            // onto these layers - and afterwards merge down the graph

            RenderImageLayer renderLayer = baseLayer;

            // Merge down-order for rendering layers:
            // 1 renderer = (base-)layer
            // 2 layer-opacity
            // 3 layer-comp-op
            // 4 layer-filter
            // 5 layer-base-filter

            RenderImageLayer opacityLayer = null;
            // Layers are created in this order, opacity, comp-op, filter and base filter, and
            // renderLayer ends on the last one created. When a style has opacity and filters, for
            // example, rows are drawn onto the filter layer and the opacity layer sits between it
            // and the base.
            Optional<Float> styleOpacity = style.getOpacity();
            if (styleOpacity.isPresent()) {
                opacityLayer = renderRequest.getRenderImage().createLayer("LAYER_OPACITY",
                        tileOutputter.getTileSize());
                opacityLayer.setOpacity(styleOpacity.get());
                renderLayer = opacityLayer;
            }
            RenderImageLayer compOpLayer = null;
            Optional<AbstractOsmStyleImageCompOp> optionalCompOp = style.getCompOp();
            if (optionalCompOp.isPresent()) {
                compOpLayer = renderRequest.getRenderImage().createLayer("LAYER_COMP_OP",
                        tileOutputter.getTileSize());
                renderLayer = compOpLayer;
            }
            RenderImageLayer filterLayer = null;
            // A non-empty filter list creates a layer. An empty list creates none, and the filter
            // phase below skips it.
            ArrayList<AbstractOsmStyleImageFilter> styleFilters = style.getImageFilters();
            if (styleFilters.size() > 0) {
                filterLayer = renderRequest.getRenderImage().createLayer("LAYER_FILTER",
                        tileOutputter.getTileSize());
                renderLayer = filterLayer;
            }
            RenderImageLayer baseFilterLayer = null;
            ArrayList<AbstractOsmStyleImageFilter> styleBaseFilters = style
                    .getBaseImageFilters();
            if (styleBaseFilters.size() > 0) {
                baseFilterLayer = renderRequest.getRenderImage().createLayer(
                        "LAYER_BASE_FILTER", tileOutputter.getTileSize());
                renderLayer = baseFilterLayer;
            }

            // remember the number of rules matched to discard empty filter layers
            int totalNumberOfRulesMatched = 0;

            // render all style rules here
            if (resultSet != null) {
                StopWatch renderResultSetWatch = StopWatch.start(useMetric);

                // Rewinds first because the same result set may already have been read by
                // addDBCacheLayer or by an earlier style of this layer.
                resultSet.beforeFirst();
                int resultSetRow = -1; // we start with -1 in order to do row++ in the
                                       // beginning
                while (resultSet.next()) {
                    resultSetRow++;
                    // Each row gets its own RenderResultSetCache built on the cursor's current
                    // position, and the cache is handed to the rule filters and the symbolizers.
                    RenderResultSetCache resultSetCache = new RenderResultSetCache(
                            resultSet);
                    int ruleMatchCount = renderStyle(renderLayer, style, resultSetCache,
                            layer, renderRequest);
                    totalNumberOfRulesMatched += ruleMatchCount;
                }
                if (resultSetRow == -1) {
                    log.debug("renderStyleFilters: resultset had no entries");
                }

                renderResultSetWatch.stop(useMetric);
                renderRequest.getThreadPerformanceMetrics().addMetric(
                        "tile-rendertree-stylefilter-alldb", renderResultSetWatch,
                        useMetric);
            } else if (dbCache != null) {
                StopWatch renderResultSetWatch = StopWatch.start(useMetric);
                DBCacheLayer cacheLayer = dbCache
                        .getCacheLayer(layer.getName().orElse(""));

                // A layer with no cache entry discards every temporary layer created for this
                // style and continues with the next style. That skips the filter phase and its
                // metrics for this style.
                if (cacheLayer == null) {
                    // skip the render for this layer
                    if (baseFilterLayer != null) {
                        renderRequest.getRenderImage().discardLayer(baseFilterLayer);
                    }
                    if (filterLayer != null) {
                        renderRequest.getRenderImage().discardLayer(filterLayer);
                    }
                    if (compOpLayer != null) {
                        renderRequest.getRenderImage().discardLayer(compOpLayer);
                    }
                    if (opacityLayer != null) {
                        renderRequest.getRenderImage().discardLayer(opacityLayer);
                    }
                    continue;
                }

                ArrayList<DBCacheLine> cacheLines = cacheLayer.getCacheLines();
                int resultSetRow = -1; // we start with -1 in order to do row++ in the
                                       // beginning
                for (int j = 0; j < cacheLines.size(); j++) {
                    DBCacheLine cacheLine = cacheLines.get(j);
                    resultSetRow++;
                    // Cached rows are wrapped in the DBCache implementation of the row cache, so
                    // renderStyle and the symbolizers read them the same way as live rows.
                    DBCacheRenderResultSetCache resultSetCache = new DBCacheRenderResultSetCache(
                            cacheLine);
                    int ruleMatchCount = renderStyle(renderLayer, style, resultSetCache,
                            layer, renderRequest);
                    totalNumberOfRulesMatched += ruleMatchCount;
                }

                if (resultSetRow == -1) {
                    log.debug("renderStyleFilters: resultset had no entries");
                }
                renderResultSetWatch.stop(useMetric);
                renderRequest.getThreadPerformanceMetrics().addMetric(
                        "tile-rendertree-stylefilter-alldb", renderResultSetWatch,
                        useMetric);
            } else {
                // No datasource and no cache. The style is evaluated exactly once against an empty
                // row, so rules without filters match once and their symbolizers draw a single
                // time.
                StopWatch renderDBLessWatch = StopWatch.start(useMetric);

                // call renderStyle without a resultSet
                // we just create an empty instance
                FakeRenderResultSetCache fakeResultSetCache = new FakeRenderResultSetCache();
                int ruleMatchCount = renderStyle(renderLayer, style, fakeResultSetCache,
                        layer, renderRequest);
                totalNumberOfRulesMatched += ruleMatchCount;

                renderDBLessWatch.stop(useMetric);
                renderRequest.getThreadPerformanceMetrics().addMetric(
                        "tile-rendertree-stylefilter-alldbless", renderDBLessWatch,
                        useMetric);

            }
            StopWatch renderFilterWatch = StopWatch.start(useMetric);
            // as the final layer we may have some filters to apply - if any rule
            // matched
            if (baseFilterLayer != null) {
                if (totalNumberOfRulesMatched > 0) {
                    log.debug("renderStyleFilters: styleBaseFilters found with #"
                            + totalNumberOfRulesMatched + " matching rules. Style="
                            + style.getName());
                    for (AbstractOsmStyleImageFilter filter : styleBaseFilters) {
                        // Base filters are applied to the base layer, that is, to everything drawn
                        // before this style, not to the style's own drawing. The base filter layer
                        // holding that drawing is merged back after the filters have run.
                        filter.applyFilter(baseLayer);
                    }
                    renderRequest.getRenderImage().mergeBackLayer(baseFilterLayer);
                } else {
                    log.debug(
                            "renderStyleFilters: styleBaseFilters found but no rules matched. Discarding filter layer. Style="
                                    + style.getName());
                    renderRequest.getRenderImage().discardLayer(baseFilterLayer);
                }
            }
            // as the second to final layer we may have some filters to apply - if any
            // rule matched
            if (filterLayer != null) {
                if (totalNumberOfRulesMatched > 0) {
                    log.debug("renderStyleFilters: styleFilters found with #"
                            + totalNumberOfRulesMatched + " matching rules. Style="
                            + style.getName());
                    for (AbstractOsmStyleImageFilter filter : styleFilters) {
                        // These filters run on the style's own drawing before it is merged back,
                        // so they leave the pixels below untouched.
                        filter.applyFilter(filterLayer);
                    }
                    renderRequest.getRenderImage().mergeBackLayer(filterLayer);
                } else {
                    log.debug(
                            "renderStyleFilters: styleFilters found but no rules matched. Discarding filter layer. Style="
                                    + style.getName());
                    renderRequest.getRenderImage().discardLayer(filterLayer);
                }
            }
            // as the third to final layer we may have some compOps to apply - if any
            // rule matched
            if (compOpLayer != null) {
                if (totalNumberOfRulesMatched > 0) {
                    log.debug("renderStyleFilters: compOp found with #"
                            + totalNumberOfRulesMatched + " matching rules. Style="
                            + style.getName());
                    AbstractOsmStyleImageCompOp compOp = optionalCompOp.get();
                    // The comp-op combines the style's layer with the base layer itself. A false
                    // result means it has already written the outcome, so the comp-op layer is
                    // discarded instead of merged.
                    boolean mergeLayerBackToBase = compOp.applyCompOp(compOpLayer,
                            baseLayer);

                    if (mergeLayerBackToBase) {
                        renderRequest.getRenderImage().mergeBackLayer(compOpLayer);
                    } else {
                        renderRequest.getRenderImage().discardLayer(compOpLayer);
                    }
                } else {
                    log.debug(
                            "renderStyleFilters: compOp found but no rules matched. Discarding filter layer. Style="
                                    + style.getName());
                    renderRequest.getRenderImage().discardLayer(compOpLayer);
                }
            }
            // as the forth to final layer we may apply global opacity handling here
            if (opacityLayer != null) {
                if (totalNumberOfRulesMatched > 0) {
                    // we now can merge down the opacity layer
                    log.debug("renderStyleFilters: opacityLayer found with #"
                            + totalNumberOfRulesMatched + " matching rules. Style="
                            + style.getName());
                    renderRequest.getRenderImage().mergeBackLayer(opacityLayer);
                } else {
                    log.debug(
                            "renderStyleFilters: opacityLayer found but no rules matched. Discarding filter layer. Style="
                                    + style.getName());
                    renderRequest.getRenderImage().discardLayer(opacityLayer);
                }
            }
            renderFilterWatch.stop(useMetric);
            renderRequest.getThreadPerformanceMetrics().addMetric(
                    "tile-rendertree-stylefilter-allfilters", renderFilterWatch,
                    useMetric);
        }
    }

    /**
     * A style may have multiple rules. For a given resultSetCache we have to find each
     * rule, that matches the resultSetCache.
     */
    private ArrayList<OsmRule> getMatchingRules(OsmStyleAccessor style,
            RenderResultSetCache resultSetCache, RenderRequest renderRequest)
            throws SQLException {
        double currentScaleDenominator = renderRequest.getScaleDenominator();
        List<OsmRule> rules = style.getRules();
        ArrayList<OsmRule> matchingRules = new ArrayList<>();

        for (int j = 0; j < rules.size(); j++) {
            OsmRule rawRule = rules.get(j);
            OsmRuleAccessor rule = rawRule.getAccessor();
            OsmRuleFilter filter = rule.getRuleFilter();
            // The scale denominator is passed to the filter, so rules with scale limits are
            // checked here as well as by the row's column values.
            OsmRuleFilterResult matchResult = filter.matchesResultSet(resultSetCache,
                    currentScaleDenominator);
            if (matchResult.matches()) {
                rawRule.setRuleFilterResult(matchResult);
                matchingRules.add(rawRule);
                if ("first".equalsIgnoreCase(style.getFilterMode())) {
                    // only the first rule that matches will be rendered
                    return matchingRules;
                }
            }
        }
        // return the list of matching rules
        return matchingRules;
    }

    /**
     * Handles one row for one style. It finds the matching rules, paints the row's geometry when
     * at least one rule matches, and returns the number of matches so renderStyleFilters can
     * decide whether to keep its temporary layers.
     */
    private int renderStyle(RenderImageLayer renderLayer, OsmStyleAccessor style,
            RenderResultSetCache resultSetCache, OsmLayerAccessor layer,
            RenderRequest renderRequest) throws SQLException {

        long resultSetRow = resultSetCache.getRow();

        // check for geometry
        String geometry = resultSetCache.getString(GEOMETRY_FIELD);

        ArrayList<OsmRule> matchingRules = getMatchingRules(style, resultSetCache,
                renderRequest);
        if (matchingRules.size() > 0) {
            renderResult(renderLayer, resultSetCache, resultSetRow, geometry, style,
                    matchingRules, renderRequest, layer);
        }
        return matchingRules.size();
    }

    /**
     * Sends a row to the painter for its geometry type. Multi-geometries are painted part by part
     * with the same rules, and a geometry the factory cannot parse is logged together with the
     * last query and otherwise ignored.
     */
    private void renderResult(RenderImageLayer renderLayer,
            RenderResultSetCache resultSetCache, long resultSetRow, String geometry,
            OsmStyleAccessor style, ArrayList<OsmRule> matchingRules,
            RenderRequest renderRequest, OsmLayerAccessor layer) {
        log.debug("renderResult: row #" + resultSetRow
                + ", matchingRules=#" + matchingRules.size());
        if (NO_GEOMETRY.equals(geometry)) {
            paintNoGeometry(renderLayer, matchingRules, renderRequest, layer);
        } else {
            // The PostgresCache is passed to the geometry factory along with the WKT string, so
            // parsing may make use of it.
            PostgresCache postgresCache = renderRequest.getPostgresCache();
            Optional<IDatasourceGeometry> optionalGeometry = DatasourceGeometryFactory
                    .getFittingGeometry(geometry, postgresCache);
            if (optionalGeometry.isPresent()) {
                IDatasourceGeometry geomInterface = optionalGeometry.get();
                if (geomInterface instanceof PostgresPoint) {
                    PostgresPoint geom = (PostgresPoint) optionalGeometry.get();
                    paintPoint(renderLayer, geom, resultSetCache, resultSetRow, geometry,
                            matchingRules, renderRequest, layer);
                } else if (geomInterface instanceof PostgresLineString) {
                    PostgresLineString geom = (PostgresLineString) optionalGeometry.get();
                    paintLineString(renderLayer, geom, resultSetCache, resultSetRow,
                            geometry, matchingRules, renderRequest, layer);
                } else if (geomInterface instanceof PostgresMultiLineString) {
                    PostgresMultiLineString geom = (PostgresMultiLineString) optionalGeometry
                            .get();
                    // Each line string of a multi line is painted separately, so a text or shield
                    // symbolizer may place one label per part.
                    for (PostgresLineString subGeom : geom.getLineStrings()) {
                        paintLineString(renderLayer, subGeom, resultSetCache, resultSetRow,
                                geometry, matchingRules, renderRequest, layer);
                    }
                } else if (geomInterface instanceof PostgresPolygon) {
                    PostgresPolygon geom = (PostgresPolygon) optionalGeometry.get();
                    paintPolygon(renderLayer, geom, resultSetCache, resultSetRow,
                            geometry, matchingRules, renderRequest, layer);
                } else if (geomInterface instanceof PostgresMultiPolygon) {
                    PostgresMultiPolygon geom = (PostgresMultiPolygon) optionalGeometry
                            .get();
                    for (PostgresPolygon subGeom : geom.getPolygons()) {
                        paintPolygon(renderLayer, subGeom, resultSetCache, resultSetRow,
                                geometry, matchingRules, renderRequest, layer);
                    }
                }
            } else {
                log.warn("renderResult: unknown geometry: " + geometry + " / \n"
                        + renderRequest.getCapsulatedQuery());
            }
        }
    }

    /**
     * Draws the symbolizers that need no row geometry: the seven height kinds, tile load and KML.
     * Each group can be disabled by a license entry, and every symbolizer runs with the canvas
     * state saved before and restored after.
     */
    private void paintNoGeometry(RenderImageLayer renderLayer,
            ArrayList<OsmRule> matchingRules, RenderRequest renderRequest,
            OsmLayerAccessor layer) {
        OsmHeightColorSymbolizerRenderer osmHeightColorSymbolizerRenderer = new OsmHeightColorSymbolizerRenderer();
        OsmHeightLinesSymbolizerRenderer osmHeightLinesSymbolizerRenderer = new OsmHeightLinesSymbolizerRenderer();
        OsmHeightReliefSymbolizerRenderer osmHeightReliefSymbolizerRenderer = new OsmHeightReliefSymbolizerRenderer();
        OsmHeightSurroundReliefSymbolizerRenderer osmHeightSurroundReliefSymbolizerRenderer = new OsmHeightSurroundReliefSymbolizerRenderer();
        OsmHeightFakeDepthSymbolizerRenderer osmHeightFakeDepthSymbolizerRenderer = new OsmHeightFakeDepthSymbolizerRenderer();
        OsmHeightProfileSymbolizerRenderer osmHeightProfileSymbolizerRenderer = new OsmHeightProfileSymbolizerRenderer();
        OsmHeightAngleSymbolizerRenderer osmHeightAngleSymbolizerRenderer = new OsmHeightAngleSymbolizerRenderer();
        OsmTileSymbolizerRenderer osmTileSymbolizerRenderer = new OsmTileSymbolizerRenderer();
        OsmKmlSymbolizerRenderer osmKmlSymbolizerRenderer = new OsmKmlSymbolizerRenderer();

        LicenseContainer license = renderRequest.getLicense();
        // Each license entry defaults to true when the optional is empty, so a license without
        // feature-height, feature-kml or feature-tileload permits that feature.
        boolean licenseConstraintHeightAllowed = license
                .getFromOptionalOrElse(license.safeParseBoolean(license.getOptionalLicenseEntry("feature-height")), true);
        boolean licenseConstraintKmlAllowed = license
                .getFromOptionalOrElse(license.safeParseBoolean(license.getOptionalLicenseEntry("feature-kml")), true);
        boolean licenseConstraintTileLoadAllowed = license
                .getFromOptionalOrElse(license.safeParseBoolean(license.getOptionalLicenseEntry("feature-tileload")), true);

        AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();
        GeoCalculator geoCalculator = renderRequest.getGeoCalculator();
        Point tileIndex = renderRequest.getTileIndex();
        // Global pixel offset of the tile's top-left corner. For example, tile x=3 with 256-pixel
        // tiles gives 768. The renderers subtract it to get tile-local pixels.
        double xOffset = tileIndex.getX() * tileOutputter.getTileSize();
        double yOffset = tileIndex.getY() * tileOutputter.getTileSize();
        double zoom = renderRequest.getZoomInfo().getZoom();

        for (OsmRule rawRule : matchingRules) {
            OsmRuleAccessor rule = rawRule.getAccessor();
            // symbolizers which can work on missing geometry
            Graphics2D canvas = renderLayer.getCanvas();
            for (OsmHeightColorSymbolizer heightColorSymbolizer : rule
                    .getHeightColorSymbolizers()) {
                // A refused symbolizer is skipped with continue, so one warning is logged for
                // every height symbolizer of every matched rule.
                if (!licenseConstraintHeightAllowed) {
                    log.warn("paintNoGeometry: license does not allow height rendering");
                    continue;
                }
                // Saving and restoring the canvas around each call stops colour, stroke, transform
                // or clip changes made by one symbolizer from leaking into the next.
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmHeightColorSymbolizerRenderer.renderHeight(renderRequest,
                        heightColorSymbolizer.getAccessor(), renderLayer, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmHeightLinesSymbolizer heightLinessSymbolizer : rule
                    .getHeightLinesSymbolizers()) {
                if (!licenseConstraintHeightAllowed) {
                    log.warn("paintNoGeometry: license does not allow height rendering");
                    continue;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmHeightLinesSymbolizerRenderer.renderHeight(renderRequest,
                        heightLinessSymbolizer.getAccessor(), renderLayer, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmHeightReliefSymbolizer heightReliefSymbolizer : rule
                    .getHeightReliefSymbolizers()) {
                if (!licenseConstraintHeightAllowed) {
                    log.warn("paintNoGeometry: license does not allow height rendering");
                    continue;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmHeightReliefSymbolizerRenderer.renderHeight(renderRequest,
                        heightReliefSymbolizer.getAccessor(), renderLayer, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmHeightSurroundReliefSymbolizer heightSurroundReliefSymbolizer : rule
                    .getHeightSurroundReliefSymbolizers()) {
                if (!licenseConstraintHeightAllowed) {
                    log.warn(
                            "paintNoGeometry: license does not allow surround height rendering");
                    continue;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmHeightSurroundReliefSymbolizerRenderer.renderHeight(renderRequest,
                        heightSurroundReliefSymbolizer.getAccessor(), renderLayer, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmHeightFakeDepthSymbolizer heightFakeDepthSymbolizer : rule
                    .getHeightFakeDepthSymbolizers()) {
                if (!licenseConstraintHeightAllowed) {
                    log.warn(
                            "paintNoGeometry: license does not allow surround height rendering");
                    continue;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmHeightFakeDepthSymbolizerRenderer.renderHeight(renderRequest,
                        heightFakeDepthSymbolizer.getAccessor(), renderLayer, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmHeightProfileSymbolizer heightProfileSymbolizer : rule
                    .getHeightProfileSymbolizers()) {
                if (!licenseConstraintHeightAllowed) {
                    log.warn("paintNoGeometry: license does not allow height rendering");
                    continue;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmHeightProfileSymbolizerRenderer.renderHeight(renderRequest,
                        heightProfileSymbolizer.getAccessor(), renderLayer, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmHeightAngleSymbolizer heightAngleSymbolizer : rule
                    .getHeightAngleSymbolizers()) {
                if (!licenseConstraintHeightAllowed) {
                    log.warn("paintNoGeometry: license does not allow height rendering");
                    continue;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmHeightAngleSymbolizerRenderer.renderHeight(renderRequest,
                        heightAngleSymbolizer.getAccessor(), renderLayer, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }

            // Tile and KML symbolizers run after all height symbolizers of the same rule, so they
            // are drawn on top of the height output.
            for (OsmTileSymbolizer tileSymbolizer : rule.getTileSymbolizers()) {
                if (!licenseConstraintTileLoadAllowed) {
                    log.warn("paintNoGeometry: license does not allow tileload rendering");
                    continue;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmTileSymbolizerRenderer.renderTileImage(renderRequest,
                        tileSymbolizer.getAccessor(), renderLayer, xOffset, yOffset, zoom,
                        tileOutputter, geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmKmlSymbolizer kmlSymbolizer : rule.getKmlSymbolizers()) {
                if (!licenseConstraintKmlAllowed) {
                    log.warn("paintNoGeometry: license does not allow kml rendering");
                    continue;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                // Only the KML renderer also receives the layer accessor.
                osmKmlSymbolizerRenderer.renderKml(renderRequest,
                        kmlSymbolizer.getAccessor(), renderLayer, xOffset, yOffset, zoom,
                        tileOutputter, geoCalculator, rule, layer);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }

        }
    }

    /**
     * Paints one polygon for every matched rule, in this order: fill, pattern, tile fill, outline,
     * then text. Point and interior labels are anchored at a point computed once, before the rule
     * loop.
     */
    private void paintPolygon(RenderImageLayer renderLayer, PostgresPolygon geom,
            RenderResultSetCache resultSetCache, long resultSetRow, String geometry,
            ArrayList<OsmRule> matchingRules, RenderRequest renderRequest,
            OsmLayerAccessor layer) {

        OsmPolygonSymbolizerRenderer osmPolygonSymbolizerRenderer = new OsmPolygonSymbolizerRenderer();
        OsmPolygonPatternSymbolizerRenderer osmPolygonPatternSymbolizerRenderer = new OsmPolygonPatternSymbolizerRenderer();
        OsmPolygonTileSymbolizerRenderer osmPolygonTileSymbolizerRenderer = new OsmPolygonTileSymbolizerRenderer();

        // TODO we probably need a SampleDensityPolygonRenderer - to fill a
        // polygon with a given number of text labels or point symbols

        OsmLineSymbolizerRenderer osmLineSymbolizerRenderer = new OsmLineSymbolizerRenderer();
        OsmTextSymbolizerRenderer osmTextSymbolizerRenderer = new OsmTextSymbolizerRenderer();

        GeoCalculator geoCalculator = renderRequest.getGeoCalculator();
        AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();
        Point tileIndex = renderRequest.getTileIndex();
        double xOffset = tileIndex.getX() * tileOutputter.getTileSize();
        double yOffset = tileIndex.getY() * tileOutputter.getTileSize();
        double zoom = renderRequest.getZoomInfo().getZoom();

        // The label anchor is the centre of the polygon's bounding box, not a point guaranteed to
        // lie inside the polygon. For a concave shape such as a U the label can fall outside the
        // area.
        BoundingBox polygonBBox = geom.getBoundingBox(false);
        Point point = geoCalculator.convertMercatorToLatLon(polygonBBox.getCenter());
        Point xyTilePixel = tileOutputter.getLonLatToPixel(point.getX(), point.getY(),
                renderRequest.getZoomInfo().getZoom());
        // Turns global pixels into tile-local pixels. For example, a centre at global x=800 in
        // tile x=3 with 256-pixel tiles ends up at x=32.
        xyTilePixel.x -= xOffset;
        xyTilePixel.y -= yOffset;

        for (OsmRule rawRule : matchingRules) {
            OsmRuleAccessor rule = rawRule.getAccessor();

            // rendering
            Graphics2D canvas = renderLayer.getCanvas();
            for (OsmPolygonSymbolizer polygonSymbolizer : rule
                    .getPolygonSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmPolygonSymbolizerRenderer.renderPolygonSymbolizer(
                        polygonSymbolizer.getAccessor(), renderLayer, geom, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule, renderRequest,
                        layer);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmPolygonPatternSymbolizer polygonPatternSymbolizer : rule
                    .getPolygonPatternSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmPolygonPatternSymbolizerRenderer.renderPolygonPatternSymbolizer(
                        polygonPatternSymbolizer.getAccessor(), renderLayer, geom,
                        xOffset, yOffset, zoom, tileOutputter, geoCalculator,
                        renderRequest.getRenderConfiguration().getSymbolsCache(), rule,
                        renderRequest, layer);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmPolygonTileSymbolizer polygonTileSymbolizer : rule
                    .getPolygonTileSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmPolygonTileSymbolizerRenderer.renderPolygonTileSymbolizer(
                        polygonTileSymbolizer.getAccessor(), renderLayer, geom, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule, renderRequest,
                        layer);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmLineSymbolizer lineSymbolizer : rule.getLineSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                // Line symbolizers on a polygon draw its outline, and the polygon is passed as the
                // geometry.
                osmLineSymbolizerRenderer.renderLineSymbolizer(
                        lineSymbolizer.getAccessor(), renderLayer, geom, xOffset,
                        yOffset, zoom, tileOutputter, geoCalculator, rule, resultSetCache);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmTextSymbolizer textSymbolizer : rule.getTextSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                // The placement values interior and point put the text at the bounding-box centre,
                // and line runs the text along the border. Any other placement value draws no text
                // for this symbolizer.
                if (textSymbolizer.getAccessor().getPlacement().equals("interior")
                        || textSymbolizer.getAccessor().getPlacement().equals("point")) {
                    // center of polygon
                    osmTextSymbolizerRenderer.renderTextSymbolizer(
                            textSymbolizer.getAccessor(), renderLayer, xyTilePixel, zoom,
                            tileOutputter, geoCalculator, resultSetCache, renderRequest,
                            rule);
                } else if (textSymbolizer.getAccessor().getPlacement().equals("line")) {
                    // attached to border of polygon
                    osmTextSymbolizerRenderer.renderTextSymbolizer(
                            textSymbolizer.getAccessor(), renderLayer, geom, xOffset,
                            yOffset, zoom, tileOutputter, geoCalculator, resultSetCache,
                            renderRequest, rule);
                }
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
        }

    }

    /**
     * Paints one line string for every matched rule. Closed lines can also be filled by polygon
     * and polygon-tile symbolizers, and the line, pattern, text, shield, marker and height-road
     * symbolizers follow in that order.
     */
    private void paintLineString(RenderImageLayer renderLayer,
            PostgresLineString mercatorLineString, RenderResultSetCache resultSetCache,
            long resultSetRow, String geometry, ArrayList<OsmRule> matchingRules,
            RenderRequest renderRequest, OsmLayerAccessor layer) {

        OsmLineSymbolizerRenderer osmLineSymbolizerRenderer = new OsmLineSymbolizerRenderer();
        OsmLinePatternSymbolizerRenderer osmLinePatternSymbolizerRenderer = new OsmLinePatternSymbolizerRenderer();
        OsmShieldSymbolizerRenderer osmShieldSymbolizerRenderer = new OsmShieldSymbolizerRenderer();
        OsmTextSymbolizerRenderer osmTextSymbolizerRenderer = new OsmTextSymbolizerRenderer();
        OsmMarkersSymbolizerRenderer osmMarkersSymbolizerRenderer = new OsmMarkersSymbolizerRenderer();
        OsmHeightRoadSymbolizerRenderer osmHeightRoadSymbolizerRenderer = new OsmHeightRoadSymbolizerRenderer();
        OsmPolygonSymbolizerRenderer osmPolygonSymbolizerRenderer = new OsmPolygonSymbolizerRenderer();
        OsmPolygonTileSymbolizerRenderer osmPolygonTileSymbolizerRenderer = new OsmPolygonTileSymbolizerRenderer();

        LicenseContainer license = renderRequest.getLicense();
        boolean licenseConstraintHeightAllowed = license
                .getFromOptionalOrElse(license.safeParseBoolean(license.getOptionalLicenseEntry("feature-height")), true);

        GeoCalculator geoCalculator = renderRequest.getGeoCalculator();
        AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();
        Point tileIndex = renderRequest.getTileIndex();
        double xOffset = tileIndex.getX() * tileOutputter.getTileSize();
        double yOffset = tileIndex.getY() * tileOutputter.getTileSize();
        double zoom = renderRequest.getZoomInfo().getZoom();

        for (OsmRule rawRule : matchingRules) {
            OsmRuleAccessor rule = rawRule.getAccessor();
            Graphics2D canvas = renderLayer.getCanvas();

            for (OsmPolygonSymbolizer polygonSymbolizer : rule
                    .getPolygonSymbolizers()) {
                // A closed line is turned into a polygon and filled only when the symbolizer
                // allows closed lines. Otherwise polygon symbolizers on a line do nothing, and
                // fills are drawn before strokes so the stroke stays visible.
                if (mercatorLineString.isClosedPolygon()
                        && polygonSymbolizer.getAccessor().getUseClosedLines()) {
                    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                    PostgresPolygon polygonGeom = new PostgresPolygon(mercatorLineString);
                    osmPolygonSymbolizerRenderer.renderPolygonSymbolizer(
                            polygonSymbolizer.getAccessor(), renderLayer, polygonGeom,
                            xOffset, yOffset, zoom, tileOutputter, geoCalculator, rule,
                            renderRequest, layer);
                    CanvasStash.restoreCanvas(canvas, canvasStash);
                }
            }
            for (OsmPolygonTileSymbolizer polygonTileSymbolizer : rule
                    .getPolygonTileSymbolizers()) {
                if (mercatorLineString.isClosedPolygon()
                        && polygonTileSymbolizer.getAccessor().getUseClosedLines()) {
                    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                    PostgresPolygon polygonGeom = new PostgresPolygon(mercatorLineString);
                    osmPolygonTileSymbolizerRenderer.renderPolygonTileSymbolizer(
                            polygonTileSymbolizer.getAccessor(), renderLayer, polygonGeom,
                            xOffset, yOffset, zoom, tileOutputter, geoCalculator, rule,
                            renderRequest, layer);
                    CanvasStash.restoreCanvas(canvas, canvasStash);
                }
            }
            for (OsmLineSymbolizer lineSymbolizer : rule.getLineSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmLineSymbolizerRenderer.renderLineSymbolizer(
                        lineSymbolizer.getAccessor(), renderLayer, mercatorLineString,
                        xOffset, yOffset, zoom, tileOutputter, geoCalculator, rule,
                        resultSetCache);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmLinePatternSymbolizer linePatternSymbolizer : rule
                    .getLinePatternSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmLinePatternSymbolizerRenderer.renderLinePatternSymbolizer(
                        linePatternSymbolizer.getAccessor(), renderLayer,
                        mercatorLineString, xOffset, yOffset, zoom, tileOutputter,
                        geoCalculator, renderRequest.getRenderConfiguration().getSymbolsCache(),
                        rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmTextSymbolizer textSymbolizer : rule.getTextSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmTextSymbolizerRenderer.renderTextSymbolizer(
                        textSymbolizer.getAccessor(), renderLayer, mercatorLineString,
                        xOffset, yOffset, zoom, tileOutputter, geoCalculator,
                        resultSetCache, renderRequest, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmShieldSymbolizer shieldSymbolizer : rule.getShieldSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmShieldSymbolizerRenderer.renderShieldSymbolizer(
                        shieldSymbolizer.getAccessor(), renderLayer, mercatorLineString,
                        xOffset, yOffset, zoom, tileOutputter, geoCalculator,
                        renderRequest.getRenderConfiguration().getSymbolsCache(),
                        resultSetCache, renderRequest, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmMarkersSymbolizer markersSymbolizer : rule.getMarkersSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmMarkersSymbolizerRenderer.renderMarkersSymbolizer(
                        markersSymbolizer.getAccessor(), renderLayer, mercatorLineString,
                        xOffset, yOffset, zoom, tileOutputter, geoCalculator,
                        renderRequest.getRenderConfiguration().getSymbolsCache(),
                        renderRequest, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmHeightRoadSymbolizer heightRoadSymbolizer : rule
                    .getHeightRoadSymbolizers()) {
                // Here a refused license ends the height-road loop with break, so the remaining
                // height-road symbolizers of this rule are skipped and one warning is logged per
                // rule.
                if (!licenseConstraintHeightAllowed) {
                    log.warn("paintLineString: license does not allow height rendering");
                    break;
                }
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmHeightRoadSymbolizerRenderer.renderHeight(renderRequest,
                        heightRoadSymbolizer.getAccessor(), renderLayer,
                        mercatorLineString, xOffset, yOffset, zoom, tileOutputter,
                        geoCalculator, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
        }
    }

    /**
     * Paints one point feature with shield, marker and text symbolizers, in that order for each
     * matched rule. All three are anchored at the same tile-local pixel.
     */
    private void paintPoint(RenderImageLayer renderLayer, PostgresPoint geom,
            RenderResultSetCache resultSetCache, long resultSetRow, String geometry,
            ArrayList<OsmRule> matchingRules, RenderRequest renderRequest,
            OsmLayerAccessor layer) {

        OsmTextSymbolizerRenderer osmTextSymbolizerRenderer = new OsmTextSymbolizerRenderer();
        OsmShieldSymbolizerRenderer osmShieldSymbolizerRenderer = new OsmShieldSymbolizerRenderer();
        OsmMarkersSymbolizerRenderer osmMarkersSymbolizerRenderer = new OsmMarkersSymbolizerRenderer();

        GeoCalculator geoCalculator = renderRequest.getGeoCalculator();
        AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();
        Point tileIndex = renderRequest.getTileIndex();
        double xOffset = tileIndex.getX() * tileOutputter.getTileSize();
        double yOffset = tileIndex.getY() * tileOutputter.getTileSize();
        double zoom = renderRequest.getZoomInfo().getZoom();

        // The point is stored in Web Mercator, converted to latitude and longitude, then to a
        // global pixel at the request's zoom, and finally shifted by the tile offset.
        PostgresPoint latLonPoint = geoCalculator.convertMercatorToLatLon(geom);
        Point point = latLonPoint.getPoint();
        Point xyTilePixel = tileOutputter.getLonLatToPixel(point.getX(), point.getY(),
                renderRequest.getZoomInfo().getZoom());
        xyTilePixel.x -= xOffset;
        xyTilePixel.y -= yOffset;

        for (OsmRule rawRule : matchingRules) {
            OsmRuleAccessor rule = rawRule.getAccessor();
            // rendering
            Graphics2D canvas = renderLayer.getCanvas();
            for (OsmShieldSymbolizer shieldSymbolizer : rule.getShieldSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmShieldSymbolizerRenderer.renderShieldSymbolizer(
                        shieldSymbolizer.getAccessor(), renderLayer, xyTilePixel,
                        xOffset, yOffset, zoom, tileOutputter, geoCalculator,
                        renderRequest.getRenderConfiguration().getSymbolsCache(),
                        resultSetCache, renderRequest, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            for (OsmMarkersSymbolizer markerSymbolizer : rule.getMarkersSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmMarkersSymbolizerRenderer.renderMarkersSymbolizer(
                        markerSymbolizer.getAccessor(), renderLayer, xyTilePixel, zoom,
                        tileOutputter, geoCalculator,
                        renderRequest.getRenderConfiguration().getSymbolsCache(),
                        renderRequest, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
            // Texts are drawn after shields and markers, so a label lies on top of any icon at the
            // same spot.
            for (OsmTextSymbolizer textSymbolizer : rule.getTextSymbolizers()) {
                CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);
                osmTextSymbolizerRenderer.renderTextSymbolizer(
                        textSymbolizer.getAccessor(), renderLayer, xyTilePixel, zoom,
                        tileOutputter, geoCalculator, resultSetCache, renderRequest, rule);
                CanvasStash.restoreCanvas(canvas, canvasStash);
            }
        }
    }

    /**
     * Draws a debug overlay onto the canvas of the layer named LAYER_BASE: a black border around
     * the tile and, when coordinates are requested, text lines and a cross at the centre.
     */
    private void paintTileDebugInfos(RenderRequest renderRequest, boolean showCoords) {
        log.debug("paintTileDebugInfos:");
        Graphics2D canvas = renderRequest.getRenderImage().getLayer("LAYER_BASE")
                .getCanvas();
        // The stash restores the colour and font changed below, so later drawing on the base layer
        // is unaffected.
        CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

        AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();
        long tileSize = tileOutputter.getTileSize();

        canvas.setColor(Color.BLACK);
        canvas.setFont(new Font("Arial", Font.PLAIN, 10));
        // The right and bottom edges of the rectangle fall on pixel tileSize, one past the last
        // pixel, so on the image only the top and left edges may show.
        canvas.drawRect(0, 0, (int) tileSize, (int) tileSize);

        if (showCoords) {
            // add some meta-infos at the top-left corner
            int zoom = (int) renderRequest.getZoomInfo().getZoom();
            // Text lines start 20 pixels from the top and are spaced 10 pixels apart: zoom, tile
            // index, top-left and bottom-right corners, centre, then the render time at 70.
            canvas.drawString("z=" + zoom, 10, 20);
            Point tileIndex = renderRequest.getTileIndex();
            canvas.drawString("x=" + (int) tileIndex.getX() + ", y="
                    + (int) tileIndex.getY(), 10, 30);
            BoundingBox latLon = renderRequest.getBoundingBoxLatLon();
            canvas.drawString("lt=[" + latLon.getLeft() + ", " + latLon.getTop() + "]",
                    10, 40);
            canvas.drawString("rb=[" + latLon.getRight() + ", " + latLon.getBottom()
                    + "]", 10, 50);
            canvas.drawString("c=[" + latLon.getCenter().getX() + ", "
                    + latLon.getCenter().getY() + "]", 10, 60);

            // Two diagonal lines form a cross around the centre. For example, with 256-pixel tiles
            // they run from (123,123) to (133,133) and from (123,133) to (133,123).
            canvas.drawLine((int) (tileSize / 2 - 5), (int) (tileSize / 2 - 5),
                    (int) (tileSize / 2 + 5), (int) (tileSize / 2 + 5));
            canvas.drawLine((int) (tileSize / 2 - 5), (int) (tileSize / 2 + 5),
                    (int) (tileSize / 2 + 5), (int) (tileSize / 2 - 5));
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String timestamp = formatter.format(new Date());
            canvas.drawString(timestamp, 10, 70);
        }
        CanvasStash.restoreCanvas(canvas, canvasStash);
    }

    /**
     * Estimates the time left for the current zoom level. The average time per tile rendered since
     * this zoom level started is multiplied by the tiles still missing.
     */
    public String getEstimatedRemainingTimeZoom(RenderRequest renderRequest) {
        long zoom = (long) renderRequest.getZoomInfo().getZoom();
        RenderRequestJobProgress jobProgressMonitor = renderRequest
                .getJobProgressMonitor();
        RenderRequestZoomLevelProgress zoomProgressMonitor = jobProgressMonitor
                .getZoomLevelProgress(zoom);

        long totalZoomTiles = zoomProgressMonitor.getTilesCount();
        long doneZoomTiles = zoomProgressMonitor.getTilesDone();
        long doneAtStartZoomTiles = zoomProgressMonitor.getTilesDoneAtStart();
        // Tiles already done when the run started are excluded, so tiles finished in an earlier
        // run do not shorten the average.
        long tilesDoneWithoutAtStart = doneZoomTiles - doneAtStartZoomTiles;

        String remainingTime = "unknown";
        // Until at least one tile of this zoom level has been done in this run, the result is the
        // string unknown, which also prevents a division by zero.
        if (tilesDoneWithoutAtStart > 0) {
            double zoomLevelStartTimestampNanos = renderRequest
                    .getZoomLevelStartTimestampNanos();
            double currentTimestamp = System.nanoTime();

            double currentDurationNanos = currentTimestamp - zoomLevelStartTimestampNanos;

            // Example: 20 tiles in 40 seconds gives 2 seconds per tile. With 100 tiles in total
            // and 30 done, the 70 remaining give 140 seconds, which formatDuration turns into
            // text.
            double averageTileDurationInZoomLevelNanos = currentDurationNanos
                    / tilesDoneWithoutAtStart;

            double remainingZoomLevelTiles = (double) (totalZoomTiles - doneZoomTiles);

            double remainingTimeNanos = remainingZoomLevelTiles
                    * averageTileDurationInZoomLevelNanos;

            remainingTime = PerformanceMetrics.formatDuration(remainingTimeNanos);
        }
        return remainingTime;
    }

    /**
     * A new filter is built for every tile from the request and applied to the base layer in
     * place, after all layers have been merged into it.
     */
    private void addLicenseWatermark(RenderRequest renderRequest) {
        LicenseWatermarkFilter watermarkFilter = new LicenseWatermarkFilter(
                renderRequest);
        watermarkFilter.applyFilter(renderRequest.getRenderImage().getBaseLayer());
    }
}
