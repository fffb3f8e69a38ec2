/*
 * Tests CacheReference backed by NumberedReferenceFiles in a refs folder. In the first test,
 * separate writer and reader instances show that updates reach disk rather than one instance's
 * memory. update builds a CacheUpdate from a PathType, an added path and merged paths each mapped
 * to 0. The first test walks through adds, merges into mutable and stable, a delete, a failing
 * transaction and a stale lock. The second runs six threads, each updating through its own
 * reference, and checks that no addition is lost.
 */
package com.splunk.mr.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.splunk.mr.cache.CacheReference.CacheUpdate;
import com.splunk.mr.cache.CacheReference.CacheUpdate.PathType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheReferenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileSystem fs;
	private Path refDir;

	@Before
	public void setUp() throws IOException {
		fs = FileSystem.getLocal(new Configuration());
		refDir = new Path(tmp.getRoot().getAbsolutePath(), "refs");
	}

	private CacheReference newReference() {
		return new CacheReference(fs, new NumberedReferenceFiles(fs, refDir), refDir);
	}

	/**
	 * merged may be empty, giving an update that only adds.
	 */
	static CacheUpdate update(final PathType type, final String added, final String... merged) {
		return new CacheUpdate() {
			@Override
			public Map.Entry<PathType, String> getAddedPath() {
				return toEntry(type, added);
			}

			@Override
			public Map<String, Long> getMergedPaths() {
				Map<String, Long> m = new HashMap<String, Long>();
				for (String s : merged) {
					m.put(s, 0L);
				}
				return m;
			}
		};
	}

	private static Set<String> set(String... s) {
		return new HashSet<String>(Arrays.asList(s));
	}

	@Test
	public void updatesAddAndRemovePathsAndTheNewestReferenceIsRead() throws IOException {
		CacheReference writer = newReference();
		CacheReference reader = newReference();
		// A reference over a refs folder with no files yet reads as empty.
		assertTrue(reader.deref().getCachePaths(PathType.MUTABLE).isEmpty());

		for (int i = 0; i < 11; i++) { // past ref-9 -> ref-10, where name order and number order differ
			writer.update(update(PathType.MUTABLE, "/c/compacts/" + i));
		}
		// A merge adds m and drops compacts 0 and 1 from the mutable set.
		writer.update(update(PathType.MUTABLE, "/c/compacts/m", "/c/compacts/0", "/c/compacts/1"));
		// A stable path replacing compacts/2 moves that result from the mutable set into the
		// stable set.
		writer.update(update(PathType.STABLE, "/c/stables/s", "/c/compacts/2"));
		// A DELETE update drops compacts/3. The added "deleted" entry shows up in neither the
		// mutable nor the stable set. The mutable set is then m plus compacts 4 to 10: eight
		// paths.
		writer.update(update(PathType.DELETE, "deleted", "/c/compacts/3"));

		Cache cache = reader.deref();
		Set<String> expected = set("/c/compacts/m");
		for (int i = 4; i < 11; i++) {
			expected.add("/c/compacts/" + i);
		}
		assertEquals(expected, cache.getCachePaths(PathType.MUTABLE));
		assertEquals(set("/c/stables/s"), cache.getCachePaths(PathType.STABLE));
		// Fourteen updates were written, yet fewer than eight files remain in refs.
		assertTrue("old reference files are removed", fs.listStatus(refDir).length < 8);

		// a failed commit is thrown to the updater, leaves the reference as it was and releases the lock
		final int[] prepared = {0};
		try {
			// doSync runs prepare against the current cache, then commit, which here throws.
			writer.doSync(new CacheReference.CacheTransaction() {
				@Override
				public void prepare(Cache toBeUpdated) throws IOException {
					prepared[0]++;
				}

				@Override
				public void commit() throws IOException {
					throw new IOException("commit fails");
				}
			});
			// Reached only if the commit failure was swallowed.
			fail();
		} catch (IOException commitFails) {
		}
		// prepare ran exactly once, so the failed commit was not retried.
		assertEquals(1, prepared[0]);
		// The reader still sees the state from before the failed transaction.
		assertEquals(expected, reader.deref().getCachePaths(PathType.MUTABLE));

		// a lock left behind by a crashed updater is taken over once stale
		Path lock = new Path(refDir, "new-ref.lock");
		// Plants a lock file and back-dates it 20 seconds; the update below must get past it.
		fs.create(lock).close();
		fs.setTimes(lock, System.currentTimeMillis() - 20000, -1);
		writer.update(update(PathType.STABLE, "/c/stables/t"));
		// The new stable path t is added next to s, and s is kept.
		assertEquals(set("/c/stables/s", "/c/stables/t"), reader.deref().getCachePaths(PathType.STABLE));
	}

	@Test
	public void concurrentUpdatesAreAllKept() throws Exception {
		// Each thread builds its own CacheReference, so the threads coordinate only through files
		// in refs.
		final int updaters = 6;
		List<Thread> threads = new ArrayList<Thread>();
		final List<Throwable> errors = new ArrayList<Throwable>();
		for (int i = 0; i < updaters; i++) {
			final String path = "/c/compacts/" + i;
			threads.add(new Thread() {
				@Override
				public void run() {
					try {
						newReference().update(update(PathType.MUTABLE, path));
					} catch (Throwable t) {
						// errors is a plain ArrayList, so appends from several threads are
						// synchronized.
						synchronized (errors) {
							errors.add(t);
						}
					}
				}
			});
		}
		for (Thread t : threads) {
			t.start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertTrue(errors.toString(), errors.isEmpty());
		// All six distinct paths survive the concurrent updates.
		assertEquals(updaters, newReference().deref().getCachePaths(PathType.MUTABLE).size());
	}
}
