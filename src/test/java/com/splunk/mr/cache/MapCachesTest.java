/*
 * Each test builds a fresh local cache under a temp folder named by nanoTime. It uses a two-thread
 * worker pool for reading keys and compacting, and a two-thread output pool for fetches.
 * mapAndStage writes a gzip result and stages it through a MapCache in the key's cache dir. fetch
 * serves keys into a SearchOutputStream and waits for reading to finish, while Listener records
 * which keys succeeded or failed. The tests cover compaction of staged results, the merge and
 * compact switches, failed reads, deleting one summary's path, and a compaction whose results file
 * cannot close.
 */
package com.splunk.mr.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.ResultFileReader;
import com.splunk.mr.SplunkMR;
import com.splunk.mr.cache.CacheReference.CacheUpdate.PathType;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.cache.integration.CacheSplitListener;
import com.splunk.mr.input.VixInputSplit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The search result cache on the local file system, joined as the program joins it: mappers stage
 * results through their MapCache, the search head finds, fetches and compacts them through
 * MapCaches, summaries are deleted through MapCaches.deleteCachePaths.
 */
public class MapCachesTest {

	private File dir;
	private Configuration conf;
	private FileSystem fs;
	private ExecutorService workerPool;
	/**
	 * Has two fixed threads, an unbounded queue and a 100 ms keep-alive; it is passed to every
	 * fetchCompactedResult call.
	 */
	private ThreadPoolExecutor outputPool;
	private MapCaches caches;
	private Listener listener;

	static class Split extends VixInputSplit {
		/**
		 * Sets the inherited fields directly: index, bucket id and a 100-byte FileSplit with no
		 * hosts. Splits in the tests differ only by file path.
		 */
		Split(String index, String bucketId, String file) {
			_fields.put("index", index);
			_bucketId = bucketId;
			_split = new FileSplit(new Path(file), 0, 100, null);
		}
	}

	static class Listener implements CacheSplitListener {
		/**
		 * Thread-safe sets, filled by cache-read callbacks and read by the test thread.
		 */
		final Set<CacheKey> succeeded = Collections.newSetFromMap(new ConcurrentHashMap<CacheKey,Boolean>());
		final Set<CacheKey> failed = Collections.newSetFromMap(new ConcurrentHashMap<CacheKey,Boolean>());

		public void gotCachedSplit(VixInputSplit split, CacheKey cacheKey) { }
		public void onCacheReadSuccess(CacheKey cacheKey) { succeeded.add(cacheKey); }
		public void onCacheReadFailure(CacheKey cacheKey) { failed.add(cacheKey); }
		public void doneCacheReading() { }
	}

	@Before
	public void setUp() throws Exception {
		// A unique folder per test, deleted in tearDown.
		dir = new File(System.getProperty("java.io.tmpdir"), "mapcaches-" + System.nanoTime());
		conf = new Configuration();
		conf.set("fs.defaultFS", "file:///");
		conf.set(SplunkMR.CONF_CACHE_PATH, new File(dir, "top").getAbsolutePath());
		// newInstance bypasses Hadoop's shared FileSystem cache, so closing fs in tearDown affects
		// only this test's instance.
		fs = FileSystem.newInstance(conf);
		workerPool = Executors.newFixedThreadPool(2);
		outputPool = new ThreadPoolExecutor(2, 2, 100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		caches = MapCaches.create(fs).setReadKeysPool(workerPool);
		listener = new Listener();
	}

	@After
	public void tearDown() throws Exception {
		// Stops the pools before closing fs, so no task is left using a closed file system.
		workerPool.shutdownNow();
		outputPool.shutdownNow();
		fs.close();
		FileUtils.deleteQuietly(dir);
	}

	/** What a map task does: writes its gzip result file (split id line first) and stages it. */
	private CacheKey mapAndStage(String summaryId, VixInputSplit split, String rows) throws Exception {
		// Each result file gets its own nanoTime-named path under dispatch.
		Path result = new Path(new File(dir, "dispatch/" + System.nanoTime()).getAbsolutePath());
		Writer w = new OutputStreamWriter(new GZIPOutputStream(fs.create(result)), "UTF-8");
		// The split id line comes first; fetched output must not include it.
		w.write(split.getSplitId() + "\n" + rows);
		w.close();
		CacheKey key = SplunkMR.PartialCacheKey.getCacheKey(summaryId, split);
		// Stages the result in the cache dir derived from conf and the key.
		MapCache.create(fs, SplunkMR.getHDFSCacheDir(conf, key)).writeResult(key, result);
		return key;
	}

	/** What a search head does with a cache hit: fetches it to the search output. */
	private String fetch(CacheKey... keys) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SearchOutputStream out = new SearchOutputStream(bytes);
		for (CacheKey key : keys) {
			// Each key is initialised before its fetch, and awaitCacheReading waits once after all
			// fetches.
			caches.initForSplit(key);
			caches.fetchCompactedResult(key, out, outputPool, listener);
		}
		caches.awaitCacheReading();
		return bytes.toString("UTF-8");
	}

	private Set<String> cachePaths(CacheKey key, PathType type) throws Exception {
		// Reads the reference of the key's cache dir directly, independent of any state held by
		// caches.
		return MapCache.getCacheReference(fs, SplunkMR.getHDFSCacheDir(conf, key)).deref().getCachePaths(type);
	}

	@Test
	public void stagedResultsAreCompactedAndServedFromTheCache() throws Exception {
		Split s1 = new Split("idx", "b1", "/data/one.log");
		Split s2 = new Split("idx", "b1", "/data/two.log");
		CacheKey k1 = mapAndStage("sum", s1, "count\n3\n");
		CacheKey k2 = mapAndStage("sum", s2, "count\n5\n");

		caches.initForSplit(k1);
		assertTrue(caches.hasStagedResult(k1));
		assertFalse(caches.hasCompactedResult(k1));
		ByteArrayOutputStream staged = new ByteArrayOutputStream();
		// Before compaction the result is only staged. endsWith allows for whatever
		// ResultFileReader writes ahead of the rows.
		ResultFileReader.create(caches.getStagedResult(k1), new SearchOutputStream(staged), null).run();
		assertTrue(staged.toString("UTF-8").endsWith("count\n3\n"));

		// Output from compaction is discarded; only its effect on the cache is checked.
		caches.compactAllSync(workerPool, new SearchOutputStream(new ByteArrayOutputStream()));

		assertFalse(caches.hasStagedResult(k1));
		assertTrue(caches.hasCompactedResult(k1));
		assertTrue(caches.hasCompactedResult(k2));
		// one compaction, named by the reference, indexes both results
		String compaction = caches.getCompactedPathAndPointer(k1).getRawPath();
		assertEquals(compaction, caches.getCompactedPathAndPointer(k2).getRawPath());
		assertEquals(Collections.singleton(compaction), cachePaths(k1, PathType.MUTABLE));
		// Both keys point into that one compaction.
		assertEquals(2, CacheIndexer.getKeys(fs, new Path(compaction)).size());

		// each result alone, without its split id line
		String out = fetch(k1);
		assertTrue(out, out.contains("count\n3\n") && !out.contains("count\n5\n"));
		assertFalse(out.contains(s1.getSplitId()));
		out = fetch(k2);
		assertTrue(out, out.contains("count\n5\n") && !out.contains("count\n3\n"));
		// Both fetches reported success to the listener.
		assertEquals(new HashSet<CacheKey>(java.util.Arrays.asList(k1, k2)), listener.succeeded);

		// another summary over the same split has nothing cached
		CacheKey other = SplunkMR.PartialCacheKey.getCacheKey("other", s1);
		caches.initForSplit(other);
		assertFalse(caches.hasCompactedResult(other) || caches.hasStagedResult(other));
	}

	@Test
	public void switchesChooseTheCompactionsAndMergedResultsAreStillServed() throws Exception {
		Split s1 = new Split("idx", "b1", "/data/one.log");
		Split s2 = new Split("idx", "b1", "/data/two.log");
		// With merging off, each compactAllSync below leaves its own compaction, giving two
		// mutable paths.
		conf.set(SplunkMR.CONF_CACHE_MERGE, "false");
		CacheKey k1 = mapAndStage("sum", s1, "count\n3\n");
		caches.initForSplit(k1);
		caches.compactAllSync(workerPool, new SearchOutputStream(new ByteArrayOutputStream()));
		CacheKey k2 = mapAndStage("sum", s2, "count\n5\n");
		caches.compactAllSync(workerPool, new SearchOutputStream(new ByteArrayOutputStream()));
		assertEquals(2, cachePaths(k1, PathType.MUTABLE).size());

		// small compactions are merged into one, and the caches find the results there
		conf.set(SplunkMR.CONF_CACHE_MERGE, "true");
		// With compaction off and merging on, the next call only merges the two existing
		// compactions.
		conf.set(SplunkMR.CONF_CACHE_COMPACT, "false");
		caches.compactAllSync(workerPool, new SearchOutputStream(new ByteArrayOutputStream()));
		Set<String> merged = cachePaths(k1, PathType.MUTABLE);
		assertEquals(1, merged.size());
		assertEquals(merged.iterator().next(), caches.getCompactedPathAndPointer(k2).getRawPath());
		// Only the merged dir remains under compacts; both inputs were removed.
		assertEquals(1, fs.listStatus(MapCache.getCompactsDir(SplunkMR.getHDFSCacheDir(conf, k1))).length);
		String out = fetch(k1);
		assertTrue(out, out.contains("count\n3\n") && !out.contains("count\n5\n"));
		out = fetch(k2);
		assertTrue(out, out.contains("count\n5\n") && !out.contains("count\n3\n"));
	}

	@Test
	public void failedCacheReadsAreReported() throws Exception {
		CacheKey key = mapAndStage("sum", new Split("idx", "b1", "/data/one.log"), "count\n3\n");
		caches.initForSplit(key);
		caches.compactAllSync(workerPool, new SearchOutputStream(new ByteArrayOutputStream()));
		String compaction = caches.getCompactedPathAndPointer(key).getRawPath();
		// Deleting only the results file keeps the pointers, so the key is still found but its
		// read fails.
		fs.delete(CacheIndexer.getResultFile(new Path(compaction)), false);

		// The failed read does not throw; it is reported through onCacheReadFailure.
		fetch(key);
		assertEquals(Collections.singleton(key), listener.failed);
		assertTrue(listener.succeeded.isEmpty());

		// a result no compaction holds cannot be fetched at all
		CacheKey missing = SplunkMR.PartialCacheKey.getCacheKey("sum", new Split("idx", "b1", "/data/none.log"));
		try {
			fetch(missing);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void deletingASummaryKeepsTheOthers() throws Exception {
		Split split = new Split("idx", "b1", "/data/one.log");
		// The same split under two summaries gives two keys with separate results.
		CacheKey gone = mapAndStage("gone", split, "count\n3\n");
		CacheKey kept = mapAndStage("kept", split, "count\n4\n");
		caches.initForSplit(gone);
		caches.initForSplit(kept);
		caches.compactAllSync(workerPool, new SearchOutputStream(new ByteArrayOutputStream()));
		String path = caches.getCompactedPathAndPointer(gone).getRawPath();

		Map<String,Set<CacheKey>> pathsToDelete = new HashMap<String,Set<CacheKey>>();
		// Maps the compaction path to the keys whose results are being dropped with it.
		pathsToDelete.put(path, Collections.singleton(gone));
		caches.deleteCachePaths(workerPool, pathsToDelete);

		assertFalse(caches.hasCompactedResult(gone));
		assertFalse(fs.exists(new Path(path)));
		// The gone summary's reference no longer lists the path, while kept still resolves to its
		// own result.
		assertTrue(cachePaths(gone, PathType.MUTABLE).isEmpty());
		assertNotNull(caches.getCompactedPathAndPointer(kept));
		String out = fetch(kept);
		assertTrue(out, out.contains("count\n4\n"));
	}

	@Test
	public void aCompactionWhoseResultsFailToCloseLeavesTheResultStaged() throws Exception {
		CacheKey key = mapAndStage("sum", new Split("idx", "b1", "/data/one.log"), "count\n3\n");
		// A second MapCaches over a file system whose results files fail to close; it shares the
		// same conf and worker pool.
		MapCaches fullDisk = MapCaches.create(new CacheMergerTest.ResultsCloseFails(conf)).setReadKeysPool(workerPool);
		fullDisk.initForSplit(key);
		fullDisk.compactAllSync(workerPool, new SearchOutputStream(new ByteArrayOutputStream()));

		// Checked through the normal caches: the result is still staged, not compacted, and no
		// mutable path was registered.
		caches.initForSplit(key);
		assertTrue(caches.hasStagedResult(key));
		assertFalse(caches.hasCompactedResult(key));
		assertTrue(cachePaths(key, PathType.MUTABLE).isEmpty());
	}
}
