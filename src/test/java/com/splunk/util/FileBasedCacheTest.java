/*
 * Checks that FileBasedCache, with a ".ser" suffix and a 2000 ms time to live, returns stored
 * values until they expire. Keys may hold slashes and colons, and a key that was never put gives
 * null.
 */
package com.splunk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBasedCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void returnsWhatWasPutUntilItsTimeToLive() throws Exception {
		FileBasedCache cache = new FileBasedCache(tmp.newFolder("cache"), ".ser", 2000);
		ArrayList<String> value = new ArrayList<String>(Arrays.asList("a", "b"));
		assertEquals(true, cache.put("cluster-1", value));
		assertEquals(true, cache.put("hdfs://nn:8020/user/x", "other"));

		assertEquals(value, cache.get("cluster-1"));
		assertEquals("other", cache.get("hdfs://nn:8020/user/x"));
		assertNull(cache.get("never-put"));

		// Sleeping 2200 ms passes the 2000 ms time to live, so both entries read as null.
		Thread.sleep(2200);
		assertNull(cache.get("cluster-1"));
		assertNull(cache.get("hdfs://nn:8020/user/x"));
	}
}
