/*
 * Collects timing metrics per zoom level and merges them into one overall map for logging. Callers
 * fetch a zoom level's metric object through the synchronized getter, which creates it on first
 * use. mergeAllMetrics then sums every zoom level's entries by name into the merged map.
 * logMetrics writes each zoom level's entries, followed by the merged ones. Both maps keep
 * insertion order, so the log lists zoom levels and metric names in the order they first appeared.
 */
package de.zalbeza.maprender.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Provides performance metrics objects
 *
 */
public class PerformanceMetrics {
	
	//High level metrics
	public static final String METRIC_TILE_TOTAL = "tile-total";
	public static final String METRIC_TILE_RENDER = "tile-render";
	public static final String METRIC_TILE_CLEANUP = "tile-cleanup";
	
	public static final String METRIC_TILE_RENDER_PROCESS_TRACKING = "tile-render-process-tracking";
	public static final String METRIC_TILE_RENDER_LOG = "tile-render-log";
	public static final String METRIC_TILE_RENDER_TOTAL = "tile-render-total";
	public static final String METRIC_TILE_RENDER_SAVE = "tile-render-save";
	
	public static final String METRIC_TILE_RENDERTREE_LAYER = "tile-rendertree-layer";
	public static final String METRIC_TILE_RENDERRESULTS = "tile-renderResults";
	public static final String METRIC_TILE_RENDERTREE_LAYER_RESULTSET = "tile-rendertree-layer-resultset";
	
	public static final String METRIC_TILE_RENDERTREE_STYLEFILTER_ALLDB = "tile-rendertree-stylefilter-alldb";
	public static final String METRIC_TILE_RENDERTREE_STYLEFILTER_ALLDBLESS = "tile-rendertree-stylefilter-alldbless";
	public static final String METRIC_TILE_RENDERTREE_STYLEFILTER_ALLFILTERS = "tile-rendertree-stylefilter-allfilters";
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Merged totals across all zoom levels; this map is filled only by mergeAllMetrics and stays
	 * empty until that method is called.
	 */
	private LinkedHashMap<String, MetricEntry> metrics = new LinkedHashMap<String, MetricEntry>();
	/**
	 * Keyed by the boxed zoom value, so distinct doubles such as 12.0 and 12.5 are separate
	 * levels.
	 */
	private LinkedHashMap<Double, ZoomLevelPerformanceMetrics> zoomLevelPerformanceMetrics = new LinkedHashMap<Double, ZoomLevelPerformanceMetrics>();
	private int parallelThreadCount = 0;
	/**
	 * Starts equal to parallelThreadCount and can be changed through its setter, while
	 * parallelThreadCount keeps the value given to the constructor.
	 */
	private int dynamicParallelThreadCount = 0;
	
	public PerformanceMetrics(int parallelThreadCount) {
		this.parallelThreadCount = parallelThreadCount;
		this.dynamicParallelThreadCount = parallelThreadCount;
	}
	
	public synchronized void setDynamicParallelThreadCount(int threads) {
		dynamicParallelThreadCount = threads;
	}
	
	public int getDynamicParallelThreadCount() {
		return dynamicParallelThreadCount;
	}
	
	/**
	 * Each call adds every zoom level's current totals onto the merged entries, so a second call
	 * counts them twice. For example, two zoom levels that each hold 3 calls of one name merge
	 * into a single entry with 6 calls.
	 */
	public void mergeAllMetrics() {
		for (Map.Entry<Double, ZoomLevelPerformanceMetrics> zoomLevel : this.zoomLevelPerformanceMetrics.entrySet()) {
			ZoomLevelPerformanceMetrics zoomLevelMetric = zoomLevel.getValue();
			for (Map.Entry<String, MetricEntry> entry: zoomLevelMetric.getMetrics().entrySet()) {
				String name = entry.getKey();
				MetricEntry metric = entry.getValue();
				// A name seen for the first time at any zoom level gets an empty entry, so the add
				// below always has a target.
				if (!metrics.containsKey(name)) {
					MetricEntry newMetricEntry = new MetricEntry(name);
					metrics.put(name, newMetricEntry);
				}
				MetricEntry threadMetric = metrics.get(name);
				threadMetric.add(metric);
			}
		}
	}
	
	/**
	 * Returns the merged metrics calculated by mergeAllMetrics
	 * @return merged metrics
	 */
	public LinkedHashMap<String, MetricEntry> getMetrics() {
		return metrics;
	}
	
	/**
	 * Fetches the metric object for given zoom level, creating it if not yet existing
	 * 
	 * @param zoom requested zoom level
	 * @return metric object for requested zoom level
	 */
	public synchronized ZoomLevelPerformanceMetrics getZoomLevelPerformanceMetric(double zoom) {
		// The check and the insert happen under this object's lock, so concurrent callers asking
		// for the same zoom receive one shared instance.
		if (!zoomLevelPerformanceMetrics.containsKey(zoom)) {
			ZoomLevelPerformanceMetrics newZoomLevelPerformanceMetric = new ZoomLevelPerformanceMetrics(zoom);
			zoomLevelPerformanceMetrics.put(zoom, newZoomLevelPerformanceMetric);
		}
		return zoomLevelPerformanceMetrics.get(zoom);
	}
	
	/**
	 * Write metrics to logfile
	 */
	public void logMetrics() {
		
		log.info("logMetrics: start logging zoom levels");
		for (Map.Entry<Double, ZoomLevelPerformanceMetrics> zoomLevel : this.zoomLevelPerformanceMetrics.entrySet()) {
			ZoomLevelPerformanceMetrics zoomLevelMetric = zoomLevel.getValue();
			log.info("logMetrics: zoom level "+zoomLevelMetric.getZoom());
			logMetricMap(zoomLevelMetric.getMetrics());
		}
		
		log.info("logMetrics: start logging merged data");
		logMetricMap(metrics);
		
	}
	
	/**
	 * Pads the columns to fixed widths (name 40, count 10, durations 20) so that rows line up.
	 * Longer values are not cut off.
	 */
	private void logMetricMap(LinkedHashMap<String, MetricEntry> metricMap) {
		for (Map.Entry<String, MetricEntry> entry: metricMap.entrySet()) {
			String name = entry.getKey();
			MetricEntry metric = entry.getValue();
			long totalDuration = metric.getTotalDuration();
			// The average is a double in the same unit as the total and is formatted by the same
			// method.
			double averageDuration = metric.getAverageDuration();
			long callCount = metric.getCallCount();
			
			String nameString = formatStringLength(name, 40);
			String callCountString = formatStringLength("#"+String.valueOf(callCount), 10);
			String totalDurationString = formatStringLength(formatDuration(totalDuration), 20);
			String averageDurationString = formatStringLength(formatDuration(averageDuration), 20);
			
			log.info("logMetricMap: "+nameString+": calls="
				+callCountString
				+", computeTime="
				+totalDurationString
				+", tileAverage="
				+averageDurationString
			);
			
		}
	}
	
	/**
	 * Splits a nanosecond duration into hours, minutes, seconds, milliseconds and the nanoseconds
	 * left below one millisecond, truncating each part. For example, 3723004000005 gives
	 * 001:02:03.004.000005.
	 */
	public static String formatDuration(double duration) {
	    long hours = (long)(duration / 3600000000000.0);
	    long minutes = (long)(duration / 60000000000.0 % 60);
	    long seconds = (long)(duration / 1000000000.0 % 60);
	    long millis = (long)(duration / 1000000.0 % 1000);
	    long nanos = (long)(duration % 1000000);
	    return String.format("%03d:%02d:%02d.%03d.%06d", hours, minutes, seconds, millis, nanos);
	}
	
	/**
	 * Left-justifies the input in a field of at least length characters by building a pattern such
	 * as %-40s.
	 */
	public String formatStringLength(String input, int length) {
		return String.format("%-"+length+"s", input);
	}

}
