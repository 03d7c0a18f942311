/*
 * Runs one tile render request on a pool thread. It opens a datasource request, renders through
 * OsmRenderer, records progress tracking, releases the connection and cleans up the request, and
 * times each phase with StopWatch metrics. A render failure is caught inside, so the cleanup steps
 * still run and the tile is reported as failed rather than done. After run returns, the pool
 * executor reads getDuration and the request's zoom to report the finished task to the thread
 * manager.
 */
package de.zalbeza.maprender.request;

import de.zalbeza.maprender.datasource.DatasourceRequest;
import de.zalbeza.maprender.metrics.PerformanceMetrics;
import de.zalbeza.maprender.metrics.StopWatch;
import de.zalbeza.maprender.renderer.OsmRenderer;
import de.zalbeza.maprender.renderer.progress.RenderProgressTracking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderRequestThread implements Runnable {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private RenderRequest renderRequest = null;
    private PerformanceMetrics performanceMetrics = null;
    /**
     * Wall-clock run time in milliseconds. It stays -1 unless run reaches its end, for example
     * when an exception escapes to the outer catch.
     */
    private long duration = -1;


    public RenderRequestThread(RenderRequest renderRequest, PerformanceMetrics performanceMetrics) {
        this.renderRequest = renderRequest;
        this.performanceMetrics = performanceMetrics;
    }

    public RenderRequest getRenderRequest() { return renderRequest; }
    public long getDuration() { return this.duration; }

    public void run() {
        try {
        	long startRun = System.currentTimeMillis();

        	// One flag from the processing configuration, passed to every StopWatch start, stop
        	// and addMetric call below, so all timing is switched on or off together.
        	boolean useMetric = this.renderRequest.getRenderConfiguration().getMaprenderConfiguration().getProcessing().getMetrics();
        	StopWatch totalStopWatch = StopWatch.start(useMetric);
        	StopWatch renderStopWatch = StopWatch.start(useMetric);


            // A fresh datasource request for each tile. Its connection is released further down
            // whether or not the renderer threw.
            DatasourceRequest datasourceRequest = renderRequest.getDatasource().getNewRequest();

            OsmRenderer renderer = new OsmRenderer();
            // render osm data

            boolean exceptionInRenderer = false; 
            
            try {
                renderer.render(renderRequest, datasourceRequest);
            } catch(Exception exInter) {
            	log.error("run: unexpected exception occured in thread during rendering which most likely prevented the tile rendering. Closing thread now", exInter);

            	exceptionInRenderer = true;
            	
            	//mark the tile as failed, but still execute the cleanup steps below
            	renderRequest.getJobProgressMonitor().addTileFailed((int) renderRequest.getZoomInfo().getZoom());
            }
        	// Metric names carry the zoom truncated to int, so a zoom of 14.0 yields
        	// tile-render-zoom-14.
        	renderStopWatch.stop("tile-render-zoom-"+(int)renderRequest.getZoomInfo().getZoom(), useMetric);
        	renderRequest.getThreadPerformanceMetrics().addMetric("tile-render", renderStopWatch, useMetric);

        	StopWatch renderProgressTrackStopWatch = StopWatch.start(useMetric);
            RenderProgressTracking renderProgressTracking = renderRequest.getRenderProgressTracking();
            // Completion is tracked only for tiles that rendered without an exception, and only
            // when tracking is configured.
            if(renderProgressTracking.isTrackingConfigured() && exceptionInRenderer == false) {
            	renderProgressTracking.trackRenderRequestCompleted(renderRequest);
            }
        	renderProgressTrackStopWatch.stop("tile-render-process-tracking-zoom-"+(int)renderRequest.getZoomInfo().getZoom(), useMetric);
        	renderRequest.getThreadPerformanceMetrics().addMetric("tile-render-process-tracking", renderProgressTrackStopWatch, useMetric);

        	StopWatch cleanupStopWatch = StopWatch.start(useMetric);

            // Control reaches this line after a failed render too, because the inner catch does
            // not rethrow.
            datasourceRequest.releaseConnection();
            renderRequest.cleanup();

        	cleanupStopWatch.stop("tile-cleanup-zoom-"+(int)renderRequest.getZoomInfo().getZoom(), useMetric);
        	renderRequest.getThreadPerformanceMetrics().addMetric("tile-cleanup", cleanupStopWatch, useMetric);

        	totalStopWatch.stop("tile-total-zoom-"+(int)renderRequest.getZoomInfo().getZoom(), useMetric);
        	renderRequest.getThreadPerformanceMetrics().addMetric("tile-total", totalStopWatch, useMetric);

            // A tile whose render failed is counted as failed above, not as done.
            if (!exceptionInRenderer)
                renderRequest.getJobProgressMonitor().addTileDone((int)renderRequest.getZoomInfo().getZoom());

            // Adds this request's per-phase metrics to the aggregate for its zoom level in the
            // shared PerformanceMetrics passed in by the thread manager.
            performanceMetrics.getZoomLevelPerformanceMetric(renderRequest.getZoomInfo().getZoom()).addThreadPerfomanceMetrics(renderRequest.getThreadPerformanceMetrics());

            long stopRun = System.currentTimeMillis();
            // Set only on the path that reaches the end of the try block. The executor's
            // afterExecute hands this value to the thread manager.
            this.duration = stopRun - startRun;
        }
        catch(Exception ex) {
        	//catch any unexpected exception so the thread management keeps running
        	log.error("run: unexpected exception occured in thread management which most likely will prevent clean shutdown of the renderer", ex);
        }

    }

}
