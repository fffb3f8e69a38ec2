package com.splunk.mr.cache.compact;

/**
 * A compaction of one cache, with the key of that cache ("index:summaryId:bucketId") that groups the
 * compactions run one after the other.
 */
public class CompactJob {
	private final String key;
	private final CacheCompaction compaction;

	public CompactJob(String key, CacheCompaction compaction) {
		this.key = key;
		this.compaction = compaction;
	}

	/**
	 * Used by GroupedCompactionProcessor.offer as the group key, so a small and a large job for
	 * the same cache share a key.
	 */
	public String getKey() {
		return key;
	}

	public CacheCompaction getCompaction() {
		return compaction;
	}
}
