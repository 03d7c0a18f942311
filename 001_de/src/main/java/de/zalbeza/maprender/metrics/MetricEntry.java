/*
 * Accumulates one named timing metric as a running total duration and call count, from which an
 * average per call is derived. Entries with the same name can be merged by adding their totals
 * together.
 */
package de.zalbeza.maprender.metrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *  announces a metric entry element
 *
 */
public class MetricEntry {
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	private String name = null;
	private long totalDuration = 0;
	private long callCount = 0;
	
	public MetricEntry(String name) {
		super();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}

	public long getCallCount() {
		return callCount;
	}

	public void setCallCount(long callCount) {
		this.callCount = callCount;
	}

	/**
	 * Each measure counts as one call, so measures of 30 and 50 give a total of 80 over 2 calls.
	 */
	public void addMeasure(long duration) {
		this.totalDuration += duration;
		this.callCount ++;
	}

	public void add(MetricEntry metric) {
		// Names must match exactly, and this.name must not be null. On a mismatch only an error is
		// logged and this entry stays unchanged.
		if (!this.name.equals(metric.name)) {
			log.error("add: trying to merge metrics with different names: "+this.name+" != "+metric.name);
		} else {
			this.totalDuration += metric.totalDuration;
			this.callCount += metric.callCount;
		}
	}

	public double getAverageDuration() {
		// Zero calls gives 0.0 rather than a division by zero; otherwise, for example, a total of
		// 80 over 2 calls gives 40.0.
		if (this.callCount==0) {
			return 0.0;
		} else {
			return ((double)this.totalDuration) / ((double)this.callCount);
		}
	}

	@Override
	public String toString() {
		return "MetricEntry[name="+this.name+", totalDuration="+this.totalDuration+", callCount="+this.callCount+"]";
	}

}
