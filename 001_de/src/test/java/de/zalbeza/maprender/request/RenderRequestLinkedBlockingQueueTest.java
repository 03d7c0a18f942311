/*
 * The queue has a capacity of one. Each blocking put runs on a common-pool thread through
 * runAsync, so the test thread can tell whether it is still waiting by a 200 ms timeout. The first
 * test frees room with take; the second raises the capacity and expects the waiting put to
 * complete without any element being removed.
 */
package de.zalbeza.maprender.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/** The thread manager's work queue: its capacity is the number of waiting render requests. */
class RenderRequestLinkedBlockingQueueTest {

	final RenderRequestLinkedBlockingQueue<String> queue = new RenderRequestLinkedBlockingQueue<>(1);

	CompletableFuture<Void> put(String element) {
		// A Runnable cannot throw checked exceptions, so an interruption is rethrown unchecked and
		// fails the future.
		return CompletableFuture.runAsync(() -> {
			try {
				queue.put(element);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * True while the future has not completed within 200 ms, i.e. the put is still blocked.
	 */
	static boolean waiting(CompletableFuture<Void> future) throws Exception {
		try {
			future.get(200, TimeUnit.MILLISECONDS);
			return false;
		} catch (TimeoutException e) {
			return true;
		}
	}

	@Test
	void offerRefusesWhenFullAndPutWaitsForRoom() throws Exception {
		assertTrue(queue.offer("a"));
		assertFalse(queue.offer("b"));
		CompletableFuture<Void> put = put("b");
		assertTrue(waiting(put));

		assertEquals("a", queue.take());
		put.get(1, TimeUnit.SECONDS);
		assertEquals("b", queue.poll());
	}

	@Test
	void raisingTheCapacityWakesAWaitingPut() throws Exception {
		queue.put("a");
		CompletableFuture<Void> put = put("b");
		assertTrue(waiting(put));

		// Raising the capacity from 1 to 2 gives the blocked put room, so both elements end up in
		// the queue.
		queue.setCapacity(2);
		put.get(1, TimeUnit.SECONDS);
		assertEquals(2, queue.size());
		assertEquals(2, queue.getCapacity());
	}
}
