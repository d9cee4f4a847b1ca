package com.dalralin.backup.server.task.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProducerConsumerQueueTest {

	@Test
	public void consumerGetsEveryElementInOrderThenStops() throws Exception {
		final ProducerConsumerQueue queue = new ProducerConsumerQueue(2);
		Thread producer = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 50; i++) {
						while (!queue.offer(Integer.valueOf(i), 100)) {
						}
					}
				} catch (InterruptedException e) {
					queue.setMustStop(true);
				} finally {
					queue.setMayStop(true);
				}
			}
		};
		producer.start();
		List<Object> got = new ArrayList<Object>();
		while (!queue.consumerShouldStop()) {
			Object o = queue.poll(100);
			if (o != null) {
				got.add(o);
			}
		}
		producer.join();
		assertEquals(50, got.size());
		for (int i = 0; i < 50; i++) {
			assertEquals(Integer.valueOf(i), got.get(i));
		}
	}

	@Test
	public void mayStopWaitsForTheQueueToEmptyMustStopDoesNot() throws InterruptedException {
		ProducerConsumerQueue queue = new ProducerConsumerQueue(1);
		assertTrue(queue.offer("a", 10));
		queue.setMayStop(true);
		assertFalse(queue.consumerShouldStop());
		queue.setMustStop(true);
		assertTrue(queue.mustStop());
		assertTrue(queue.consumerShouldStop());
	}

	@Test
	public void mustStopDropsFurtherElementsSoTheProducerStops() throws InterruptedException {
		// NetProducer offers each block until it is taken: after the consumer failed it must not loop forever.
		ProducerConsumerQueue queue = new ProducerConsumerQueue(1);
		assertTrue(queue.offer("a", 10));
		queue.setMustStop(true);
		assertTrue(queue.offer("b", 10));
		assertEquals("a", queue.poll(10));
		assertNull(queue.poll(10));
	}

	@Test
	public void offerAndPollTimeOut() throws InterruptedException {
		ProducerConsumerQueue queue = new ProducerConsumerQueue(1);
		assertNull(queue.poll(10));
		assertTrue(queue.offer("a", 10));
		assertFalse(queue.offer("b", 10));
		assertEquals("a", queue.poll(10));
	}
}
