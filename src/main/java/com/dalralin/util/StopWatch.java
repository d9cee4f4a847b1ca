package com.dalralin.util;

/**
 * Adds up the time spent between each start and the stop that follows it.
 */
public class StopWatch {

	private long elapsed;
	private long started = -1;

	public void start() {
		started = System.currentTimeMillis();
	}

	public void stop() {
		if (started >= 0) {
			elapsed += System.currentTimeMillis() - started;
			started = -1;
		}
	}

	/**
	 * The time counted so far in milliseconds, the running stretch included.
	 */
	public long getElapsed() {
		if (started >= 0) {
			return elapsed + System.currentTimeMillis() - started;
		}
		return elapsed;
	}
}
