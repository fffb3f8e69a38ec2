package com.splunk.mr.cache.integration;

import com.splunk.mr.input.VixInputSplit;

/**
 * Identifies one split's result in the cache: the index and bucket pick the cache, the summary id
 * the summary, and the split search id (split id followed by the summary id) the result.
 */
public class CacheKey {

	private final String index;
	private final String bucketId;
	private final String splitSearchId;
	private final String summaryId;

	/**
	 * Index and bucket id are copied from the split here, and only these two fields are taken from
	 * it.
	 */
	public CacheKey(VixInputSplit split, String splitSearchId, String summaryId) {
		this.index = split.getIndex();
		this.bucketId = split.getBucketId();
		this.splitSearchId = splitSearchId;
		this.summaryId = summaryId;
	}

	public String getIndex() {
		return index;
	}

	public String getBucketId() {
		return bucketId;
	}

	public String getSplitSearchId() {
		return splitSearchId;
	}

	public String getSummaryId() {
		return summaryId;
	}

	@Override
	public int hashCode() {
		// Fields are joined with ':'. A null field hashes as the text "null", and keys that differ
		// only in where a ':' falls may share a hash; equals still tells them apart.
		return (index + ":" + bucketId + ":" + splitSearchId + ":" + summaryId).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof CacheKey)) return false;
		CacheKey o = (CacheKey) obj;
		return eq(index, o.index) && eq(bucketId, o.bucketId)
				&& eq(splitSearchId, o.splitSearchId) && eq(summaryId, o.summaryId);
	}

	/**
	 * Equality that tolerates nulls: two null fields count as equal.
	 */
	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "CacheKey[index=" + index + ", bucketId=" + bucketId + ", splitSearchId="
				+ splitSearchId + ", summaryId=" + summaryId + "]";
	}
}
