package com.brametix.util.time;

/**
 * Measures milliseconds from start to stop, or up to now while not stopped.
 */
public class BenchmarkTimer {
	private long startTime;
	private long stopTime = -1;

	public void start() {
		startTime = System.currentTimeMillis();
		stopTime = -1;
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	public long getMilliseconds() {
		long endTime = (stopTime < 0) ? System.currentTimeMillis() : stopTime;
		return endTime - startTime;
	}
}
