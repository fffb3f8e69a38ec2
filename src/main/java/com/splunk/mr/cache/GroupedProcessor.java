package com.splunk.mr.cache;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

/**
 * Processes values on a thread pool, grouped by key. Each key gets one {@link Processor}, made on
 * the key's first value and kept; a key's values are processed one after the other, never two of
 * one key at the same time, while different keys run in parallel. Each run of a key calls
 * {@link Processor#init()}, then {@link Processor#process(Object)} for every value queued for it,
 * then {@link Processor#reset()}.
 */
public class GroupedProcessor<K,V> {

	private final static Logger gLogger = Logger.getLogger(GroupedProcessor.class);

	public interface ProcessFactory<K,V> {
		Processor<V> getNew(K key, GroupedProcessor<K,V> groupedProcessor);
	}

	public interface Processor<V> {
		void init() throws IOException;
		void process(V v);
		void reset();
	}

	private class Group implements Runnable {
		private final K key;
		private final Processor<V> processor;
		private final LinkedList<V> values = new LinkedList<V>();
		/**
		 * Read and written only while this GroupedProcessor's monitor is held.
		 */
		private boolean running = false;

		Group(K key, Processor<V> processor) {
			this.key = key;
			this.processor = processor;
		}

		@Override
		public void run() {
			try {
				// The emptiness check and the stop happen in one synchronized call. A value
				// offered at the same time is either seen here or starts a new run through offer.
				while (runBatch() && !stopIfNoMoreValues(this)) {
					// values came in during the batch: run another one
				}
			} catch (Throwable t) {
				gLogger.warn("Processing of group " + key + " failed: " + t, t);
				// Dropping stops the group, so awaitCompletion is not left waiting after a
				// failure.
				dropValues(this);
			}
		}

		/**
		 * @return false if the processor could not be initialized and the key's values were dropped
		 */
		private boolean runBatch() {
			try {
				processor.init();
			} catch (IOException e) {
				gLogger.warn("Could not initialize processor of group " + key + ". Dropping its values. Reason: " + e);
				// dropValues has already stopped the group. Returning false skips
				// stopIfNoMoreValues, so the running count is decremented once.
				dropValues(this);
				return false;
			}
			try {
				V v;
				while ((v = nextValue(this)) != null) {
					try {
						processor.process(v);
					} catch (RuntimeException e) {
						gLogger.warn("Could not process value of group " + key + ": " + e, e);
					}
				}
			} finally {
				// Reset after every batch, even if a value threw an Error.
				processor.reset();
			}
			return true;
		}
	}

	private final ProcessFactory<K,V> processFactory;
	private final ExecutorService pool;
	/**
	 * Groups are never removed; each key keeps its processor for the life of this object.
	 */
	private final Map<K,Group> groups = new HashMap<K,Group>();
	private int runningGroups = 0;

	public GroupedProcessor(ProcessFactory<K,V> processFactory, ExecutorService pool) {
		this.processFactory = processFactory;
		this.pool = pool;
	}

	/**
	 * Queues {@code value} for its key's processor, starting a run of the key if none is going on.
	 * Throws {@link RejectedExecutionException}, with the value not queued, when the pool no
	 * longer takes work.
	 */
	public synchronized void offer(K key, V value) {
		Group group = groups.get(key);
		if (group == null) {
			group = new Group(key, processFactory.getNew(key, this));
			groups.put(key, group);
		}
		group.values.add(value);
		if (!group.running) {
			try {
				pool.execute(group);
			} catch (RejectedExecutionException e) {
				// A group that is not running has no other queued values, so this removes only the
				// value just added.
				group.values.clear();
				throw e;
			}
			// Set only after the pool accepted the run, so a rejected offer leaves the count
			// unchanged.
			group.running = true;
			runningGroups++;
		}
	}

	/**
	 * Blocks until every value offered so far has been processed.
	 */
	public synchronized void awaitCompletion() {
		while (runningGroups > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Returns with values possibly still pending; the interrupt flag is restored for
				// the caller.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private synchronized V nextValue(Group group) {
		return group.values.poll();
	}

	private synchronized boolean stopIfNoMoreValues(Group group) {
		if (!group.values.isEmpty()) {
			return false;
		}
		stop(group);
		return true;
	}

	private synchronized void dropValues(Group group) {
		group.values.clear();
		if (group.running) {
			stop(group);
		}
	}

	/**
	 * Must be called with the monitor held, as notifyAll requires. It wakes awaitCompletion.
	 */
	private void stop(Group group) {
		group.running = false;
		runningGroups--;
		notifyAll();
	}
}
