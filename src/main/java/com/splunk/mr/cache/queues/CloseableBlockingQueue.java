package com.splunk.mr.cache.queues;

import java.util.LinkedList;

/**
 * A thread safe queue that can be closed: after close() nothing more is taken in, and it is
 * finished once it is closed and empty.
 */
public class CloseableBlockingQueue<E> {

	private final LinkedList<E> queue = new LinkedList<E>();
	private boolean closed = false;

	/**
	 * Each call builds a new, separate queue; nothing is shared between instances.
	 */
	public static <E> CloseableBlockingQueue<E> create() {
		return new CloseableBlockingQueue<E>();
	}

	/**
	 * @return false if the queue is closed and e was not added
	 */
	public synchronized boolean offer(E e) {
		if (closed) return false;
		queue.add(e);
		notifyAll();
		return true;
	}

	/**
	 * Waits for an element; returns null if the queue is finished.
	 */
	public synchronized E take() throws InterruptedException {
		// The loop checks again after every wakeup, so a spurious wakeup, or another taker
		// emptying the queue first, makes this thread wait again.
		while (queue.isEmpty() && !closed) {
			wait();
		}
		// Elements offered before close() are still handed out. A null result means closed and
		// drained only if null is never offered.
		return queue.poll();
	}

	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	public synchronized boolean isFinished() {
		return closed && queue.isEmpty();
	}
}
