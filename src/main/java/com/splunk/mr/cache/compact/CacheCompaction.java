package com.splunk.mr.cache.compact;

import com.splunk.io.SearchMetricsReporter;
import com.splunk.mr.cache.CacheIndexer;
import com.splunk.mr.cache.CacheMerger;
import com.splunk.mr.cache.CacheReference;
import com.splunk.mr.cache.JobQueue.CacheJob;
import com.splunk.mr.cache.MapCache;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * A compaction of one {@link MapCache}: {@link Small} indexes staged results into a new
 * compaction, {@link Large} merges compactions.
 */
public abstract class CacheCompaction {
	private final static Logger gLogger = Logger.getLogger(CacheCompaction.class);

	protected final MapCache cache;
	protected final SearchMetricsReporter metrics;

	protected CacheCompaction(MapCache cache, SearchMetricsReporter metrics) {
		this.cache = cache;
		this.metrics = metrics;
	}

	public abstract void compact() throws IOException;

	/**
	 * Indexes up to {@code limit} staged results, oldest first, into a new dir under compacts, adds
	 * it to the cache reference as mutable, and then removes those staged results.
	 */
	public static class Small extends CacheCompaction {
		private final int limit;

		public Small(MapCache cache, SearchMetricsReporter metrics, int limit) {
			super(cache, metrics);
			this.limit = limit;
		}

		@Override
		public void compact() throws IOException {
			// limit caps how many staged results one run takes. compactAllSync passes
			// Integer.MAX_VALUE, which takes them all.
			List<CacheJob> jobs = cache.getStagedResults(limit);
			if (jobs.isEmpty()) {
				// With nothing staged, no compaction dir is created and no metric is recorded.
				return;
			}
			long start = System.currentTimeMillis();
			FileSystem fs = cache.getFileSystem();
			CacheReference cacheReference = MapCache.getCacheReference(fs, cache.getCachePath());
			// A new dir under the compacts dir is used for every run that has work.
			Path compactionDir = MapCache.getUniquePath(MapCache.getCompactsDir(cache.getCachePath()));
			CacheIndexer indexer = new CacheIndexer(fs, compactionDir, cacheReference);
			long bytes = 0;
			try {
				indexer.setup();
				for (CacheJob job : jobs) {
					indexer.indexJob(job);
					bytes += job.length;
				}
				indexer.doneProcessingJobs();
			} catch (IOException e) {
				// The staged results are left in place on failure, so a later run can index them
				// again.
				indexer.teardown();
				indexer.failed();
				throw e;
			}
			// Staged results are removed only after doneProcessingJobs succeeded, so they are
			// never dropped before their compaction is complete.
			cache.removeStagedResults(jobs);
			cache.flagCacheUpdate();
			gLogger.debug("Compacted " + jobs.size() + " staged results into " + compactionDir);
			metrics.addMetric("cache.compact", System.currentTimeMillis() - start, 1);
			// Both the value and the count are the byte total of the indexed jobs.
			metrics.addCountMetric("cache.compact.bytes", bytes, bytes);
		}
	}

	/**
	 * Merges the mutable compactions of the cache as {@link CacheMerger} decides.
	 */
	public static class Large extends CacheCompaction {

		public Large(MapCache cache, SearchMetricsReporter metrics) {
			super(cache, metrics);
		}

		@Override
		public void compact() throws IOException {
			long start = System.currentTimeMillis();
			FileSystem fs = cache.getFileSystem();
			Path cachePath = cache.getCachePath();
			int merges = new CacheMerger(fs, MapCache.getCacheReference(fs, cachePath), fs.getConf(),
					MapCache.getCompactsDir(cachePath), MapCache.getStablesDir(cachePath)).merge();
			cache.flagCacheUpdate();
			// The merge count is passed as the metric's count, so a run with no merges still
			// records its time, with a count of zero.
			metrics.addMetric("cache.merge", System.currentTimeMillis() - start, merges);
		}
	}
}
