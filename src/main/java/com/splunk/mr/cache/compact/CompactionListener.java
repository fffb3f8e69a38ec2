package com.splunk.mr.cache.compact;

import com.splunk.io.SearchMetricsReporter;
import com.splunk.mr.cache.MapCaches;

import java.util.concurrent.ExecutorService;

/**
 * Told by the job submitter as map tasks complete; queues compactions of the caches, limited to as
 * many staged results as splits completed since the last compaction.
 */
public class CompactionListener {
	private final ExecutorService pool;
	private final SearchMetricsReporter metrics;
	private final MapCaches caches;

	public CompactionListener(ExecutorService pool, SearchMetricsReporter metrics, MapCaches caches) {
		this.pool = pool;
		this.metrics = metrics;
		this.caches = caches;
	}

	public void compact(int splitsSinceLastCompaction) {
		// The split count caps how many staged results small compactions take. The pool only
		// matters on the first call, because MapCaches keeps the processors it creates then.
		caches.compact(pool, splitsSinceLastCompaction, metrics);
	}
}
