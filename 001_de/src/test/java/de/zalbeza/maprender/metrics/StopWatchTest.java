/*
 * Records one timing thirty times under a single metric name and checks the resulting average.
 */
package de.zalbeza.maprender.metrics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The average metric sums nanoseconds beyond the int range (about 2.1 s). */
class StopWatchTest {

	@Test
	void averageStaysRightWhenTheTotalPassesTwoSeconds() throws Exception {
		StopWatch watch = StopWatch.start(true);
		Thread.sleep(100);
		// Thirty stops of at least 100 ms each add up to more than 3e9 ns, which is past what an
		// int holds.
		for (int i = 0; i < 30; i++) {
			watch.stop("stopwatch-test", true);
		}
		long average = watch.getMetric("stopwatch-test").getAverageDuration();

		assertTrue(average >= 100_000_000L && average < 1_000_000_000L, "average " + average);
	}
}
