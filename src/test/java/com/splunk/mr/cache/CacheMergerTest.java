/*
 * Tests CacheMerger on the local file system against a CacheReference whose files live in a refs
 * folder. compaction builds a compaction dir as CacheIndexer lays it out. Each dir holds a
 * SequenceFile of key-to-pointer entries and one results file of concatenated bytes. compaction
 * records each split's expected text in results and registers the dir as mutable. The first test
 * sets the block size so small compactions pair up and the large one becomes stable. The second
 * makes closing results files fail and checks that the merge changes nothing.
 * assertAllResultsReadable is the shared final check that every recorded result is still reachable
 * with its original bytes.
 */
package com.splunk.mr.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.splunk.mr.cache.CacheIndexer.ResultPointer;
import com.splunk.mr.cache.CacheReference.CacheUpdate.PathType;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.Progressable;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheMergerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileSystem fs;
	private CacheReference reference;
	private Path compacts;
	private Path stables;
	/**
	 * Maps each split id to the exact text written for it. compaction fills it, and
	 * assertAllResultsReadable compares against it. Insertion order keeps the failure messages
	 * predictable.
	 */
	private final Map<String, String> results = new LinkedHashMap<String, String>();

	/** The local file system of a full disk: closing a results file fails and its buffered bytes are lost. */
	static class ResultsCloseFails extends LocalFileSystem {
		ResultsCloseFails(Configuration conf) throws IOException {
			// A LocalFileSystem built directly has no URI or conf until it is initialized.
			initialize(URI.create("file:///"), conf);
		}

		@Override
		public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
				short replication, long blockSize, Progressable progress) throws IOException {
			FSDataOutputStream out = super.create(f, permission, overwrite, bufferSize, replication, blockSize, progress);
			// Only the file that getResultFile names for the created path's parent gets the
			// failing wrapper; pointer files are created normally. close throws without closing
			// out, so bytes buffered in it are never written.
			return !f.equals(CacheIndexer.getResultFile(f.getParent())) ? out : new FSDataOutputStream(out, null) {
				@Override
				public void close() throws IOException {
					throw new IOException("No space left on device");
				}
			};
		}
	}

	@Before
	public void setUp() throws IOException {
		fs = FileSystem.getLocal(new Configuration());
		Path cacheDir = new Path(tmp.getRoot().getAbsolutePath());
		compacts = new Path(cacheDir, "compacts");
		stables = new Path(cacheDir, "stables");
		Path refDir = new Path(cacheDir, "refs");
		reference = new CacheReference(fs, new NumberedReferenceFiles(fs, refDir), refDir);
	}

	/** A compaction dir as CacheIndexer lays it out, listed in the reference as mutable. */
	private Path compaction(String name, int resultBytes, String... splitIds) throws IOException {
		Path dir = new Path(compacts, name);
		SequenceFile.Writer pointers = SequenceFile.createWriter(fs, fs.getConf(), CacheIndexer.getResultPointersFile(dir),
				CacheIndexer.KEY_CLASS, CacheIndexer.VALUE_CLASS);
		FSDataOutputStream out = fs.create(CacheIndexer.getResultFile(dir));
		long offset = 0;
		for (String id : splitIds) {
			StringBuilder result = new StringBuilder(id + "\n");
			while (result.length() < resultBytes) {
				result.append("row of ").append(id).append('\n');
			}
			byte[] bytes = result.toString().getBytes("UTF-8");
			// The pointer for each key gives the result's byte length and its offset in the
			// results file.
			pointers.append(CacheIndexer.getKeyForHash(id), new ResultPointer(bytes.length, offset));
			out.write(bytes);
			offset += bytes.length;
			results.put(id, result.toString());
		}
		pointers.close();
		out.close();
		// The dir is registered as mutable only after both files are closed, as a finished
		// compaction would be.
		reference.update(CacheReferenceTest.update(PathType.MUTABLE, dir.toUri().getPath()));
		return dir;
	}

	private long size(Path dir) throws IOException {
		// The content summary length is the total bytes of all files in the dir: pointers plus
		// results.
		return fs.getContentSummary(dir).getLength();
	}

	/** Every result is found through the live paths of the reference and reads back unchanged. */
	private void assertAllResultsReadable(Cache cache) throws IOException {
		// Live paths are the union of mutable and stable paths in the reference.
		Set<String> live = new HashSet<String>(cache.getCachePaths(PathType.MUTABLE));
		live.addAll(cache.getCachePaths(PathType.STABLE));
		for (Map.Entry<String, String> e : results.entrySet()) {
			MD5Hash key = CacheIndexer.getKeyForHash(e.getKey());
			String found = null;
			for (String p : live) {
				// Skips registered paths that are absent on disk, such as the "gone" entry.
				if (!fs.exists(new Path(p))) {
					continue;
				}
				ResultPointer ptr = CacheIndexer.getKeys(fs, new Path(p)).get(key);
				if (ptr != null) {
					// The int cast is fine for the few kilobytes these tests write.
					byte[] b = new byte[(int) ptr.getLength()];
					FSDataInputStream in = fs.open(CacheIndexer.getResultFile(new Path(p)));
					try {
						// Positional readFully reads exactly the pointer's length from its offset.
						in.readFully(ptr.getOffset(), b);
					} finally {
						IOUtils.closeQuietly(in);
					}
					// If several live paths hold the key, the last one read decides found.
					found = new String(b, "UTF-8");
				}
			}
			assertNotNull("no live compaction holds " + e.getKey(), found);
			assertEquals(e.getValue(), found);
		}
	}

	@Test
	public void smallCompactionsAreMergedAndLargeOnesBecomeStable() throws IOException {
		Path a = compaction("a", 20, "s1", "s2");
		Path b = compaction("b", 20, "s3");
		Path c = compaction("c", 20, "s4");
		Path d = compaction("d", 20, "s5", "s6");
		Path large = compaction("large", 20000, "s7");
		// A mutable entry with no dir on disk; the merge must leave it listed.
		reference.update(CacheReferenceTest.update(PathType.MUTABLE, new Path(compacts, "gone").toUri().getPath()));

		long maxSmall = Math.max(Math.max(size(a), size(b)), Math.max(size(c), size(d)));
		// Passing false loads no default resources, so dfs.blocksize set here is the only setting.
		Configuration conf = new Configuration(false);
		conf.setLong("dfs.blocksize", maxSmall + 1); // two small ones fill a block, the large one is over it

		// merge returns how many merges it performed. Here the four small dirs make two, and the
		// large one, over a block, is moved to stables instead.
		int merges = new CacheMerger(fs, reference, conf, compacts, stables).merge();

		assertEquals(2, merges);
		Cache cache = reference.deref();
		assertEquals(3, cache.getCachePaths(PathType.MUTABLE).size()); // two merges and the path gone before
		assertEquals(1, cache.getCachePaths(PathType.STABLE).size());
		assertTrue(cache.getCachePaths(PathType.STABLE).iterator().next().startsWith(stables.toUri().getPath()));
		// The large dir counts as an input too: after moving to stables, it no longer exists under
		// compacts.
		for (Path merged : Arrays.asList(a, b, c, d, large)) {
			assertFalse("merged input is deleted: " + merged, fs.exists(merged));
		}
		assertAllResultsReadable(cache);

		// deleting a stable path drops it from the reference and the file system
		String stable = cache.getCachePaths(PathType.STABLE).iterator().next();
		// A fresh CacheMerger over the same reference is enough to delete; it carries no state
		// from the merge.
		new CacheMerger(fs, reference, conf, compacts, stables).deletePaths(new HashSet<String>(Arrays.asList(stable)));
		assertTrue(reference.deref().getCachePaths(PathType.STABLE).isEmpty());
		assertFalse(fs.exists(new Path(stable)));
		assertEquals(3, reference.deref().getCachePaths(PathType.MUTABLE).size());
	}

	@Test
	public void aMergeWhoseResultsFailToCloseKeepsItsInputs() throws IOException {
		Path a = compaction("a", 20, "s1");
		Path b = compaction("b", 20, "s2");
		Set<String> before = reference.deref().getCachePaths(PathType.MUTABLE);
		Configuration conf = new Configuration(false);
		conf.setLong("dfs.blocksize", Math.max(size(a), size(b)) + 1);

		// With every results file failing to close, no merge completes, so the count is zero.
		assertEquals(0, new CacheMerger(new ResultsCloseFails(fs.getConf()), reference, conf, compacts, stables).merge());

		// The reference is unchanged and both inputs survive, so no result is lost.
		assertEquals(before, reference.deref().getCachePaths(PathType.MUTABLE));
		assertTrue(fs.exists(a) && fs.exists(b));
		// Reading goes through the plain local fs, not the failing wrapper.
		assertAllResultsReadable(reference.deref());
	}
}
