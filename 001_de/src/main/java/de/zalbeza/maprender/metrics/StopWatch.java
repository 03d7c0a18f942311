/*
 * Measures elapsed nanoseconds between start and stop, and can add each duration to a static,
 * process-wide map of named totals and counts. Every timing call takes an activate flag; when it
 * is false no clock is read, the timestamp is set to 0, and the returned duration is 0. The static
 * map is shared by all instances and is locked on while stop with a name updates it.
 */
package de.zalbeza.maprender.metrics;

import java.util.LinkedHashMap;

/**
 *
 *	stopwatch class to be used in tile rendering process
 */
public class StopWatch {

	private long timestampStart;
	private long timestampStop;

	/**
	 * Static and keyed by metric name, so totals accumulate across all stopwatches for the
	 * lifetime of the class.
	 */
	private static LinkedHashMap<String, AverageMetric> metrics = new LinkedHashMap<String, AverageMetric>();

	private StopWatch(long timestamp) {
		super();
		this.timestampStart = timestamp;
	}

	/**
	 * An inactive watch starts at 0, so that an inactive stop leaves both timestamps at 0 and
	 * getDurationInNanos returns 0.
	 */
	public static StopWatch start(boolean activate) {
		if(!activate) {
			return new StopWatch(0);
		}
		return new StopWatch(System.nanoTime());
	}

	public long stop(boolean activate) {
		if(!activate) {
			timestampStop = 0;
			return 0;
		}
		timestampStop = System.nanoTime();
		return timestampStop - timestampStart;
	}

	public long stop(String metricName, boolean activate) {
		if(!activate) {
			timestampStop = 0;
			return 0;
		}

		timestampStop = System.nanoTime();
		long duration = timestampStop - timestampStart;

		// The count and the total are updated together under the map's lock, so parallel stops on
		// the same name do not lose increments.
		synchronized (metrics) {
			AverageMetric metric = getMetric(metricName);
			metric.counts ++;
			metric.totalDuration += duration;
		}

		return duration;
	}

	/**
	 * Creates and stores an empty entry the first time a name is used.
	 */
	public AverageMetric getMetric(String metricName) {
		AverageMetric metric = metrics.get(metricName);
		if(metric == null) {
			metric = new AverageMetric();
			metrics.put(metricName, metric);
		}
		return metric;
	}

	public static LinkedHashMap<String, AverageMetric> getMetrics() {
		return metrics;
	}

	public long getDurationInNanos() {
		return timestampStop - timestampStart;
	}

	@Override
	public String toString() {
		return "StopWatch[" + PerformanceMetrics.formatDuration(getDurationInNanos()) + ", " + getDurationInNanos() + "]";
	}

	/**
	 * Non-static inner class, so each instance holds a reference to the StopWatch that created it.
	 */
	public class AverageMetric {

		public int counts = 0;
		public long totalDuration = 0;

		public long getAverageDuration() {
			// Uses integer division, which truncates; for example, a total of 1000 over 3 counts
			// gives 333.
			return totalDuration / counts;
		}

		public String getTotalDurationFormatted() {
			// Minutes wrap at 60 and hours are not shown, so a total of 61 minutes prints as 1m.
			return String.format("%dm %ds %dms %dns",
				 totalDuration / (60 * 1000000000L) % 60,
				 (totalDuration / 1000000000L) % 60,
				 (totalDuration / 1000000L) % 1000,
				 totalDuration % 1000000L);
		}

		public String getAverageDurationFormatted() {
			long averageDuration = getAverageDuration();
			return String.format("%dm %ds %dms %dns",
				 averageDuration / (60 * 1000000000L) % 60,
				 (averageDuration / 1000000000L) % 60,
				 (averageDuration / 1000000L) % 1000,
				 averageDuration % 1000000L);
		}
	}
}
