package com.splunk.mr.cache;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.ResultFileReader;
import com.splunk.mr.cache.CacheIndexer.ResultPointer;
import com.splunk.mr.cache.JobQueue.CacheJob;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.cache.integration.CacheSplitListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MD5Hash;
import org.apache.log4j.Logger;

/**
 * The cache of one bucket for one summary, in the cache dir of {@link #create(FileSystem, Path)}:
 * <ul>
 * <li>{@code queue/}: staged map results ({@link JobQueue}), written by the mappers</li>
 * <li>{@code compacts/}, {@code stables/}: compactions, each a dir of results.gz and
 * result_pointers.seq ({@link CacheIndexer}); compacts are merged into bigger ones
 * ({@link CacheMerger}), the too large to merge move to stables</li>
 * <li>{@code reference/}: the {@link CacheReference} files naming the live compactions</li>
 * </ul>
 * A result is found by the key {@link CacheIndexer#getKeyForHash(String)} of the CacheKey's split
 * search id. Nothing is read or written before it is asked for: a MapCache is made in every map
 * task, also with the cache off.
 */
public class MapCache {
	private final static Logger gLogger = Logger.getLogger(MapCache.class);

	private final FileSystem fs;
	private final Path cachePath;
	private final JobQueue jobQueue;
	private Path cacheInfoDir;
	private boolean cacheInfoFileEnsured = false;
	private ExecutorService readKeysPool;
	private GroupedProcessor<String,Fetch> resultFetcher;

	private Cache cache; // the compactions read at the last deref
	/**
	 * Starts true, so the first lookup reads the reference.
	 */
	private volatile boolean updateFlagged = true; // not synchronized: compactions flag while lookups wait for the read-keys pool
	/**
	 * Keys per compaction path. Used only under this object's monitor, through
	 * getCompactedPathAndPointer.
	 */
	private final Map<String,Map<MD5Hash,ResultPointer>> compactionKeys = new HashMap<String,Map<MD5Hash,ResultPointer>>();

	private MapCache(FileSystem fs, Path cachePath) {
		this.fs = fs;
		this.cachePath = cachePath;
		this.jobQueue = new JobQueue(fs, new Path(cachePath, "queue"));
	}

	public static MapCache create(FileSystem fs, Path cacheDir) {
		return new MapCache(fs, cacheDir);
	}

	public void setCacheInfoDir(Path cacheInfoDir) {
		this.cacheInfoDir = cacheInfoDir;
	}

	/**
	 * The pool on which the key files of the compactions are read, in parallel.
	 */
	public synchronized void setReadKeysPool(ExecutorService readKeysPool) {
		this.readKeysPool = readKeysPool;
	}

	public Path getCachePath() {
		return cachePath;
	}

	public FileSystem getFileSystem() {
		return fs;
	}

	public static CacheReference getCacheReference(FileSystem fs, Path cachePath) {
		Path referenceDir = new Path(cachePath, "reference");
		// A new CacheReference on every call; it keeps no state between calls.
		return new CacheReference(fs, new NumberedReferenceFiles(fs, referenceDir), referenceDir);
	}

	public static Path getCompactsDir(Path cachePath) {
		return new Path(cachePath, "compacts");
	}

	public static Path getStablesDir(Path cachePath) {
		return new Path(cachePath, "stables");
	}

	public static Path getUniquePath(Path dir) {
		// A time prefix then a UUID, so two paths made in the same millisecond still differ.
		return new Path(dir, System.currentTimeMillis() + "-" + UUID.randomUUID());
	}

	private static MD5Hash getKey(CacheKey cacheKey) {
		// Only the split search id goes into the key.
		return CacheIndexer.getKeyForHash(cacheKey.getSplitSearchId());
	}

	// -------------------------------------------------------------------------
	// Staged results
	// -------------------------------------------------------------------------

	/**
	 * Stages the map result file {@code resultPath} (left in place) for {@code cacheKey}.
	 */
	public void writeResult(CacheKey cacheKey, Path resultPath) throws IOException {
		jobQueue.add(getKey(cacheKey), resultPath, fs.getConf());
	}

	public boolean hasStagedResult(CacheKey cacheKey) {
		try {
			return jobQueue.contains(getKey(cacheKey));
		} catch (IOException e) {
			gLogger.warn("Could not look for staged result of " + cacheKey + ": " + e);
			return false;
		}
	}

	public CacheJob getStagedResult(CacheKey cacheKey) throws IOException {
		return jobQueue.get(getKey(cacheKey));
	}

	public List<CacheJob> getStagedResults(int limit) throws IOException {
		return jobQueue.peek(limit);
	}

	public void removeStagedResults(List<CacheJob> jobs) throws IOException {
		jobQueue.remove(jobs);
	}

	// -------------------------------------------------------------------------
	// Compacted results
	// -------------------------------------------------------------------------

	/**
	 * Makes the next lookup read the cache reference again.
	 */
	public void flagCacheUpdate() {
		updateFlagged = true;
	}

	public boolean hasCompactedResult(CacheKey cacheKey) {
		// May read the cache reference and compaction key files, like any lookup.
		return getCompactedPathAndPointer(cacheKey) != null;
	}

	/**
	 * @return where the compacted result of {@code cacheKey} lies, or null if no live compaction
	 *         holds it
	 */
	public synchronized PathAndPointer getCompactedPathAndPointer(CacheKey cacheKey) {
		MD5Hash key = getKey(cacheKey);
		for (Map.Entry<String,Map<MD5Hash,ResultPointer>> e : getCompactionKeys().entrySet()) {
			ResultPointer pointer = e.getValue().get(key);
			if (pointer != null) {
				return new PathAndPointer(e.getKey(), pointer);
			}
		}
		return null;
	}

	/**
	 * The keys of each live compaction, stables first. A compaction dir never changes once it is
	 * referenced, so its keys are read once; a compaction that cannot be read is left out and
	 * read again on the next lookup.
	 */
	private Map<String,Map<MD5Hash,ResultPointer>> getCompactionKeys() {
		if (updateFlagged) {
			// Cleared before the deref, so a flag raised during the read stays set for the next
			// lookup.
			updateFlagged = false;
			try {
				cache = getCacheReference(fs, cachePath).deref();
			} catch (IOException e) {
				// Set again so the next lookup retries. Until then no compacted result is found.
				updateFlagged = true;
				gLogger.warn("Could not read the cache reference of " + cachePath + ": " + e);
				return new HashMap<String,Map<MD5Hash,ResultPointer>>();
			}
		}
		// Stables come first, and a path listed under both types is kept once. The first
		// compaction holding a key wins.
		Set<String> paths = new LinkedHashSet<String>(cache.getCachePaths(CacheReference.CacheUpdate.PathType.STABLE));
		paths.addAll(cache.getCachePaths(CacheReference.CacheUpdate.PathType.MUTABLE));
		// Keys of compactions that are no longer referenced are dropped.
		compactionKeys.keySet().retainAll(paths);

		Map<String,Future<Map<MD5Hash,ResultPointer>>> reads = new LinkedHashMap<String,Future<Map<MD5Hash,ResultPointer>>>();
		for (final String path : paths) {
			if (!compactionKeys.containsKey(path)) {
				Callable<Map<MD5Hash,ResultPointer>> read = new Callable<Map<MD5Hash,ResultPointer>>() {
					@Override
					public Map<MD5Hash,ResultPointer> call() throws IOException {
						return CacheIndexer.getKeys(fs, new Path(path));
					}
				};
				// All reads are submitted before any is awaited, so they run in parallel on the
				// pool.
				reads.put(path, readKeys(read));
			}
		}
		for (Map.Entry<String,Future<Map<MD5Hash,ResultPointer>>> e : reads.entrySet()) {
			try {
				// A failed read is not stored, so that compaction is read again on the next
				// lookup.
				compactionKeys.put(e.getKey(), e.getValue().get());
			} catch (ExecutionException ex) {
				gLogger.warn("Could not read the keys of compaction " + e.getKey() + ": " + ex.getCause());
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				// Reads not yet collected are left out this time and read again on a later lookup.
				break;
			}
		}

		Map<String,Map<MD5Hash,ResultPointer>> keys = new LinkedHashMap<String,Map<MD5Hash,ResultPointer>>();
		// Keeps the stables-first order and leaves out compactions whose keys could not be read.
		for (String path : paths) {
			if (compactionKeys.containsKey(path)) {
				keys.put(path, compactionKeys.get(path));
			}
		}
		return keys;
	}

	private Future<Map<MD5Hash,ResultPointer>> readKeys(Callable<Map<MD5Hash,ResultPointer>> read) {
		if (readKeysPool != null) {
			return readKeysPool.submit(read);
		}
		FutureTask<Map<MD5Hash,ResultPointer>> task = new FutureTask<Map<MD5Hash,ResultPointer>>(read);
		// Without a pool, the read runs on the caller's thread. Its exception is kept in the task
		// and appears as an ExecutionException at get.
		task.run();
		return task;
	}

	/**
	 * Streams the compacted result of {@code cacheKey} to {@code out} on {@code tpe}, telling
	 * {@code csl} whether it was read. Reads from one compaction share an open results file.
	 * Throws an IllegalStateException if no compaction holds the result.
	 */
	public void fetchCompactedResult(CacheKey cacheKey, SearchOutputStream out, ThreadPoolExecutor tpe, CacheSplitListener csl) {
		// Looked up again here; the result may be gone if the reference changed since
		// hasCompactedResult.
		PathAndPointer pathAndPointer = getCompactedPathAndPointer(cacheKey);
		if (pathAndPointer == null) {
			throw new IllegalStateException("No compacted result in " + cachePath + " for " + cacheKey);
		}
		// Grouped by compaction path, so fetches from one compaction run one after another on one
		// open stream. The pool is used only when the fetcher is first made.
		getResultFetcher(tpe).offer(pathAndPointer.getRawPath(), new Fetch(cacheKey, pathAndPointer.getPointer(), out, csl));
	}

	public void awaitResultFetcher() {
		GroupedProcessor<String,Fetch> fetcher;
		synchronized (this) {
			// The fetcher is read under the monitor but awaited outside it, so other callers of
			// the synchronized methods are not blocked meanwhile.
			fetcher = resultFetcher;
		}
		if (fetcher != null) {
			fetcher.awaitCompletion();
		}
	}

	private synchronized GroupedProcessor<String,Fetch> getResultFetcher(ExecutorService fetcherThreadPool) {
		if (resultFetcher == null) {
			resultFetcher = new GroupedProcessor<String,Fetch>(new FetcherFactory(), fetcherThreadPool);
		}
		return resultFetcher;
	}

	private static class Fetch {
		final CacheKey cacheKey;
		final ResultPointer pointer;
		final SearchOutputStream out;
		final CacheSplitListener csl;

		Fetch(CacheKey cacheKey, ResultPointer pointer, SearchOutputStream out, CacheSplitListener csl) {
			this.cacheKey = cacheKey;
			this.pointer = pointer;
			this.out = out;
			this.csl = csl;
		}
	}

	private class FetcherFactory implements GroupedProcessor.ProcessFactory<String,Fetch> {
		@Override
		public GroupedProcessor.Processor<Fetch> getNew(final String compactionPath, GroupedProcessor<String,Fetch> groupedProcessor) {
			return new GroupedProcessor.Processor<Fetch>() {
				private FSDataInputStream results;

				@Override
				public void init() {
					// opened on the first fetch, so that a failure is told for each key
				}

				@Override
				public void process(Fetch fetch) {
					try {
						if (results == null) {
							// Opened once per batch and closed in reset.
							results = fs.open(CacheIndexer.getResultFile(new Path(compactionPath)));
						}
						// Every fetch seeks to its own offset, so the order of fetches in a batch
						// does not matter.
						results.seek(fetch.pointer.getOffset());
						newReader(results, fetch).run();
					} catch (Exception e) {
						gLogger.warn("Could not read cached result of " + fetch.cacheKey + " from " + compactionPath + ": " + e);
						fetch.csl.onCacheReadFailure(fetch.cacheKey);
						return;
					}
					// Success is reported only after the whole member was read without an
					// exception.
					fetch.csl.onCacheReadSuccess(fetch.cacheKey);
				}

				@Override
				public void reset() {
					IOUtils.closeQuietly(results);
					results = null;
				}
			};
		}
	}

	/**
	 * A reader of the one gzip member the pointer points at, as the mapper wrote it.
	 */
	private static ResultFileReader newReader(InputStream results, final Fetch fetch) {
		// Bounded to the pointer's length, so the reader stops at the end of this member.
		final BoundedInputStream in = new BoundedInputStream(results, fetch.pointer.getLength());
		// Closing the reader must not close the shared results stream, which reset closes.
		in.setPropagateClose(false);
		return new ResultFileReader(new ResultFileReader.Source() {
			@Override
			public InputStream getInputStream() {
				return in;
			}

			@Override
			public long getLength() {
				return fetch.pointer.getLength();
			}

			@Override
			public String getName() {
				return "cache";
			}

			@Override
			public String toString() {
				return "Cache compaction, " + fetch.pointer;
			}
		}, fetch.out, null);
	}

	// -------------------------------------------------------------------------
	// Info file
	// -------------------------------------------------------------------------

	/**
	 * Writes the summary's info file, naming its summary id and index, unless it exists.
	 */
	public synchronized void ensureCacheInfoFile(CacheKey cacheKey) throws IOException {
		if (cacheInfoFileEnsured) {
			return;
		}
		CacheInfoFile infoFile = new CacheInfoFile(fs).withDir(cacheInfoDir);
		if (!infoFile.exists()) {
			Map<String,String> info = new HashMap<String,String>();
			info.put("summary_id", cacheKey.getSummaryId());
			info.put("index", cacheKey.getIndex());
			infoFile.create(info);
		}
		// Set also when the file already existed, so the file system is checked once per MapCache.
		cacheInfoFileEnsured = true;
	}
}
