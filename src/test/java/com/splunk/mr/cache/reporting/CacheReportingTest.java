/*
 * Checks what CacheReporting outputs for splits that a summary search finds missing from the map
 * cache. Three splits are keyed under "summary", set up in a MapCaches over the local file system,
 * and each split with no compacted or staged result is offered to the report and marked pending.
 * Then the test stages key 0, compacts all caches, and stages key 1. Only after that does it
 * re-check the pending keys and output the report. The expected row counts one split in each
 * state, because key 0 is compacted, key 1 stays staged and key 2 is never written.
 */
package com.splunk.mr.cache.reporting;

import static org.junit.Assert.assertEquals;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.SplunkMR;
import com.splunk.mr.cache.MapCache;
import com.splunk.mr.cache.MapCaches;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.search.SearchResults;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheReportingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * As in a summary-creation search: the splits missing from the cache are reported once the
	 * search has written their results, one staged, one compacted, one not at all.
	 */
	@Test
	public void reportsTheCacheStateOfMissedSplitsAfterTheSearch() throws Exception {
		Configuration conf = new Configuration();
		// Points the cache root at the temporary folder, so every cache directory the test writes
		// lies under it and starts out empty.
		conf.set(SplunkMR.CONF_CACHE_PATH, tmp.getRoot().getAbsolutePath());
		FileSystem fs = FileSystem.newInstance(new Path("file:///").toUri(), conf);
		// Two pools are used: one for reading keys and compacting, and one that is handed to the
		// report.
		ExecutorService workers = Executors.newFixedThreadPool(2);
		ExecutorService reporting = Executors.newFixedThreadPool(2);
		MapCaches caches = MapCaches.create(fs).setReadKeysPool(workers);
		CacheReporting report = CacheReporting.create(caches, reporting);

		List<CacheKey> keys = new ArrayList<CacheKey>();
		for (int i = 0; i < 3; i++) {
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("index", "idx");
			// Split i has length 100 + i and times 1000 + i to 2000 + i. Summed and bounded over i
			// = 0..2, this gives the asserted 303 bytes, earliest 1000 and latest 2002.
			VixInputSplit split = new VixInputSplit(new FileSplit(new Path("/data/f" + i), 0, 100 + i, null), fields);
			split.setEarliestTime(1000 + i);
			split.setLatestTime(2000 + i);
			CacheKey key = SplunkMR.PartialCacheKey.getCacheKey("summary", split);
			caches.initForSplit(key);
			// In a fresh cache folder no result exists yet, so all three keys are expected to take
			// this branch, and the row later reports "3" splits.
			if (!caches.hasCompactedResult(key) && !caches.hasStagedResult(key)) {
				report.offer(split);
				report.addPending(key);
			}
			keys.add(key);
		}

		stage(fs, conf, keys.get(0));
		// Only key 0 is staged at this point, so it alone can move to compacted. Key 1 is staged
		// afterwards and stays staged.
		caches.compactAllSync(workers, new SearchOutputStream(new ByteArrayOutputStream()));
		stage(fs, conf, keys.get(1));

		// This runs after both writes, so the pending keys are re-read in their final states
		// rather than the states seen when they were offered.
		report.offerPending();
		SearchResults srs = new SearchResults();
		report.outputResults(srs);
		workers.shutdown();
		reporting.shutdown();

		assertEquals(1, srs.getResults().size());
		Map<String, String> row = srs.getResults().get(0).getFields();
		assertEquals("idx", row.get("index"));
		assertEquals(VixInputSplit.DEFAULT_BUCKET_ID, row.get("bucket_id"));
		assertEquals("summary", row.get("summary_id"));
		assertEquals("3", row.get("splits"));
		assertEquals("303", row.get("bytes"));
		assertEquals("1000", row.get("earliest_time"));
		assertEquals("2002", row.get("latest_time"));
		assertEquals("1", row.get("compacted"));
		assertEquals("1", row.get("staged"));
		assertEquals("1", row.get("missing"));
	}

	/** A map result as the mapper writes it, staged in the split's cache. */
	private void stage(FileSystem fs, Configuration conf, CacheKey key) throws Exception {
		// Writes the result to a fresh temporary file, then hands it to the split's own cache
		// directory.
		Path result = new Path(tmp.newFile().getAbsolutePath());
		OutputStream out = new GZIPOutputStream(fs.create(result, true));
		// The content is the split's search id line, then a "count" line and a "1" line,
		// gzip-compressed as the stream above requires.
		out.write((key.getSplitSearchId() + "\ncount\n1\n").getBytes("UTF-8"));
		out.close();
		MapCache.create(fs, SplunkMR.getHDFSCacheDir(conf, key)).writeResult(key, result);
	}
}
