/*
 * Merges the staged results of several mergees into one compaction directory and records the
 * outcome in the CacheReference. For a DELETE path type no data is copied: each mergee gets offset
 * 0 and the reference is updated with the placeholder "deleted". Otherwise each mergee's result
 * file is appended in turn to one result file, and its pointers are written sorted by hash with
 * their offsets shifted by the bytes written before it. The start offset of each mergee then goes
 * into the reference update. Any failure deletes the compaction directory and returns false.
 */
package com.splunk.mr.cache.merge;

import com.splunk.mr.cache.CacheIndexer;
import com.splunk.mr.cache.CacheIndexer.ResultPointer;
import com.splunk.mr.cache.CacheMerger.Mergee;
import com.splunk.mr.cache.CacheReference;
import com.splunk.mr.cache.CacheReference.CacheUpdate;
import com.splunk.mr.cache.CacheReference.CacheUpdate.PathType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.SequenceFile.Writer;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.Logger;

/**
 * Merges a number of staged cache files into a single compacted file and
 * updates the canonical {@link CacheReference} with details about the new file.
 * 
 */
public class Merger {

	private final static Logger gLogger = Logger.getLogger(Merger.class);

	private final FileSystem fs;
	private final CacheReference cacheReference;
	private final Path compactionDir;
	private final PathType pathType;

	public Merger(FileSystem fs, CacheReference cacheReference, Path resultDir,
			PathType pathType) {
		this.fs = fs;
		this.cacheReference = cacheReference;
		this.compactionDir = resultDir;
		this.pathType = pathType;
	}

	/**
	 * Perform merge.
	 * 
	 * @param merge
	 * @return {@code true} if merge was successful.
	 * @throws IOException
	 */
	public boolean merge(Set<Mergee> merge) throws IOException {
		// Every exception, including an IOException from the reference update, becomes false; only
		// a failing delete of the directory escapes as IOException.
		try {
			// The set is copied into a list once, so the mergees are written, and given offsets,
			// in that list's order.
			doMerge(new ArrayList<Mergee>(merge));
			return true;
		} catch (Exception e) {
			// Remove the partially written compaction on failure.
			if (compactionDir != null) {
				fs.delete(compactionDir, true);
			}
			return false;
		}
	}

	private void doMerge(List<Mergee> merge) throws IOException {
		// Nothing is written for DELETE, but each mergee still goes into the update with offset 0,
		// so the reference records it as merged.
		if (pathType.equals(PathType.DELETE)) {
			Map<Mergee, Long> mergeOffsets = new HashMap<Mergee, Long>();
			for (Mergee m : merge) {
				mergeOffsets.put(m, 0L);
			}
			this.updateCacheReference(mergeOffsets);
		} else {
			Map<Mergee, Long> mergeOffsets = this.mergeDataFiles(merge);
			this.updateCacheReference(mergeOffsets);
		}
	}

	private Map<Mergee, Long> mergeDataFiles(List<Mergee> merge)
			throws IOException {
		gLogger.debug("Merging paths: " + merge.size());
		Map<Mergee, Long> mergeOffsets = new HashMap<Mergee, Long>();

		Path resultFile = CacheIndexer.getResultFile(compactionDir);
		Path resultPointersFile = CacheIndexer
				.getResultPointersFile(compactionDir);

		SequenceFile.Writer pointersOut = null;
		FSDataOutputStream resultsOut = null;
		try {
			pointersOut = SequenceFile.createWriter(fs, fs.getConf(),
					resultPointersFile, CacheIndexer.KEY_CLASS,
					CacheIndexer.VALUE_CLASS);
			// The result file is created with overwrite on, so leftovers in the compaction
			// directory are replaced.
			resultsOut = fs.create(resultFile, true);

			writeMergeesFilesToThisCompaction(merge, mergeOffsets, resultsOut,
					pointersOut);
			// These explicit closes let a close failure throw and abort the merge; the quiet
			// closes in finally matter only when an earlier step threw.
			pointersOut.close();
			resultsOut.close();
		} finally {
			IOUtils.closeQuietly(pointersOut);
			IOUtils.closeQuietly(resultsOut);
		}
		Logger.getLogger(getClass()).info("merged to: " + resultFile);
		return mergeOffsets;
	}

	private void writeMergeesFilesToThisCompaction(List<Mergee> merge,
			Map<Mergee, Long> mergeOffsets, FSDataOutputStream resultsOut,
			Writer pointerOut) throws IOException {
		// For example, result files of 100 and 40 bytes give the mergees offsets 0 and 100, and
		// offset ends at 140.
		long offset = 0;
		for (Mergee m : merge) {
			mergeOffsets.put(m, offset);
			SequenceFile.Reader pointerIn = null;
			FSDataInputStream resultsIn = null;
			try {
				pointerIn = new SequenceFile.Reader(fs,
						CacheIndexer.getResultPointersFile(m.path), fs.getConf());
				resultsIn = fs.open(CacheIndexer.getResultFile(m.path));
				long bytesWritten = copyResultsAndPointers(resultsOut,
						pointerOut, offset, pointerIn, resultsIn);
				offset += bytesWritten;
			} finally {
				IOUtils.closeQuietly(pointerIn);
				IOUtils.closeQuietly(resultsIn);
			}
		}
	}

	private long copyResultsAndPointers(FSDataOutputStream resultsOut,
			Writer pointerOut, long offset, SequenceFile.Reader pointerIn,
			FSDataInputStream resultsIn) throws IOException {
		MD5Hash key = ReflectionUtils.newInstance(
				CacheIndexer.KEY_CLASS, fs.getConf());
		// Sorting by hash puts each mergee's pointers in hash order; a hash repeated within one
		// mergee keeps only its last pointer.
		SortedMap<MD5Hash, ResultPointer> values = new TreeMap<MD5Hash, ResultPointer>();
		while (pointerIn.next(key)) {
			// A new hash is made for each entry because next() refills the same key object, which
			// would otherwise alias every map key.
			MD5Hash hash = new MD5Hash();
			ResultPointer resultPointer = new ResultPointer();
			hash.set(key);
			pointerIn.getCurrentValue(resultPointer);
			values.put(hash, resultPointer);
		}
		// Pointers are written sorted by hash, shifted by the offset of this mergee
		for (Entry<MD5Hash, ResultPointer> e : values.entrySet()) {
			pointerOut.append(e.getKey(), e.getValue().withOffset(offset));
		}
		// The byte count copied is what the caller adds to offset, so the next mergee's pointers
		// start right after this file.
		return IOUtils.copyLarge(resultsIn, resultsOut);
	}

	private void updateCacheReference(final Map<Mergee, Long> mergeOffsets)
			throws IOException {
		cacheReference.update(new CacheUpdate() {
			@Override
			public Entry<CacheUpdate.PathType, String> getAddedPath() {
				if (pathType.equals(PathType.DELETE)) {
					// A DELETE adds no directory, so the placeholder "deleted" stands as the added
					// path.
					return toEntry(pathType, "deleted");
				}
				return toEntry(pathType, compactionDir.toUri().getPath());
			}

			@Override
			public Map<String, Long> getMergedPaths() {
				Map<String, Long> offsets = new HashMap<String, Long>();
				for (Entry<Mergee, Long> m : mergeOffsets.entrySet()) {
					// Only the URI path part is used as the key, so scheme and authority are
					// dropped.
					offsets.put(m.getKey().path.toUri().getPath(), m.getValue());
				}
				return offsets;
			}
		});
	}
}
