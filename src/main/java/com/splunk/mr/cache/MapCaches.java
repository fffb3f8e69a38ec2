package com.splunk.mr.cache;

import com.splunk.io.SearchMetricsReporter;
import com.splunk.io.SearchOutputStream;
import com.splunk.mr.SplunkMR;
import com.splunk.mr.cache.JobQueue.CacheJob;
import com.splunk.mr.cache.compact.CacheCompaction;
import com.splunk.mr.cache.compact.CompactJob;
import com.splunk.mr.cache.compact.GroupedCompactionProcessor;
import com.splunk.mr.cache.delete.GroupedDeletionProcessor;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.cache.integration.CacheSplitListener;
import com.splunk.util.StrUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Utility to coordinate {@link MapCache}s across multiple bucket splits.
 * <p>
 * Initiate caches with {@link #MapCaches(MapCacheProvider, FileSystem)},
 * read from caches with {@link #initForSplit(CacheKey)} and
 * {@link #fetchCompactedResult(CacheKey, SearchOutputStream, ThreadPoolExecutor, CacheSplitListener)},
 * and compact with one of:
 * <ul>
 * <li>{@link #compactAllSync(ExecutorService, SearchMetricsReporter)}</li>
 * <li>{@link #compact(ExecutorService, int, SearchMetricsReporter)} followed by
 * {@link #awaitCompactions()}</li>
 * </ul>
 *
 */
public class MapCaches {
	
	private final static Logger gLogger = Logger.getLogger(MapCaches.class);

	private final LazyMapCacheProvider caches;
	private final FileSystem fs;
	private GroupedCompactionProcessor smallCompactions;
	private GroupedCompactionProcessor largeCompactions;
	private ExecutorService threadPool;
	
	/**
	 * Builds the MapCache for one bucket; the cache info directory is set at summary-id level,
	 * above the per-bucket cache dir. A null pool leaves the cache's read-keys pool unset.
	 */
	public static class MapCacheProvider {
		private FileSystem fs;
		
		public MapCacheProvider(FileSystem fs) {
			this.fs = fs;
		}
		
		public MapCache getNew(CacheKey cacheKey, ExecutorService threadPool) {
			Path cachedir = SplunkMR.getHDFSCacheDir(fs.getConf(), cacheKey);
			MapCache mapCache = MapCache.create(fs, cachedir);
			mapCache.setCacheInfoDir(SplunkMR.getHDFSCacheDirAtSummaryIdLevel(cachedir));
			if (threadPool != null) {
				mapCache.setReadKeysPool(threadPool);
			}
			return mapCache;
		}
	}
	
	/**
	 * Creates one MapCache per index, summary id and bucket on first request. The backing HashMap is
	 * unsynchronized, so callers reach it through the synchronized getMapCache.
	 */
	private class LazyMapCacheProvider {
		private final MapCacheProvider cacheProvider;
		private final Map<String,MapCache> caches;
		
		public LazyMapCacheProvider(MapCacheProvider cacheProvider) {
			this.cacheProvider = cacheProvider;
			caches = new HashMap<String,MapCache>();
		}
		
		public MapCache get(CacheKey cacheKey) {
			// Keyed on index, summary id and bucket id, the parts of the cache dir, so CacheKeys
			// that differ only in the split share one MapCache.
			String key = cacheKey.getIndex() + ":" + cacheKey.getSummaryId() + ":" + cacheKey.getBucketId();
			if (!caches.containsKey(key)) {
				// Uses the threadPool set at the time of first creation; caches made before
				// setReadKeysPool are updated by that method instead.
				caches.put(key, cacheProvider.getNew(cacheKey, threadPool));
			}
			return caches.get(key);
		}
		
		public Set<Map.Entry<String,MapCache>> entrySet() {
			return caches.entrySet();
		}
		
		public Collection<MapCache> values() {
			return caches.values();
		}
	}
	
	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------	

	/**
	 * Initialize with a {@code cacheProvider} that creates the {@link MapCache}
	 * for each bucket being searched.
	 * @param cacheProvider
	 * @param fs
	 */
	public MapCaches(MapCacheProvider cacheProvider, FileSystem fs) {
		this.caches = new LazyMapCacheProvider(cacheProvider);
		this.fs = fs;
	}
	
	/**
	 * Applies the pool both to caches created later and to every cache already created, so order
	 * relative to initForSplit does not matter.
	 */
	public MapCaches setReadKeysPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
		for (MapCache cache : caches.values()) {
			cache.setReadKeysPool(threadPool);
		}
		return this;
	}
	
	// -------------------------------------------------------------------------
	// Public interface
	// -------------------------------------------------------------------------

	public FileSystem getFileSystem() {
		return fs;
	}

	private synchronized MapCache getMapCache(CacheKey cacheKey) {
		return caches.get(cacheKey);
	}
	
	/**
	 * Initialize a cache for a search across a given bucket. 
	 * @param cacheKey
	 */
	public void initForSplit(CacheKey cacheKey) {
		// Return value is discarded; the call exists only to populate the lazy map so later
		// compaction and flag-all calls include this bucket.
		getMapCache(cacheKey); // Trigger creation of a MapCache
	}

	public boolean hasCompactedResult(CacheKey cacheKey) {
		return this.getMapCache(cacheKey).hasCompactedResult(cacheKey);
	}
	
	public boolean hasStagedResult(CacheKey cacheKey) {
		return this.getMapCache(cacheKey).hasStagedResult(cacheKey);
	}
	
	public PathAndPointer getCompactedPathAndPointer(CacheKey cacheKey) {
		return this.getMapCache(cacheKey).getCompactedPathAndPointer(cacheKey);
	}
	
	public CacheJob getStagedResult(CacheKey cacheKey) throws IOException {
		return this.getMapCache(cacheKey).getStagedResult(cacheKey);
	}
	
	public void flagCacheUpdate(CacheKey cacheKey) {
		this.getMapCache(cacheKey).flagCacheUpdate();
	}
	
	/**
	 * Covers only buckets whose caches have already been created, not every bucket of the search.
	 */
	public void flagCacheUpdateAll() {
		for (MapCache m : caches.values()) {
			m.flagCacheUpdate();
		}
	}
	
	/**
	 * Fetch the compacted cache result for the specified search from the
	 * cache of its bucket to the search output.
	 */
	public void fetchCompactedResult(CacheKey cacheKey, SearchOutputStream out,
			ThreadPoolExecutor tpe, CacheSplitListener csl) {			
		getMapCache(cacheKey).fetchCompactedResult(cacheKey, out, tpe, csl);
	}
	
	/**
	 * Compact all caches with no limit, using {@code compactionThreadPool} to
	 * merge, synchronously awaiting the compactions.
	 * @param compactionThreadPool
	 * @param metrics
	 */
	public void compactAllSync(ExecutorService compactionThreadPool, SearchMetricsReporter metrics) {
		// Fresh processors per call, so these compactions are awaited here and not by
		// awaitCompactions.
		GroupedCompactionProcessor small = new GroupedCompactionProcessor(compactionThreadPool);
		GroupedCompactionProcessor large = new GroupedCompactionProcessor(compactionThreadPool);
		// Integer.MAX_VALUE removes the limit on small compactions.
		this.doCompact(small, large, Integer.MAX_VALUE, metrics);
		small.awaitCompletion();
		large.awaitCompletion();
	}

	/**
	 * Queue cache compaction jobs using {@code compactionThreadPool} to merge.
	 * The {@code limit} is passed on to the small compactions.
	 * 
	 * @param compactionThreadPool
	 * @param limit
	 * @param metrics
	 */
	public void compact(ExecutorService compactionThreadPool, int limit, SearchMetricsReporter metrics) {
		// Processors are created once and reused; the pool passed on later calls is ignored.
		if (smallCompactions == null) {
			smallCompactions = new GroupedCompactionProcessor(compactionThreadPool);
		}
		if (largeCompactions == null) {
			largeCompactions = new GroupedCompactionProcessor(compactionThreadPool);
		}
		this.doCompact(smallCompactions, largeCompactions, limit, metrics);
	}
	
	private synchronized void doCompact(GroupedCompactionProcessor smallCompactions,
			GroupedCompactionProcessor largeCompactions, int limit, SearchMetricsReporter metrics) {
		// Both settings default to enabled when the key is absent; with both disabled, nothing is
		// queued.
		boolean small = this.isEnabled(SplunkMR.CONF_CACHE_COMPACT);
		boolean large = this.isEnabled(SplunkMR.CONF_CACHE_MERGE);
		
		for (Entry<String,MapCache> e : caches.entrySet()) {
			if (small) {
				// Each job is tagged with the "index:summaryId:bucketId" key of its cache.
				smallCompactions.offer(new CompactJob(e.getKey(), new CacheCompaction.Small(e.getValue(), metrics, limit)));
			}
			if (large) {
				largeCompactions.offer(new CompactJob(e.getKey(), new CacheCompaction.Large(e.getValue(), metrics)));
			}
		}	
	}
	
	
	private boolean isEnabled(String confKey) {
		// A missing or unparsable value counts as true.
		return StrUtil.parseBoolean(fs.getConf().get(confKey), true);
	}
	
	public void awaitCacheReading() {
		for (MapCache m : caches.values()) {
			m.awaitResultFetcher();
		}
	}
	
	/**
	 * Waits only for work queued through compact; does nothing if compact was never called.
	 */
	public void awaitCompactions() {
		if (smallCompactions != null) {
			smallCompactions.awaitCompletion();
		}
		if (largeCompactions != null) {
			largeCompactions.awaitCompletion();
		}
	}
	

	/**
	 * Failure is only logged at debug level and never reaches the caller.
	 */
	public void ensureCacheInfoFile(CacheKey cacheKey) {		
		try {
			getMapCache(cacheKey).ensureCacheInfoFile(cacheKey);
		} catch (IOException e) {
			gLogger.debug("Could not ensure that the cache info file exists. Reason: " + e);
		}
	}

	public static MapCaches create(FileSystem fs) {
		return new MapCaches(new MapCacheProvider(fs), fs);
	}
	
	/**
	 * Blocks until every grouped deletion has finished. Paths for the same MapCache are handed
	 * over together as one set.
	 */
	public void deleteCachePaths(ExecutorService _pipeModePool, Map<String,Set<CacheKey>> pathsToDelete) {
		Map<MapCache,Set<String>> cachesToPaths = this.getCachesToPaths(pathsToDelete);
		GroupedDeletionProcessor deletionProcessor = new GroupedDeletionProcessor(_pipeModePool);
		for (Entry<MapCache,Set<String>> e : cachesToPaths.entrySet()) {
			deletionProcessor.offer(e.getKey(), e.getValue());
		}
		deletionProcessor.awaitCompletion();
	}
	
	private Map<MapCache,Set<String>> getCachesToPaths(Map<String,Set<CacheKey>> pathsToDelete) {
		Map<MapCache,Set<String>> cachesToPaths = new HashMap<MapCache,Set<String>>();
		for (Entry<String,Set<CacheKey>> e : pathsToDelete.entrySet()) {
			// Only the first CacheKey of each set picks the cache, so all keys in a set are
			// assumed to share a bucket; an empty set throws NoSuchElementException. Looking up an
			// unseen bucket creates its cache.
			MapCache mapCache = getMapCache(e.getValue().iterator().next());
			if (!cachesToPaths.containsKey(mapCache)) {
				cachesToPaths.put(mapCache, new HashSet<String>());
			}
			cachesToPaths.get(mapCache).add(e.getKey());
		}
		return cachesToPaths;
	}
}
