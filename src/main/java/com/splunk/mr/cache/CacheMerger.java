/*
 * Reads the mutable compaction paths from the current cache, measures each one's size, and asks
 * MergeDecider which groups to merge and which are too large. Each too-large path is moved alone
 * into a new unique directory under stableDir as STABLE. Each chosen group is merged into a new
 * unique directory under compactsDir as MUTABLE. Inputs are deleted only after their merge
 * succeeds. deletePaths reuses the same loop with no target directory and the DELETE type. A
 * failure in one group is logged and skipped, and the loop continues with the remaining groups.
 */
package com.splunk.mr.cache;

import com.splunk.mr.cache.merge.MergeDecider;
import com.splunk.mr.cache.merge.MergeDeleter;
import com.splunk.mr.cache.merge.MergeeTree;
import com.splunk.mr.cache.merge.Merger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Decides what compaction out-folders should be merged and in what order, and then deletes
 * the merged input compactions. 
 * 
 */
public class CacheMerger {
	private static final Logger gLogger = Logger.getLogger(CacheMerger.class);

	/**
	 * equals and hashCode cover both size and path, so the same path with two different sizes
	 * counts as two set members; deletePaths always uses size 0.
	 */
	public static class Mergee {
		public final long size;
		public final Path path;

		public Mergee(long size, Path path) {
			this.size = size;
			this.path = path;
		}

		@Override
		public String toString() {
			return "Mergee [size=" + size + ", path=" + path + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			// Folds the 64-bit size into an int by xoring its high and low halves.
			result = prime * result + (int) (size ^ (size >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Mergee other = (Mergee) obj;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			if (size != other.size)
				return false;
			return true;
		}

	}

	private final FileSystem fs;
	private final CacheReference cacheReference;
	private final Configuration conf;
	private final Path compactsDir;
	private final Path stableDir;

	public CacheMerger(FileSystem fs, CacheReference cacheReference, Configuration conf, Path compactsDir, Path stableDir) {
		this.fs = fs;
		this.cacheReference = cacheReference;
		this.conf = conf;
		this.compactsDir = compactsDir;
		this.stableDir = stableDir;
	}

	/**
	 * merge everything that can be merged in the cache, and delete inputs
	 * 
	 * @return the number of successful merges
	 * @throws IOException if there was an IO error
	 */
	public int merge() throws IOException {
		return mergeWithCache(cacheReference.deref());
	}

	/**
	 * Moves to stable run before the merges. The returned count covers only merges into
	 * compactsDir, not the stable moves.
	 */
	int mergeWithCache(Cache cache) throws IOException {
		List<Mergee> mergeContenders = getMergeContenders(cache.getCachePaths(CacheReference.CacheUpdate.PathType.MUTABLE));
		MergeDecider.MergeDecision mergeDecision = getMerges(mergeContenders);

		moveToStable(mergeDecision.getTooLargeToMerge());
		return mergeAndDelete(compactsDir, compactsDir, mergeDecision.getMerges(), CacheReference.CacheUpdate.PathType.MUTABLE);
	}

	/**
	 * Each too-large compaction becomes a one-element group, so its "merge" rewrites it alone into
	 * a fresh stable directory and then deletes the original.
	 */
	private void moveToStable(List<Mergee> tooLargeToMerge) throws IOException {
		List<Set<Mergee>> mergees = new ArrayList<Set<Mergee>>();
		for (Mergee m : tooLargeToMerge) {
			mergees.add(new HashSet<Mergee>(Arrays.asList(m)));
		}
		
		mergeAndDelete(compactsDir, stableDir, mergees, CacheReference.CacheUpdate.PathType.STABLE);
	}

	private List<Mergee> getMergeContenders(Set<String> compactionPaths) throws IOException {
		List<Mergee> unsortedMergees = new ArrayList<Mergee>();

		for (String compactionPath : compactionPaths) {
			Path path = new Path(compactionPath);
			try {
				// The summary length is the total byte size of all files under the path; a path
				// that has vanished is dropped with a warning rather than failing the whole merge.
				long compactionSize = fs.getContentSummary(path).getLength();
				unsortedMergees.add(new Mergee(compactionSize, path));
			} catch (FileNotFoundException e) {
				gLogger.warn("Compaction path did not exist. Ignoring path from merge: " + path);
			}
		}
		
		return unsortedMergees;
	}

	private MergeDecider.MergeDecision getMerges(List<Mergee> unsortedMergees) {
		return MergeDecider.create(conf).getMerges(new MergeeTree(unsortedMergees));
	}

	/**
	 * Every merge writes under its own unique result directory; a null toDir gives a
	 * null result directory, which is how pure deletions are run.
	 */
	private int mergeAndDelete(Path fromDir, Path toDir, List<Set<Mergee>> merges, CacheReference.CacheUpdate.PathType pathType) {
		int mergeCount = 0;
		for (Set<Mergee> merge : merges) {
			try {
				// A fresh unique directory per group keeps two merges from writing into the same
				// output.
				Path resultDir = toDir == null ? null : MapCache.getUniquePath(toDir);
				Merger merger = new Merger(fs, cacheReference, resultDir, pathType);
				boolean merged = merger.merge(merge);
				// Inputs are removed only when merge reports success; a false result leaves them
				// in place and is not counted.
				if (merged) {
					mergeCount++;
					new MergeDeleter(fs, fromDir).delete(merge);
				}
			} catch (Exception e) {
				gLogger.warn("Got exception when merging: " + e.getClass() + ":\"" + e.getMessage() + "\". Ignoring for now");
			}
		}
		return mergeCount;
	}

	public void deletePaths(Set<String> cachePaths) {
		Set<Mergee> stablesToDelete = new HashSet<Mergee>();
		Set<Mergee> mutablesToDelete = new HashSet<Mergee>();
		for (String s : cachePaths) {
			// Matching is by string prefix of the URI path, and stable is tested first. For
			// example, with stableDir /cache/stable, the path /cache/stable/x is treated as
			// stable.
			if (this.isStable(s)) {
				stablesToDelete.add(new Mergee(0, new Path(s)));
			} else if (this.isMutable(s)) {
				mutablesToDelete.add(new Mergee(0, new Path(s)));
			} else {
				gLogger.debug("Not deleting cache path: " + s + ", since it was neither stable nor mutable");
			}
		}
		
		deleteMergees(stablesToDelete, stableDir);
		deleteMergees(mutablesToDelete, compactsDir);
	}

	private void deleteMergees(Set<Mergee> mergeesToDelete, Path baseDir) {
		if (! mergeesToDelete.isEmpty()) {
			// The whole set goes in as a single group, so each base directory gets one Merger call
			// with a null target.
			mergeAndDelete(baseDir, null, Arrays.asList(mergeesToDelete), CacheReference.CacheUpdate.PathType.DELETE);
		}
	}
	
	private boolean isStable(String path) {
		return path.startsWith(stableDir.toUri().getPath());
	}
	
	private boolean isMutable(String path) {
		return path.startsWith(compactsDir.toUri().getPath());
	}		
}
