/*
 * Counts the cache state of a search's splits from two streams. Splits offered are counted at
 * once, while each offered cache key becomes a FutureTask that is recorded in lookups and then run
 * on the pool. outputResults waits on a snapshot of those tasks and then writes rows from a
 * two-level TreeMap, sorted by "index:bucket" and then by summary id. Keys added as pending are
 * held until offerPending, which flags a cache refresh once for the whole batch before submitting
 * them. rows, lookups and pending are only touched under the instance monitor, because lookups
 * record their results from pool threads.
 */
package com.splunk.mr.cache.reporting;

import com.splunk.mr.cache.MapCaches;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.search.SearchResults;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

/**
 * Reports the cache state of the splits of a search: one result per index, bucket and summary
 * with the number, size and time range of the splits offered and how many of the offered keys
 * have a compacted, a staged or no result in the cache. Keys are looked up on the given pool.
 */
public class CacheReporting {
	private static final Logger gLogger = Logger.getLogger(CacheReporting.class);

	/**
	 * offer(split) fills splits, bytes, earliest and latest under summary id "", and lookup fills
	 * compacted, staged or missing under the key's summary id. earliest and latest start at the
	 * extremes so that the first min or max takes the split's own time.
	 */
	private static class Row {
		long splits, bytes, compacted, staged, missing;
		long earliest = Long.MAX_VALUE, latest = Long.MIN_VALUE;
	}

	private final MapCaches mapCaches;
	private final ExecutorService pool;
	private final Map<String, Map<String, Row>> rows = new TreeMap<String, Map<String, Row>>(); // "index:bucket" -> summary id ("" for splits) -> row
	private final List<Future<?>> lookups = new ArrayList<Future<?>>();
	private final List<CacheKey> pending = new ArrayList<CacheKey>();

	private CacheReporting(MapCaches mapCaches, ExecutorService pool) {
		this.mapCaches = mapCaches;
		this.pool = pool;
	}

	public static CacheReporting create(MapCaches mapCaches, ExecutorService pool) {
		return new CacheReporting(mapCaches, pool);
	}

	public synchronized void offer(VixInputSplit split) {
		Row row = row(split.getIndex(), split.getBucketId(), "");
		row.splits++;
		row.bytes += split.getLength();
		row.earliest = Math.min(row.earliest, split.getEarliestTime());
		row.latest = Math.max(row.latest, split.getLatestTime());
	}

	/**
	 * The task is added to lookups before it is handed to the pool, so a later outputResults waits
	 * for it even if it has not started yet. The lock covers only the add, not pool.execute.
	 */
	public void offer(final CacheKey cacheKey) {
		FutureTask<Void> lookup = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				lookup(cacheKey);
			}
		}, null);
		synchronized (this) {
			lookups.add(lookup);
		}
		pool.execute(lookup);
	}

	public synchronized void addPending(CacheKey cacheKey) {
		pending.add(cacheKey);
	}

	/**
	 * Looks up the keys added as pending, once the cache has been written: the caches read their
	 * reference anew first.
	 */
	public void offerPending() {
		List<CacheKey> keys;
		// The pending keys are copied and cleared under the lock, so keys added while this batch
		// is looked up wait for the next call, and the flagging and submitting run without holding
		// the monitor.
		synchronized (this) {
			keys = new ArrayList<CacheKey>(pending);
			pending.clear();
		}
		if (!keys.isEmpty()) {
			// The refresh flag is only set when at least one key is about to be looked up.
			mapCaches.flagCacheUpdateAll();
		}
		for (CacheKey k : keys) {
			offer(k);
		}
	}

	public void outputResults(SearchResults srs) throws IOException {
		// The tasks are awaited outside the lock because each lookup needs the monitor to record
		// its count; calling get while holding it would block them forever.
		List<Future<?>> waitFor;
		synchronized (this) {
			waitFor = new ArrayList<Future<?>>(lookups);
		}
		for (Future<?> f : waitFor) {
			try {
				f.get();
			} catch (InterruptedException e) {
				// The interrupt is rethrown as an InterruptedIOException to fit the method's
				// IOException. A failed lookup is only logged, and the remaining tasks are still
				// awaited.
				throw new InterruptedIOException("Interrupted while waiting for cache lookups");
			} catch (ExecutionException e) {
				gLogger.warn("Cache lookup failed: " + e.getCause());
			}
		}

		synchronized (this) {
			for (Map.Entry<String, Map<String, Row>> bucket : rows.entrySet()) {
				Row splits = bucket.getValue().get("");
				for (Map.Entry<String, Row> e : bucket.getValue().entrySet()) {
					// For example, a bucket "main:42" with rows "", "s1" and "s2" gives two
					// results, s1 and s2, and each carries the split counts. A bucket with only ""
					// gives one result with summary_id "" and zero key counts. A bucket without a
					// "" row has null splits, so output leaves the split fields out.
					if (e.getKey().isEmpty() && bucket.getValue().size() > 1) {
						continue; // the split counts go with each summary of the bucket
					}
					output(srs, bucket.getKey(), e.getKey(), splits, e.getValue());
				}
			}
		}
	}

	private void output(SearchResults srs, String indexAndBucket, String summaryId, Row splits, Row keys) {
		// The text before the first colon is the index and everything after it is the bucket id.
		int colon = indexAndBucket.indexOf(':');
		SearchResults.Result r = srs.addNewResult();
		r.set("index", indexAndBucket.substring(0, colon));
		r.set("bucket_id", indexAndBucket.substring(colon + 1));
		r.set("summary_id", summaryId);
		if (splits != null) {
			r.set("splits", String.valueOf(splits.splits));
			r.set("bytes", String.valueOf(splits.bytes));
			r.set("earliest_time", String.valueOf(splits.earliest));
			r.set("latest_time", String.valueOf(splits.latest));
		}
		r.set("compacted", String.valueOf(keys.compacted));
		r.set("staged", String.valueOf(keys.staged));
		r.set("missing", String.valueOf(keys.missing));
	}

	private void lookup(CacheKey cacheKey) {
		boolean compacted = false;
		boolean staged = false;
		try {
			compacted = mapCaches.hasCompactedResult(cacheKey);
			// hasStagedResult is asked only when there is no compacted result, so each key adds to
			// exactly one of the three counts. If either call throws, both flags stay false and
			// the key counts as missing.
			staged = !compacted && mapCaches.hasStagedResult(cacheKey);
		} catch (RuntimeException e) {
			gLogger.warn("Could not look up cache key=" + cacheKey + ": " + e);
		}
		synchronized (this) {
			Row row = row(cacheKey.getIndex(), cacheKey.getBucketId(), cacheKey.getSummaryId());
			if (compacted) {
				row.compacted++;
			} else if (staged) {
				row.staged++;
			} else {
				row.missing++;
			}
		}
	}

	/**
	 * Callers hold the monitor. Both map levels are created on first use, so this never returns
	 * null.
	 */
	private Row row(String index, String bucketId, String summaryId) {
		String key = index + ":" + bucketId;
		Map<String, Row> bucket = rows.get(key);
		if (bucket == null) {
			bucket = new TreeMap<String, Row>();
			rows.put(key, bucket);
		}
		Row row = bucket.get(summaryId);
		if (row == null) {
			row = new Row();
			bucket.put(summaryId, row);
		}
		return row;
	}
}
