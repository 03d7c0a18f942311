/*
 * Runs one complete map rendering pass. startRendering checks the license and the mandatory
 * configuration, connects the datasource and the connectable resources, and then hands over to
 * computeRenderRequests, which queues one RenderRequest per tile, job by job and zoom by zoom, on
 * a RenderRequestThreadManager. A single RenderRequestAllJobsProgress is shared with that manager
 * and polled to hold a job back until the previous job is finished, and, once height tiles are
 * cached, to hold a zoom level back until the previous one is finished. The manager gets this
 * instance and calls allThreadsFinishedCallback, whose volatile flag stops further queuing and
 * triggers a single cleanup.
 */
package de.zalbeza.maprender.request;

import de.zalbeza.maprender.config.ConfigurationException;
import de.zalbeza.maprender.config.ConfigurationLoader;
import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.config.xml.osm.OsmDatasource;
import de.zalbeza.maprender.config.xml.osm.OsmLayer;
import de.zalbeza.maprender.config.xml.osm.OsmMap;
import de.zalbeza.maprender.config.xml.osm.OsmParameter;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmLayerAccessor;
import de.zalbeza.maprender.config.xml.osm.imagefilter.LicenseWatermarkFilter;
import de.zalbeza.maprender.datasource.DatasourceException;
import de.zalbeza.maprender.datasource.IRenderDatasource;
import de.zalbeza.maprender.datasource.PooledRenderDatasource;
import de.zalbeza.maprender.datasource.osm.PostgresCache;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.licenselib.LicenseCheck;
import de.zalbeza.maprender.licenselib.LicenseContainer;
import de.zalbeza.maprender.licenselib.exceptions.LicenseException;
import de.zalbeza.maprender.manifest.ManifestAccessor;
import de.zalbeza.maprender.metrics.PerformanceMetrics;
import de.zalbeza.maprender.metrics.StopWatch;
import de.zalbeza.maprender.renderer.progress.RenderProgressTracking;
import de.zalbeza.maprender.resources.ConnectableResourceManager;
import de.zalbeza.maprender.resources.file.FileLoader;
import de.zalbeza.maprender.resources.fonts.FontsLoader;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.kml.KmlFileCache;
import de.zalbeza.maprender.resources.output.RenderOutputQueue;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.output.format.OutputFormatFactory;
import de.zalbeza.maprender.resources.symbols.SymbolsCache;
import de.zalbeza.maprender.server.EmbeddedJettyServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fullfills the generation of all RenderRequests using the configuration.
 */
public class RenderManager {

    /**
     * Logger keyed by the runtime class and used for every status message of the run.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Created lazily by getSingleton. The constructor is private, so getSingleton is the only way
     * to obtain an instance.
     */
    private static RenderManager singleton;
    private ConfigurationLoader configurationLoader;
    /**
     * Started in startRendering just before fonts are loaded and stopped in
     * allThreadsFinishedCallback. The callback dereferences this field, so it relies on
     * startRendering having reached that point.
     */
    private StopWatch totalDurationStopwatch;
    /**
     * Holds one RenderRequestJobProgress entry per configured job, in job order. It is shared with
     * the thread manager and read by the wait checks in computeRenderRequests.
     */
    private RenderRequestAllJobsProgress progressMonitor;
    /**
     * Written inside the synchronized callback and read without a lock by the tile loops in
     * computeRenderRequests. Declaring it volatile makes the write visible to the queuing thread,
     * so queuing stops soon after cleanup has begun.
     */
    volatile boolean allThreadsFinishedCallbackReceived = false;
    /**
     * Optional. While it is null, the shutdown paths below skip stopping a server.
     */
    private EmbeddedJettyServer embeddedJettyServer = null;

    /**
     * Returns the singleton.
     * 
     * @return the singleton
     */
    public static RenderManager getSingleton() {
        // The first call creates the instance and later calls return the same one, so every caller
        // shares one configuration loader and one progress monitor.
        if (singleton == null) {
            singleton = new RenderManager();
        }
        return singleton;
    }

    /**
     * Constructor.
     */
    private RenderManager() {
        this.configurationLoader = new ConfigurationLoader();
        this.progressMonitor = new RenderRequestAllJobsProgress();
    }

    /**
     * Registers an EmbeddedJettyServer instance for this main process.
     * 
     * @param embeddedJettyServer the embedded jetty server instance
     */
    public void setEmbeddedJettyServer(EmbeddedJettyServer embeddedJettyServer) {
        // Registering the server lets every early return in startRendering, and the final cleanup,
        // stop it. Without registration those paths just return.
        this.embeddedJettyServer = embeddedJettyServer;
    }

    /**
     * Actually start the rendering process.
     * 
     * @param configurationFile the maprender-configuration
     * @param licenseFile the optional license file
     * @exception ConfigurationException thrown on any error while loading the configuration
     * @exception DatasourceException thrown on any error during osm datasource retrieval
     */
    public void startRendering(String configurationFile, String licenseFile) throws ConfigurationException,
            DatasourceException {
        log.info("startRendering: configurationFile=" + configurationFile + ", licenseFile=" + licenseFile);

        // A LicenseException ends the run before any configuration is read. The license returned
        // here is passed down to computeRenderRequests, which reads an optional tile limit from it
        // and hands it to every RenderRequest.
        LicenseContainer license = null;
        try {
            license = checkLicense(licenseFile);
        } catch (LicenseException le) {
            log.error("startRendering: no valid license found. Exiting.");
            // Stopping the embedded server keeps the process from staying up with nothing to
            // render. The same step appears on every early return below.
            if (embeddedJettyServer != null) embeddedJettyServer.stopServer();
            return;
        }

        // Version logging is best effort: any exception while reading the manifest is logged and
        // the run continues.
        try {
            logMaprenderInfo();
        } catch (Exception e) {
            log.error("startRendering: Could not log maprender information. This will not prevent the functionality, but should be checked!");
        }

        RenderConfiguration configuration = configurationLoader.loadConfiguration(configurationFile);
        // All four mandatory elements are checked before deciding, so one run reports every
        // missing element at once rather than only the first.
        boolean isBasicConfigurationAvailable = true;
        if (configuration.getMaprenderConfiguration().getProcessing() == null) {
            log.warn("startRendering: you need to configure the 'processing' element for rendering.");
            isBasicConfigurationAvailable = false;

        }
        if (configuration.getMaprenderConfiguration().getDatasources() == null) {
            log.warn("startRendering: you need to configure the 'datasources' element for rendering.");
            isBasicConfigurationAvailable = false;

        }
        if (configuration.getMaprenderConfiguration().getBounds() == null) {
            log.warn("startRendering: you need to configure the 'bounds' element for rendering.");
            isBasicConfigurationAvailable = false;

        }
        if (configuration.getMaprenderConfiguration().getJobs() == null) {
            log.warn("startRendering: you need to configure the 'jobs' element for rendering.");
            isBasicConfigurationAvailable = false;

        }

        // Later steps dereference processing, bounds, jobs and datasources without null checks, so
        // rendering must not start unless all four are present.
        if (!isBasicConfigurationAvailable) {
            log.warn("startRendering: Some mandatory configurations were not found. Skipping rendering.");
            if (embeddedJettyServer != null) embeddedJettyServer.stopServer();
            return;
        }

        // Metrics are sized by the configured thread count, which is 0 when thread count auto
        // detection is configured (see computeRenderRequests).
        PerformanceMetrics performanceMetrics = new PerformanceMetrics(configuration.getMaprenderConfiguration()
                .getProcessing().getThreads());
        // The total duration covers font loading through to the final callback. The license and
        // configuration checks above are not included.
        totalDurationStopwatch = StopWatch.start(true);

        FontsLoader fontsLoader = new FontsLoader(configuration);
        fontsLoader.loadFonts();
        fontsLoader.checkForMissingFonts();

        // load symbols cache
        SymbolsCache symbolsCache = new SymbolsCache(configuration);
        configuration.setSymbolsCache(symbolsCache);

        int threadCount = configuration.getMaprenderConfiguration().getProcessing().getThreads();
        IRenderDatasource datasource = new PooledRenderDatasource(configuration);
        // The pool is opened with the configured thread count before any request exists. The
        // inspection result only aborts the run when a database is configured.
        datasource.connect(threadCount);
        boolean successfullConnection = datasource.inspectConnection(datasource.getConnection());
        boolean hasDBConfigured = false;
        // The datasources element is known to be present here, so the db element alone decides
        // whether a failed inspection is fatal. Without a db element, a failed inspection is
        // ignored.
        if (configuration.getMaprenderConfiguration().getDatasources() != null
                && configuration.getMaprenderConfiguration().getDatasources().getDb() != null) {
            hasDBConfigured = true;
        }
        if (hasDBConfigured && successfullConnection == false) {
            log.error("startRendering: a database connection was configured but no connection could be established:  "
                    + configuration.getMaprenderConfiguration().getDatasources().getDb());
            // Only the datasource is connected at this point, so it is the only resource released
            // before returning.
            datasource.disconnect();
            if (embeddedJettyServer != null) embeddedJettyServer.stopServer();
            return;
        }

        // register and connect all connectable resources
        ConnectableResourceManager connectableResourceManager = new ConnectableResourceManager();
        // Resources are registered from the configuration. If connecting any of them throws, every
        // registered resource is disconnected, not only those that connected, and the datasource
        // is closed as well.
        connectableResourceManager.registerConnectableResources(configuration);
        try {
            connectableResourceManager.connectAllConnectableResources();
        } catch (Exception e) {
            log.error("startRendering: could not connect to all required resources: exiting.", e);
            connectableResourceManager.disconnectAllConnectableResources();
            datasource.disconnect();
            if (embeddedJettyServer != null) embeddedJettyServer.stopServer();
            return;
        }

        // The projection in the processing element selects the tile output format. This one
        // instance computes tile index ranges, tile bounding boxes and scale denominators for the
        // whole run.
        AbstractMapTileOutput tileOutputter = OutputFormatFactory.getInstance().getMapTileOutputter(
                configuration.getMaprenderConfiguration().getProcessing().getProjection());

        logScaleDenominators(tileOutputter);

        // The manager receives this RenderManager, so it can call allThreadsFinishedCallback. It
        // also receives the same datasource, resource manager and metrics that the callback takes
        // as arguments.
        RenderRequestThreadManager renderThreadManager = new RenderRequestThreadManager(configuration, datasource,
                connectableResourceManager, performanceMetrics, this, progressMonitor);

        log.info("startRendering: finished preparations, continuing to compute the RenderRequests");
        // Queuing runs on the calling thread. Cleanup does not happen here; it comes later through
        // allThreadsFinishedCallback.
        computeRenderRequests(configuration, datasource, connectableResourceManager, renderThreadManager,
                performanceMetrics, progressMonitor, license, tileOutputter);
    }

    private void logMaprenderInfo() throws Exception {
        ManifestAccessor manifestAccessor = new ManifestAccessor();
        String version = manifestAccessor.getManifestEntry("Implementation-Version");
        String buildNumber = manifestAccessor.getManifestEntry("Implementation-Build");
        Date buildDate = manifestAccessor.getManifestEntryAsDate("Build-Time");
        log.info("logMaprenderInfo: version=" + version);
        log.info("logMaprenderInfo: buildNumber=" + buildNumber);
        // The build date is formatted with the date format from LicenseCheck. It is the same
        // manifest build time that checkLicense uses as its reference date.
        log.info("logMaprenderInfo: buildDate=" + LicenseCheck.DDMMYYYY_Format.format(buildDate));
    }

    /**
     * Resolves the license path and validates the file against the build time. It returns the
     * parsed license or throws LicenseException; any other exception is logged and wrapped.
     */
    private LicenseContainer checkLicense(String licenseFileString) throws LicenseException {
        log.info("checkLicense: licenseFileString=" + licenseFileString);

        // With no path given, a file one directory above the working directory is tried first,
        // then one beneath the working directory.
        if (licenseFileString == null) {
            // if not provided try to get it from the default locations
            log.info("checkLicense: custom license file not found, looking for license file in the default locations");
            licenseFileString = "../license/license-signed.xml";
            File licenseFile = new File(licenseFileString);

            if (!licenseFile.exists() || licenseFile.isDirectory()) {
                log.warn("checkLicense: no license file found under: " + licenseFile.getAbsolutePath());
                licenseFileString = "license/license-signed.xml";
                licenseFile = new File(licenseFileString);
                // If neither default file exists, only a warning is logged. The second path is
                // still passed to the check below, which decides the outcome.
                if (!licenseFile.exists() || licenseFile.isDirectory()) {
                    log.warn("checkLicense: no license file found under: " + licenseFile.getAbsolutePath());
                }
            }
        }

        LicenseCheck licenseCheck = new LicenseCheck();
        LicenseContainer license = null;
        try {
            // get build-time as reference date that is used to check validity of the license
            ManifestAccessor manifestAccessor = new ManifestAccessor();
            // The build time from the manifest, not the current clock, is the reference date, so
            // validity is judged against when the build was made.
            Date buildDate = manifestAccessor.getManifestEntryAsDate("Build-Time");

            license = licenseCheck.isLicenseValid(licenseFileString, buildDate);
            return license;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            log.error("checkLicense: an exception occured while checking the license. ", e);
            throw new LicenseException("checkLicense: an exception occured while checking the license.");
        }
    }

    /**
     * Returns the RenderRequestProgressMonitor instance.
     * 
     * @return the RenderRequestProgressMonitor instance
     */
    public RenderRequestAllJobsProgress getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * Gets called when all render threads have finished to clean up the underlying resources.
     * 
     * @param datasource the database connection
     * @param connectableResourceManager containing the connected resources
     * @param performanceMetrics containing the performance metrics
     */
    public synchronized void allThreadsFinishedCallback(IRenderDatasource datasource,
            ConnectableResourceManager connectableResourceManager, PerformanceMetrics performanceMetrics) {
        // The synchronized method and this flag together make the cleanup run once, even if the
        // callback arrives several times or from several threads. Later calls return immediately.
        if (allThreadsFinishedCallbackReceived)
            // only handle this once
            return;

        log.info("allThreadsFinishedCallback: all render threads have finished, starting cleanup and shutdown");

        totalDurationStopwatch.stop("total-duration", true);
        log.info("allThreadsFinishedCallback: total duration: " + totalDurationStopwatch);

        // The queuing loops in computeRenderRequests check this flag at every tile, row and block,
        // and they stop adding requests once it is set.
        allThreadsFinishedCallbackReceived = true;

        // now merge all threadLocal#PerformanceMetrics to the corresponding global ones
        performanceMetrics.mergeAllMetrics();

        // flush the performance metrics immediately
        performanceMetrics.logMetrics();

        // close all resources
        connectableResourceManager.disconnectAllConnectableResources();

        // close datasource
        datasource.disconnect();

        // and finally stop the embedded server, if any
        if (embeddedJettyServer != null) {
            embeddedJettyServer.stopServer();
        }

        log.info("allThreadsFinishedCallback: finished");
    }

    /**
     * Sums the per-zoom tile counts over zoomMin to zoomMax inclusive. The result depends only on
     * the area, the zoom range and the projection, so it is the same for every job. Example: 4
     * tiles at zoom 2 plus 16 at zoom 3 give 20, and zoomMin above zoomMax gives 0.
     */
    private long getTotalTilesCountOfJob(int zoomMin, int zoomMax, BoundingBox areaToRenderLatLon,
            AbstractMapTileOutput tileOutputter) {
        long renderRequestCount = 0;
        for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {

            long zoomTileCount = getTotalTilesCountOfZoomLevel(zoom, areaToRenderLatLon, tileOutputter);
            renderRequestCount += zoomTileCount;
        }

        return renderRequestCount;
    }

    /**
     * Walks the same zoom range as getTotalTilesCountOfJob, but sums the tiles that tracking
     * already records as rendered. Each zoom level contributes 0 when no tracking is configured.
     */
    private long getTotalTilesDoneOfJob(int zoomMin, int zoomMax, BoundingBox areaToRenderLatLon,
            RenderProgressTracking renderProgressTracking, AbstractMapTileOutput tileOutputter) {
        long tilesDoneCount = 0;
        for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {
            long zoomTileDoneCount = getTotalTilesDoneOfZoomLevel(zoom, areaToRenderLatLon, renderProgressTracking,
                    tileOutputter);
            tilesDoneCount += zoomTileDoneCount;
        }

        return tilesDoneCount;
    }

    /**
     * Counts the tiles in the rectangle of tile indices that the outputter derives from the area,
     * with both ends of each axis inclusive.
     */
    private long getTotalTilesCountOfZoomLevel(int zoom, BoundingBox areaToRenderLatLon,
            AbstractMapTileOutput tileOutputter) {
        BoundingBox minMaxTileIndexBoundingBox = tileOutputter.getMinMaxTileBoundingBox(areaToRenderLatLon, zoom);
        // The bounding box holds tile indices here, not coordinates. The cast to int drops any
        // fractional part.
        int tileIndexLeft = (int) minMaxTileIndexBoundingBox.getLeft();
        int tileIndexRight = (int) minMaxTileIndexBoundingBox.getRight();
        int tileIndexTop = (int) minMaxTileIndexBoundingBox.getTop();
        int tileIndexBottom = (int) minMaxTileIndexBoundingBox.getBottom();

        // An inverted range is collapsed to a single index, so each axis counts at least one tile.
        if (tileIndexRight < tileIndexLeft) {
            tileIndexRight = tileIndexLeft;
        }
        if (tileIndexBottom < tileIndexTop) {
            tileIndexBottom = tileIndexTop;
        }

        // Example: left 10, right 13, top 5 and bottom 6 give 4 columns by 2 rows, which is 8
        // tiles.
        int xTileCount = (tileIndexRight - tileIndexLeft) + 1;
        int yTileCount = (tileIndexBottom - tileIndexTop) + 1;

        // count at least one tile column for a non-empty area
        if (xTileCount == 0 && (areaToRenderLatLon.getRight() > areaToRenderLatLon.getLeft())) {
            xTileCount = 1;
        }

        // Widening to long before multiplying keeps large grids from overflowing int. For example,
        // 70000 by 70000 tiles is 4.9 billion, which is above Integer.MAX_VALUE.
        long totalTileCount = ((long) xTileCount * yTileCount);
        return totalTileCount;
    }

    /**
     * Returns how many tiles of the zoom level's index rectangle tracking already reports as
     * rendered. The rectangle is clamped exactly as in getTotalTilesCountOfZoomLevel, so the done
     * count and the total refer to the same tiles.
     */
    private long getTotalTilesDoneOfZoomLevel(int zoom, BoundingBox areaToRenderLatLon,
            RenderProgressTracking renderProgressTracking, AbstractMapTileOutput tileOutputter) {
        if (renderProgressTracking.isTrackingConfigured()) {
            // optimization: only compute the min/max tiles if the tracking is configured,
            // otherwise it will be zero anyway

            BoundingBox minMaxTileIndexBoundingBox = tileOutputter.getMinMaxTileBoundingBox(areaToRenderLatLon, zoom);
            int tileIndexLeft = (int) minMaxTileIndexBoundingBox.getLeft();
            int tileIndexRight = (int) minMaxTileIndexBoundingBox.getRight();
            int tileIndexTop = (int) minMaxTileIndexBoundingBox.getTop();
            int tileIndexBottom = (int) minMaxTileIndexBoundingBox.getBottom();

            if (tileIndexRight < tileIndexLeft) {
                tileIndexRight = tileIndexLeft;
            }
            if (tileIndexBottom < tileIndexTop) {
                tileIndexBottom = tileIndexTop;
            }

            return renderProgressTracking.getRenderedCount(zoom, tileIndexLeft, tileIndexRight, tileIndexTop,
                    tileIndexBottom);
        } else {
            return 0;
        }

    }

    /**
     * Requires left below right and top above bottom; equal edges fail as well. Both conditions
     * are checked, so both errors are logged before the result is returned. Example: left 10 and
     * right 10 fails.
     */
    private boolean checkIfBoundingBoxOk(RenderConfiguration configuration) {
        BoundingBox areaToRenderLatLon = new BoundingBox(configuration.getMaprenderConfiguration().getBounds()
                .getBoundingbox());

        boolean result = true;
        if (areaToRenderLatLon.getLeft() >= areaToRenderLatLon.getRight()) {
            log.error("precheckRenderRequests: boundingbox 'left' is bigger than 'right': "
                    + areaToRenderLatLon.getLeft() + ">=" + areaToRenderLatLon.getRight());
            result = false;
        }
        if (areaToRenderLatLon.getTop() <= areaToRenderLatLon.getBottom()) {
            log.error("precheckRenderRequests: boundingbox 'top' is smaller than 'bottom': "
                    + areaToRenderLatLon.getTop() + "<=" + areaToRenderLatLon.getBottom());
            result = false;
        }
        return result;
    }

    /**
     * Estimates the requests of the whole run as tiles per job times the number of jobs. The job
     * count comes from the list size and so includes jobs flagged as skip.
     */
    private long precheckRenderRequests(RenderConfiguration configuration, AbstractMapTileOutput tileOutputter) {

        // The zoom bounds are stored as strings. A non-numeric value throws NumberFormatException
        // out of this method.
        int zoomMin = Integer.parseInt(configuration.getMaprenderConfiguration().getBounds().getMinzoom());
        int zoomMax = Integer.parseInt(configuration.getMaprenderConfiguration().getBounds().getMaxzoom());

        BoundingBox areaToRenderLatLon = new BoundingBox(configuration.getMaprenderConfiguration().getBounds()
                .getBoundingbox());

        log.info("precheckRenderRequests: zoomMin=" + zoomMin + ", zoomMax=" + zoomMax + ", areaToRenderLatLon="
                + areaToRenderLatLon);

        long renderRequestCount = getTotalTilesCountOfJob(zoomMin, zoomMax, areaToRenderLatLon, tileOutputter);

        int jobsCount = configuration.getMaprenderConfiguration().getJobs().getJobs().size();

        // Example: 20 tiles per job with 3 jobs gives 60 requests.
        renderRequestCount *= jobsCount;

        log.info("precheckRenderRequests: #" + renderRequestCount + " RenderRequests");

        return renderRequestCount;

    }

    /**
     * First builds a progress monitor for each job from the tile totals and the tracked done
     * counts. Then it walks jobs, zoom levels and tile blocks, creating a RenderRequest for each
     * tile that still needs rendering. It returns early on an invalid bounding box or once the
     * tile limit is passed, calling forceShutdown in both cases.
     */
    private void computeRenderRequests(RenderConfiguration configuration, IRenderDatasource datasource,
            ConnectableResourceManager connectableResourceManager, RenderRequestThreadManager renderThreadManager,
            PerformanceMetrics performanceMetrics, RenderRequestAllJobsProgress progressMonitor,
            LicenseContainer license, AbstractMapTileOutput tileOutputter) {

        log.info("computeRenderRequests: start computing RenderRequests");

        int zoomMin = Integer.parseInt(configuration.getMaprenderConfiguration().getBounds().getMinzoom());
        int zoomMax = Integer.parseInt(configuration.getMaprenderConfiguration().getBounds().getMaxzoom());

        BoundingBox areaToRenderLatLon = new BoundingBox(configuration.getMaprenderConfiguration().getBounds()
                .getBoundingbox());

        // The lookup result is passed unchanged to every RenderRequest of every job.
        PostgresCache postgresEhCache = (PostgresCache) connectableResourceManager
                .getConnectableResource(PostgresCache.class);

        // Checked before any job monitor exists. The thread manager is shut down because no
        // request will be queued in this case.
        boolean isBoundingBoxOk = checkIfBoundingBoxOk(configuration);
        if (!isBoundingBoxOk) {
            log.error("computeRenderRequests: invalid bounding box. Shutting down.");

            renderThreadManager.forceShutdown();
            return;
        }

        // precheck render requests
        long totalRenderRequestCount = precheckRenderRequests(configuration, tileOutputter);

        // A value above 0 caps the number of requests for the whole run; 0 or less means no cap.
        long exitAfter = configuration.getMaprenderConfiguration().getProcessing().getExitafter();

        // a configured thread count of 0 means auto detection
        boolean isThreadCountAutoDetectionConfigured = configuration.getMaprenderConfiguration().getProcessing()
                .getThreads().intValue() == 0;

        // check if the license restricts the tile count
        Optional<Integer> licenseRestrictionMaxTiles = license.safeParseInteger(license
                .getOptionalLicenseEntry("tiles-max"));
        // A tiles-max entry in the license replaces the configured exitAfter entirely, whether the
        // license value is larger or smaller.
        if (licenseRestrictionMaxTiles.isPresent()) {
            log.warn("computeRenderRequests: license restricts tile count to #" + licenseRestrictionMaxTiles.get()
                    + " tiles.");

            exitAfter = licenseRestrictionMaxTiles.get();
        }

        // The cap can only lower the total. Example: with 1000 estimated requests and exitAfter
        // 300, the total becomes 300, and the tile loop stops at the 301st counted tile. A cap
        // above the estimate leaves the total unchanged.
        if (exitAfter > 0 && exitAfter < totalRenderRequestCount) {
            log.warn("computeRenderRequests: max render tiles restricted to #" + exitAfter
                    + " tiles, either through configuration or license.");
            totalRenderRequestCount = exitAfter;
        }

        // to collect all rendered tiles
        long renderRequestCount = 0;

        List<RenderConfigurationJob> jobs = configuration.getMaprenderConfiguration().getJobs().getJobs();

        log.info("computeRenderRequests: start collecting data for progress monitor");

        // Computed once, because every job covers the same area and zoom range.
        long totalTilesCountOfJob = getTotalTilesCountOfJob(zoomMin, zoomMax, areaToRenderLatLon, tileOutputter);

        // First pass: adds one progressMonitor entry per job, in job order, so the second pass can
        // read each job's entry by its index.
        for (int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {
            String jobName = jobs.get(jobIndex).getName();

            boolean skipJob = jobs.get(jobIndex).isSkip();
            // A skipped job gets a null entry. This keeps the indices aligned, and because
            // isPreviousJobCompleted treats null as complete, a skipped job never delays the job
            // after it.
            if (skipJob) {
                log.debug("computeRenderRequests: job is flagged as skipable: " + jobName + ". Skipping it.");

                // still add an empty progress monitor to keep the job indices aligned
                progressMonitor.addJob(null);
                continue;
            }

            // first setup the tracking instance, then the jobProgressMonitor
            RenderProgressTracking renderProgressTracking = new RenderProgressTracking(configuration, jobs
                    .get(jobIndex));
            // Tracking is started here only to read the counts of already rendered tiles, and it
            // is stopped again at the end of this iteration. The second pass opens its own
            // instance.
            if (renderProgressTracking.isTrackingConfigured()) {
                renderProgressTracking.startTracking();
            }

            long totalTilesDoneOfJob = getTotalTilesDoneOfJob(zoomMin, zoomMax, areaToRenderLatLon,
                    renderProgressTracking, tileOutputter);

            RenderRequestJobProgress jobProgressMonitor = new RenderRequestJobProgress(jobName, skipJob,
                    progressMonitor);
            jobProgressMonitor.setTilesCount(totalTilesCountOfJob);
            jobProgressMonitor.setTilesDone(totalTilesDoneOfJob);
            // The baseline of tiles done at start is recorded apart from the running done count,
            // which later grows through addTileDone.
            jobProgressMonitor.setTilesDoneAtStart(totalTilesDoneOfJob);

            log.info("computeRenderRequests: status job progress monitor: " + jobName + ", tiles already done:"
                    + totalTilesDoneOfJob);

            // Per-zoom totals let isPreviousZoomCompleted judge each zoom level on its own.
            for (int zoomLevel = zoomMin; zoomLevel <= zoomMax; zoomLevel++) {
                long totalTilesCountOfZoomLevel = getTotalTilesCountOfZoomLevel(zoomLevel, areaToRenderLatLon,
                        tileOutputter);
                long totalTilesDoneOfZoomLevel = getTotalTilesDoneOfZoomLevel(zoomLevel, areaToRenderLatLon,
                        renderProgressTracking, tileOutputter);
                jobProgressMonitor.addZoomLevel(zoomLevel, totalTilesCountOfZoomLevel, totalTilesDoneOfZoomLevel);
            }

            progressMonitor.addJob(jobProgressMonitor);

            if (renderProgressTracking.isTrackingConfigured()) {
                renderProgressTracking.stopTracking();
            }
        }

        log.info("computeRenderRequests: finished collecting data for progress monitor");

        // go through all jobs
        for (int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {

            // Second pass: queues requests job by job, using the monitors built in the first pass.
            RenderConfigurationJob job = jobs.get(jobIndex);

            // wait with the current job until the previous one is completed
            RenderRequestJobProgress previousjobProgressMonitor = null;
            // The previous monitor is null for the first job and for a job whose predecessor was
            // skipped; both cases count as completed.
            if (jobIndex > 0) {
                previousjobProgressMonitor = progressMonitor.getJobs().get(jobIndex - 1);
            }
            // Waiting works by decrementing jobIndex, so the loop increment returns to the same
            // job. The loop polls once per second until the previous job's done plus failed tiles
            // reach its total. A skipped job also waits for its predecessor before it is skipped.
            if (isPreviousJobCompleted(previousjobProgressMonitor) == false) {
                jobIndex--;
                // now put the thread asleep
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            else {
                // check if the job is skipable
                boolean skipJob = job.isSkip();
                if (skipJob) {
                    log.info("computeRenderRequests: skipping job flagged as skipable: " + job.getName());
                    continue;
                } else {
                    log.info("computeRenderRequests: job starting: " + job.getName());
                }

                // first setup the tracking instance, then the jobProgressMonitor
                RenderProgressTracking renderProcessTracking = new RenderProgressTracking(configuration, job);
                // A fresh tracking instance for each job. It is attached to the job's monitor and
                // passed to every request of the job.
                if (renderProcessTracking.isTrackingConfigured()) {
                    renderProcessTracking.startTracking();
                }

                // Thanks to the index alignment from the first pass, this is the monitor of the
                // current, non-skipped job.
                RenderRequestJobProgress jobProgressMonitor = progressMonitor.getJobs().get(jobIndex);
                jobProgressMonitor.setRenderProgressTracking(renderProcessTracking);

                // One output queue per job, set up from the job's own output element and shared by
                // all of its requests.
                RenderOutputQueue renderOutputQueue = new RenderOutputQueue();
                renderOutputQueue.init(job.getOutput());

                // get the osm map from the job
                OsmMap osmMap = job.getOsmMap();

                // height data accessor, only if datasources are configured
                HeightTileAccessor heightTileAccessor = null;
                // Without datasources the accessor stays null, which hasZoomSpecificCaches and
                // purgeZoomSpecificCaches treat as having no cache.
                if (configuration.getMaprenderConfiguration().getDatasources() != null) {
                    heightTileAccessor = new HeightTileAccessor(configuration.getMaprenderConfiguration()
                            .getDatasources());
                }

                // A new KML cache for each job, shared by all of that job's requests.
                KmlFileCache kmlFileCache = new KmlFileCache();

                // Zoom levels are processed in ascending order. The label lets the code inside
                // retry or skip a whole level.
                zoom: for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {

                    // only render the next zoom level if the previous one is done,
                    // because the zoom specific caches are purged before each zoom level
                    if (hasZoomSpecificCaches(heightTileAccessor)) {
                        // A level is retried by decrementing zoom before continue, so the loop
                        // increment returns to the same level after a one-second sleep. Waiting
                        // only happens once the height cache holds tiles; while the cache is
                        // empty, levels start without waiting and nothing is purged.
                        if (!isPreviousZoomCompleted(zoom, zoomMin, jobProgressMonitor)) {
                            // step back and retry this zoom level
                            zoom--;
                            // now put the thread asleep
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            continue zoom;
                        } else {
                            // only purge the caches if the different caches have been created
                            purgeZoomSpecificCaches(heightTileAccessor);
                        }
                    }

                    // Start time of the level in nanoseconds, passed to each request of the level.
                    long zoomLevelStartTimestamp = System.nanoTime();

                    // with thread count auto detection start each zoom level with a single parallel thread
                    if (isThreadCountAutoDetectionConfigured) {
                        // With auto detection (a configured thread count of 0), the parallel
                        // thread limit is set back to 1 at the start of every zoom level.
                        renderThreadManager.setMaxParallelThreadCount(1);
                    }

                    // compute the total number of tiles that will be rendered
                    BoundingBox minMaxTileIndexBoundingBox = tileOutputter.getMinMaxTileBoundingBox(
                            areaToRenderLatLon, zoom);
                    int tileIndexLeft = (int) minMaxTileIndexBoundingBox.getLeft();
                    int tileIndexRight = (int) minMaxTileIndexBoundingBox.getRight();
                    int tileIndexTop = (int) minMaxTileIndexBoundingBox.getTop();
                    int tileIndexBottom = (int) minMaxTileIndexBoundingBox.getBottom();
                    // Uses the same clamping as getTotalTilesCountOfZoomLevel, so the counts here
                    // match the totals stored in the progress monitor.
                    if (tileIndexRight < tileIndexLeft) {
                        tileIndexRight = tileIndexLeft;
                    }
                    if (tileIndexBottom < tileIndexTop) {
                        tileIndexBottom = tileIndexTop;
                    }

                    // The width, in tile columns, of each block the tiles are walked in; see
                    // getTilesToRenderPerRow.
                    int tilesToRenderPerRow = getTilesToRenderPerRow(configuration, job, areaToRenderLatLon,
                            tileIndexLeft, tileIndexRight, zoom, tileOutputter);
                    // stores the number of tiles rendered at the current zoom level
                    long zoomLevelRenderRequestNumber = 0;

                    int xTileCount = (tileIndexRight - tileIndexLeft) + 1;
                    int yTileCount = (tileIndexBottom - tileIndexTop) + 1;

                    // count at least one tile column for a non-empty area
                    if (xTileCount == 0 && (areaToRenderLatLon.getRight() > areaToRenderLatLon.getLeft())) {
                        xTileCount = 1;
                    }

                    log.debug("computeRenderRequests: xTileCount=" + xTileCount);
                    log.debug("computeRenderRequests: yTileCount=" + yTileCount);

                    long totalTileCount = ((long) xTileCount * yTileCount);
                    log.info("computeRenderRequests: zoom=" + zoom + ", totalTileCount=" + totalTileCount
                            + ", tilesToRenderPerRow=" + tilesToRenderPerRow);

                    // When tracking reports the whole level as rendered, the level is skipped and
                    // nothing is queued for it. Its monitor already holds the tracked done count
                    // from the first pass.
                    if (renderProcessTracking.isTrackingConfigured()) {
                        boolean isZoomLevelRenderingRequired = renderProcessTracking.isZoomLevelRenderingRequired(zoom,
                                totalTileCount, tileIndexLeft, tileIndexRight, tileIndexTop, tileIndexBottom);
                        if (isZoomLevelRenderingRequired == false) {
                            log.info("computeRenderRequests: zoom level already rendered: zoom=" + zoom);
                            continue zoom;
                        }
                    }

                    // store all the info of the current job into an object
                    RenderRequestZoomInfo zoomInfo = new RenderRequestZoomInfo(zoomMin, zoomMax, zoom);

                    // renders the tiles in blocks of tilesToRenderPerRow columns
                    for (int block = tileIndexLeft; block <= tileIndexRight; block += tilesToRenderPerRow) {
                        for (int y = tileIndexTop; y <= tileIndexBottom; y++) {
                            // go through all tiles
                            for (int x = block; x < (block + tilesToRenderPerRow); x++) {
                                // Checked at every tile, so a finished or shut-down run stops
                                // queuing at once. The matching checks after the y loop and the
                                // block loop carry the break outward.
                                if (allThreadsFinishedCallbackReceived) {
                                    log.info("computeRenderRequests: already received the allThreadsFinishedCallback so skipping the x loop");
                                    break;
                                }
                                // Only x can leave the range, and only in the last block; y always
                                // stays between top and bottom.
                                if ((x < tileIndexLeft) || x > tileIndexRight || y < tileIndexTop || y > tileIndexBottom) {
                                    log.debug("computeRenderRequests: tile out of osm map bbox: tile x=" + x + ", y="
                                            + y + ", bbox=" + areaToRenderLatLon);
                                    continue;
                                }

                                // a tile without a bounding box cannot be rendered,
                                // so it is counted as done
                                BoundingBox latLonTile = tileOutputter.getBoundingBoxForTile(zoom, x, y);
                                // These tiles must still advance every counter, or the job and
                                // zoom totals would never be reached and the waits for the
                                // previous job or zoom level would never end. No request is queued
                                // for them.
                                if (latLonTile == null) {
                                    log.info("computeRenderRequests: no valid boundingbox found: tile x=" + x + ", y="
                                            + y);

                                    // But we still need to track the progress for those tiles
                                    if (renderProcessTracking.isTrackingConfigured()) {
                                        // Defaults to true, so if the tracking lookup throws, the
                                        // tile is still recorded as complete.
                                        boolean isTileRenderingRequired = true;
                                        try {
                                            isTileRenderingRequired = renderProcessTracking.isTileRenderingRequired(x,
                                                    y, zoom);
                                        } catch (Exception e) {
                                            log.error(
                                                    "computeRenderRequests: call to isTileRenderingRequired threw unexpected exception",
                                                    e);
                                        }
                                        if (isTileRenderingRequired) {
                                            renderProcessTracking.trackRenderRequestComplete(x, y, zoom);
                                        }
                                    }

                                    renderRequestCount++;
                                    zoomLevelRenderRequestNumber++;

                                    // The thread manager is notified with -1 for both tile
                                    // indices, because there is no real tile to report.
                                    jobProgressMonitor.addTileDone(zoom);

                                    // and also notify to the thread manager that a tile is done
                                    renderThreadManager.notifiyThreadFinished(zoom, -1, -1);

                                    continue;
                                }

                                log.debug("computeRenderRequests: tile x=" + x + ", y=" + y + ", bbox=" + latLonTile);

                                Point tileIndex = new Point(x, y);

                                // The scale denominator depends only on the zoom and the constant
                                // second argument, so it is the same for every tile of the level.
                                double scaleDenominator = tileOutputter.getScaleDenominator(zoom, 45);

                                // Counted before the tracking check, so already rendered tiles
                                // also count toward renderRequestCount and toward the exitAfter
                                // limit.
                                renderRequestCount++;
                                zoomLevelRenderRequestNumber++;

                                // skip tiles that are already rendered
                                if (renderProcessTracking.isTrackingConfigured()) {

                                    // Defaults to true: if the tracking lookup throws, the tile is
                                    // rendered again rather than skipped.
                                    boolean isTileRenderingRequired = true;
                                    try {
                                        isTileRenderingRequired = renderProcessTracking.isTileRenderingRequired(x, y,
                                                zoom);
                                    } catch (Exception e) {
                                        log.error(
                                                "computeRenderRequests: call to isTileRenderingRequired threw unexpected exception",
                                                e);
                                    }

                                    if (isTileRenderingRequired == false) {
                                        log.debug("computeRenderRequests: tile already rendered: x=" + x + ", y=" + y
                                                + ", zoom=" + zoom);
                                        continue;
                                    }
                                }

                                // renderRequestCount runs across all jobs, so the limit applies to
                                // the whole run. The comparison is strict: with a total of 300,
                                // the 300th tile is queued and the 301st triggers forceShutdown,
                                // which ends queuing for all remaining jobs.
                                if (exitAfter > 0) {
                                    if (renderRequestCount > totalRenderRequestCount) {
                                        log.warn("computeRenderRequests: reached the configured maximum tiles count: "
                                                + exitAfter + ". Exiting now.");

                                        renderThreadManager.forceShutdown();

                                        return;
                                    }
                                }

                                // generate render request and add to thread
                                // manager to execute the request
                                RenderRequest renderRequest = new RenderRequest(osmMap.getAccessor(), zoomInfo,
                                        latLonTile, scaleDenominator, tileIndex, configuration, renderRequestCount,
                                        totalRenderRequestCount, zoomLevelRenderRequestNumber, zoomLevelStartTimestamp,
                                        totalTileCount, heightTileAccessor, performanceMetrics, datasource,
                                        kmlFileCache, connectableResourceManager, jobProgressMonitor, renderOutputQueue,
                                        tileOutputter, license, renderProcessTracking, postgresEhCache);

                                // The request carries the running counters and totals, the job's
                                // tracking, monitor and output queue, and the resources shared
                                // across the run.
                                renderThreadManager.addRenderRequestToQueue(renderRequest);
                            }

                            if (allThreadsFinishedCallbackReceived) {
                                log.debug("computeRenderRequests: already received the allThreadsFinishedCallback so skipping the y loop");
                                break;
                            }
                        }

                        if (allThreadsFinishedCallbackReceived) {
                            log.debug("computeRenderRequests: already received the allThreadsFinishedCallback so skipping the block loop");
                            break;
                        }
                    }

                } // end of: foreach zoom

                // Logged once the last zoom level is queued, not rendered. The next job waits on
                // the progress monitor before it starts.
                log.info("computeRenderRequests: all RenderRequests queued for job: " + job.getName());
            }

        } // end of: foreach job

        log.info("computeRenderRequests: put all #" + renderRequestCount + " RenderRequests into thread queue");

        // A count of 0 means no tile was walked at all, for example when every job was skipped or
        // every level was already rendered. With nothing queued, no request can finish, so the
        // manager is shut down directly.
        if (renderRequestCount == 0) {
            log.info("computeRenderRequests: no RenderRequests were put in queue, nothing to do, shutting down");

            renderThreadManager.forceShutdown();
        }

    }

    /**
     * Returns true only when the height accessor exists, is available and its tile cache already
     * holds tiles. Only then does computeRenderRequests wait for the previous zoom level and
     * purge.
     */
    private boolean hasZoomSpecificCaches(HeightTileAccessor heightTileAccessor) {
        if (heightTileAccessor == null || !heightTileAccessor.isAvailable()) {
            // No data loaded so no data in the cache
            return false;
        }

        if (heightTileAccessor.getTileCache().getTiles().size() > 0) {
            return true;
        }

        // Found nothing yet
        return false;

    }

    /**
     * Clears the zoom-dependent parts of the height tile cache. It is called only after the
     * previous zoom level's tiles are all done or failed.
     */
    private void purgeZoomSpecificCaches(HeightTileAccessor heightTileAccessor) {
        if (heightTileAccessor == null || !heightTileAccessor.isAvailable()) {
            // no data loaded so no data to remove from the cache
            return;
        }

        heightTileAccessor.getTileCache().purgeZoomSpecificCaches();
    }

    /**
     * The first zoom level never waits; a higher level may start once the previous level's
     * progress reports done.
     */
    private boolean isPreviousZoomCompleted(int zoom, int zoomMin, RenderRequestJobProgress jobProgressMonitor) {
        if (zoom == zoomMin) {
            // always true for the first one
            return true;
        }

        // There must be an entry for zoom - 1. The first pass in computeRenderRequests adds one
        // for every level in the range.
        RenderRequestZoomLevelProgress lastZoomProgressMonitor = jobProgressMonitor.getZoomLevelProgress(zoom - 1);
        if (lastZoomProgressMonitor.isDone()) {
            log.info("isPreviousZoomCompleted(): zoom level finished: " + (zoom - 1) + ", "
                    + lastZoomProgressMonitor.getTilesDone() + " done + " + lastZoomProgressMonitor.getTilesFailed()
                    + " failed == " + lastZoomProgressMonitor.getTilesCount()
                    + " total. Continuing with zoom level " + zoom);
            return true;
        }

        log.debug("isPreviousZoomCompleted(): zoom level " + (zoom - 1) + " not done yet: "
                + lastZoomProgressMonitor.getTilesDone() + " done + " + lastZoomProgressMonitor.getTilesFailed()
                + " failed < " + lastZoomProgressMonitor.getTilesCount()
                + " total. Waiting with start of zoom level " + zoom);
        return false;
    }

    /**
     * A job is complete when its done plus failed tiles equal its total. Example: 100 tiles with
     * 97 done and 3 failed is complete, while 96 done and 3 failed is not.
     */
    private boolean isPreviousJobCompleted(RenderRequestJobProgress previousJobProgressMonitor) {
        if (previousJobProgressMonitor == null) {
            // always true for the first job
            return true;
        }

        if (previousJobProgressMonitor.getTilesCount() == (previousJobProgressMonitor.getTilesDone() + previousJobProgressMonitor
                .getTilesFailed())) {
            log.info("isPreviousJobCompleted(): job finished: " + previousJobProgressMonitor.getJobName());
            return true;
        }

        log.debug("isPreviousJobCompleted(): job " + previousJobProgressMonitor.getJobName() + " not done yet: "
                + previousJobProgressMonitor.getTilesDone() + " done + " + previousJobProgressMonitor.getTilesFailed()
                + " failed < " + previousJobProgressMonitor.getTilesCount() + " total. Waiting with start of new job.");
        return false;
    }

    /**
     * Analyzes a Configuration.
     * 
     * @param configuration the XML configuration
     * @param datasource to establish database connections
     */
    public void analyzeConfiguration(RenderConfiguration configuration, IRenderDatasource datasource) {
        // For each layer whose datasource has both table and geometry_field parameters, runs a
        // one-row query that selects the geometry as WKT, and logs the value. It is not called
        // from startRendering.
        log.info("analyzeConfiguration");
        // go through all jobs
        for (RenderConfigurationJob job : configuration.getMaprenderConfiguration().getJobs().getJobs()) {

            // get the osm map from the job
            OsmMap osmMap = job.getOsmMap();

            for (OsmLayer rawLayer : osmMap.getLayers()) {

                OsmLayerAccessor layer = rawLayer.getAccessor();

                Optional<OsmDatasource> optionalDatasource = layer.getDatasource();
                // Layers without a datasource are logged and skipped. Layers missing either
                // parameter, and any layer when no connection is present, are skipped without a
                // message.
                if (!optionalDatasource.isPresent()) {
                    log.error("analyzeConfiguration: layer has no datasource: " + layer.getName());
                    continue;
                }

                Optional<OsmParameter> tableParameter = optionalDatasource.get().findParameter("table");
                Optional<OsmParameter> geometryFieldParameter = optionalDatasource.get().findParameter("geometry_field");
                if (tableParameter.isPresent() && geometryFieldParameter.isPresent()) {

                    String query = tableParameter.get().getValue();
                    String geometryField = geometryFieldParameter.get().getValue();
                    // The table parameter's value is placed after FROM exactly as given. The
                    // geometry expression is aliased to its own name, so the result column can be
                    // read back by that name.
                    String capsulatedQuery = "SELECT ST_AsText(" + geometryField + ") " + geometryField + " FROM "
                            + query + ";";

                    if (datasource.getConnection().isPresent()) {
                        Connection connection = datasource.getConnection().get();
                        try (Statement statement = connection.createStatement()) {
                            // Limits the result to one row, so the loop below logs at most one WKT
                            // value per layer.
                            statement.setMaxRows(1);
                            ResultSet resultSet = statement.executeQuery(capsulatedQuery);

                            while (resultSet.next()) {
                                String wktValue = resultSet.getString(geometryField);
                                log.info(wktValue);
                            }

                            resultSet.close();
                            statement.close();
                        } catch (SQLException e) {
                            log.error("analyzeConfiguration: Error during executing query: " + capsulatedQuery, e);
                        }
                    }

                }
            }
        }
    }

    /**
     * For zoom levels 1 to 19, logs the scale denominator as an int, the square of the scale
     * denominator times 0.001 times 0.28, and the squared meters per pixel. All three use the same
     * constant second argument as the rest of the class.
     */
    private void logScaleDenominators(AbstractMapTileOutput tileOutputter) {
        for (int m = 1; m < 20; m++) {
            double scaleDenominator = tileOutputter.getScaleDenominator(m, 45);
            double meterPerPixel = tileOutputter.getMeterPerPixel(m, 45);
            double wayPixels1 = Math.pow(scaleDenominator * 0.001 * 0.28, 2);
            double wayPixels2 = Math.pow(meterPerPixel, 2);

            log.info("logScaleDenominators: zoom=" + m + "  ->  " + (int) scaleDenominator + "  ->  wayPixels1="
                    + (int) wayPixels1 + " / wayPixels2=" + wayPixels2);
        }
    }

    /**
     * Relies on the datasources element being present, which startRendering ensures. The result is
     * always at least 1, which keeps the block loop in computeRenderRequests advancing.
     */
    private int getTilesToRenderPerRow(RenderConfiguration renderConfiguration, RenderConfigurationJob job,
            BoundingBox areaToRenderLatLon, int tileIndexLeft, int tileIndexRight, int zoom,
            AbstractMapTileOutput tileOutputter) {
        // Calculates the number of tiles that are rendered per row iteration,
        // derived from the configured height data cache size or the layers' over caching.

        int tilesToRenderPerRow = 1;

        // The SRTM cache size is used when it is set, otherwise the JAXA cache size; 0 means no
        // height cache is configured.
        int cacheSize = 0;
        if (renderConfiguration.getMaprenderConfiguration().getDatasources().getSrtm() != null
                && renderConfiguration.getMaprenderConfiguration().getDatasources().getSrtm().getCache() != null) {

            cacheSize = renderConfiguration.getMaprenderConfiguration().getDatasources().getSrtm().getCache();
        } else if (renderConfiguration.getMaprenderConfiguration().getDatasources().getJaxa() != null
                && renderConfiguration.getMaprenderConfiguration().getDatasources().getJaxa().getCache() != null) {

            cacheSize = renderConfiguration.getMaprenderConfiguration().getDatasources().getJaxa().getCache();
        }

        if (cacheSize > 0) {
            // side length of the square cache minus 2, at least 1
            int desiredLonDegreePerSingleRenderRow = (int) Math.floor(Math.sqrt(cacheSize) - 2.0d);
            if (desiredLonDegreePerSingleRenderRow < 1) {
                desiredLonDegreePerSingleRenderRow = 1;
            }

            // The tile index span is treated as at least 1 here, so lonPerTile is never a division
            // by zero.
            double lonWidth = areaToRenderLatLon.getRight() - areaToRenderLatLon.getLeft();
            double tileWidth = tileIndexRight - tileIndexLeft;
            // at least one
            tileWidth = Math.max(tileWidth, 1.0d);
            double lonPerTile = lonWidth / tileWidth;

            // Example: 10 degrees over a tile index span of 20 gives 0.5 degrees per tile, and
            // ceil(3 / 0.5) = 6 columns per block.
            tilesToRenderPerRow = (int) Math.ceil(desiredLonDegreePerSingleRenderRow / lonPerTile);
        }

        int maxMapOverCaching = getMaxMapOverCaching(job, zoom, tileOutputter);
        // Over caching is used only when the cache calculation left the value at 1, either because
        // no height cache is configured or because one tile already covers the desired width.
        if (tilesToRenderPerRow == 1 && maxMapOverCaching > 0) {
            // only if no other height datasource cache is defined
            tilesToRenderPerRow = maxMapOverCaching;
        }
        return tilesToRenderPerRow;
    }

    /**
     * Checks that the file provided contains a valid licensing watermark.
     * 
     * @param watermarkFile the file name to check
     */
    public void checkWatermark(String watermarkFile) {
        log.info("checkWatermark: checking file for watermark: " + watermarkFile);

        // The filter is built with a null argument and used only to check the loaded image. A file
        // that cannot be loaded only produces a warning.
        LicenseWatermarkFilter watermarkFilter = new LicenseWatermarkFilter(null);

        FileLoader fileLoader = new FileLoader();
        Optional<BufferedImage> optionalTileImage = fileLoader.loadOsmTile(watermarkFile);
        if (optionalTileImage.isPresent()) {
            watermarkFilter.checkWatermark(optionalTileImage.get());
        } else {
            log.warn("checkWatermark: watermark file not accessible.");
        }
    }

    /**
     * Returns the maxima of all layer specific over caching options.
     * 
     * @param job the job config
     * @param zoom the current zoom level
     * @param tileOutputter the configured projection
     * @return the maxima of all layer specific over caching options
     */
    public int getMaxMapOverCaching(RenderConfigurationJob job, int zoom, AbstractMapTileOutput tileOutputter) {
        // Only layers whose scale range contains the current zoom's scale denominator contribute,
        // and a missing minimum or maximum leaves that side open. Example: a layer with over
        // caching 2 for scales 0 to 50000 and one with 4 for scales from 100000 up give 2 at scale
        // 30000 and 0 at scale 70000.
        OsmMap osmMap = job.getOsmMap();

        int overCaching = 0;
        // Computed once per call, with the same constant second argument used when requests are
        // built.
        double scaleDenominator = tileOutputter.getScaleDenominator(zoom, 45);
        for (OsmLayer layer : osmMap.getLayers()) {

            Optional<Integer> optionalOverCaching = layer.getAccessor().getOverCaching();
            if (optionalOverCaching.isPresent()) {

                Double maxScaleDenominator = Double.MAX_VALUE;
                Double minScaleDenominator = 0D;

                Optional<Double> optionalMaxScaleDenominator = layer.getAccessor().getMaximumScaleDenominator();
                if (optionalMaxScaleDenominator.isPresent()) {
                    maxScaleDenominator = optionalMaxScaleDenominator.get();
                }

                Optional<Double> optionalMinScaleDenominator = layer.getAccessor().getMinimumScaleDenominator();
                if (optionalMinScaleDenominator.isPresent()) {
                    minScaleDenominator = optionalMinScaleDenominator.get();
                }

                if (scaleDenominator >= minScaleDenominator && scaleDenominator <= maxScaleDenominator) {
                    Integer layerOverCaching = optionalOverCaching.get();
                    overCaching = Math.max(overCaching, layerOverCaching);
                }
            }

        }
        return overCaching;
    }
}
