package com.dalralin.backup.server.task.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue between one producer thread and one consumer thread.
 * The producer sets "may stop" when it has put its last element: the consumer
 * then stops once the queue is empty. Either side sets "must stop" on an error:
 * both then stop at once.
 */
public class ProducerConsumerQueue {

	private final ArrayBlockingQueue<Object> queue;
	private volatile boolean mayStop;
	private volatile boolean mustStop;

	public ProducerConsumerQueue(int capacity) {
		this.queue = new ArrayBlockingQueue<Object>(capacity);
	}

	/**
	 * Puts an element, waiting at most the given milliseconds for room. Once "must stop" is set the
	 * element is dropped at once, so a producer that retries until its element is taken stops too.
	 *
	 * @return false when there was no room in time
	 */
	public boolean offer(Object element, long timeoutMillis) throws InterruptedException {
		if (mustStop) {
			return true;
		}
		return queue.offer(element, timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Takes an element, waiting at most the given milliseconds.
	 *
	 * @return the element, or null when none came in time
	 */
	public Object poll(long timeoutMillis) throws InterruptedException {
		return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void setMayStop(boolean mayStop) {
		this.mayStop = mayStop;
	}

	public void setMustStop(boolean mustStop) {
		this.mustStop = mustStop;
	}

	public boolean mustStop() {
		return mustStop;
	}

	/**
	 * True when the consumer should stop: it must, or it may and nothing is left.
	 */
	public boolean consumerShouldStop() {
		return mustStop || (mayStop && queue.isEmpty());
	}
}
