/*
 * Holds metric entries by name, each created on demand, for later merging into a zoom level's
 * totals. None of its methods are synchronized.
 */
package de.zalbeza.maprender.metrics;

import java.util.LinkedHashMap;

/**
 * 
 * announces a metrics object to pass into a thread
 *
 */
public class ThreadPerformanceMetrics {
	
	private LinkedHashMap<String, MetricEntry> metrics = new LinkedHashMap<String, MetricEntry>();
	
	public MetricEntry getMetricEntry(String name) {
		if (!metrics.containsKey(name)) {
			MetricEntry newMetric = new MetricEntry(name);
			this.metrics.put(name, newMetric);
		}
		return this.metrics.get(name);
	}
	
	public LinkedHashMap<String, MetricEntry> getMetrics() {
		return metrics;
	}
	
	/**
	 * When inactive, nothing is stored. Otherwise the stopwatch's duration counts as one call and
	 * is summed into any existing entry with that name; for example, 2 earlier calls plus this one
	 * give 3.
	 */
	public void addMetric(String name, StopWatch stopWatch, boolean activate) {
		if(activate) {
			MetricEntry metric = new MetricEntry(name);
			metric.addMeasure(stopWatch.getDurationInNanos());
			if (metrics.containsKey(name)) {
				metrics.get(name).add(metric);
			} else {
				metrics.put(name, metric);
			}
		}
	}

}
