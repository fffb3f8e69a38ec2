package com.splunk.mr.cache.integration;

/**
 * Tells the OutputProcessor that a split's result can be read from the cache, either from a
 * compaction or from the staged (not yet compacted) results.
 */
public class CacheEvent {

	/**
	 * Sent once after the last CacheEvent. It is not a CacheEvent itself, so it is never queued
	 * as a result to read.
	 */
	public static class NoMoreEvents {
		@Override
		public String toString() {
			return "CacheEvent.NoMoreEvents";
		}
	}

	private final CacheKey cacheKey;
	private final boolean compacted;

	/**
	 * Private, so events are made only through newCompacted and newStaged.
	 */
	private CacheEvent(CacheKey cacheKey, boolean compacted) {
		this.cacheKey = cacheKey;
		this.compacted = compacted;
	}

	public static CacheEvent newCompacted(CacheKey cacheKey) {
		return new CacheEvent(cacheKey, true);
	}

	public static CacheEvent newStaged(CacheKey cacheKey) {
		return new CacheEvent(cacheKey, false);
	}

	public CacheKey getCacheKey() {
		return cacheKey;
	}

	/**
	 * True means the result is read from a compaction, false means from the staged results.
	 */
	public boolean isCompacted() {
		return compacted;
	}

	@Override
	public String toString() {
		return "CacheEvent[" + (compacted ? "compacted" : "staged") + ", " + cacheKey + "]";
	}
}
