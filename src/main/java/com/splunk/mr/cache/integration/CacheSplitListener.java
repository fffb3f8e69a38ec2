package com.splunk.mr.cache.integration;

import com.splunk.mr.input.VixInputSplit;

/**
 * Follows the splits that are served from the cache: a failed read hands the split back to be
 * searched.
 */
public interface CacheSplitListener {

	void gotCachedSplit(VixInputSplit split, CacheKey cacheKey);

	void onCacheReadSuccess(CacheKey cacheKey);

	/**
	 * The split this key belongs to is to be searched instead of read from the cache.
	 */
	void onCacheReadFailure(CacheKey cacheKey);

	void doneCacheReading();
}
