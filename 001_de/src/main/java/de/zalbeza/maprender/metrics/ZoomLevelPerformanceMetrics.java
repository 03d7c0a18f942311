/*
 * Accumulates metric entries by name for a single zoom level, summing in each thread metrics
 * object handed to it. The merged map is read back by the caller through getMetrics.
 */
package de.zalbeza.maprender.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * Provides metric storage for any metric entry per zoom level
 */
public class ZoomLevelPerformanceMetrics {

	private double zoom;
	private LinkedHashMap<String, MetricEntry> metrics = new LinkedHashMap<String, MetricEntry>();

	public ZoomLevelPerformanceMetrics(double zoom) {
		this.zoom = zoom;
	}

	/**
	 * Synchronized on this level, so several threads can hand in results for the same zoom. Each
	 * incoming entry is added onto a same-named entry, which is created empty the first time, and
	 * the incoming entries themselves are left unchanged.
	 */
	public synchronized void addThreadPerfomanceMetrics(ThreadPerformanceMetrics threadPerformanceMetrics) {
		for (Map.Entry<String, MetricEntry> entry: threadPerformanceMetrics.getMetrics().entrySet()) {
			String name = entry.getKey();
			MetricEntry metric = entry.getValue();
			if (!metrics.containsKey(name)) {
				MetricEntry newMetricEntry = new MetricEntry(name);
				metrics.put(name, newMetricEntry);
			}
			MetricEntry threadMetric = metrics.get(name);
			threadMetric.add(metric);
		}
	}

	public double getZoom() {
		return zoom;
	}

	/**
	 * Returns calculated metrics
	 * @return merged metrics from all threads
	 */
	public LinkedHashMap<String, MetricEntry> getMetrics() {
		return metrics;
	}

	public MetricEntry getMetric(String name) {
		// Returns null for a name that was never added.
		return this.metrics.get(name);
	}
}
