package com.splunk.mr.cache.merge;

import com.splunk.mr.cache.CacheMerger.Mergee;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;

/**
 * Plans merges by size: compactions of a file system block or more are too large to merge and
 * become stable; the smaller ones are merged, smallest first, in groups that fill about one block.
 */
public class MergeDecider {

	private static final String BLOCK_SIZE = "dfs.blocksize";
	private static final long DEFAULT_BLOCK_SIZE = 128L * 1024 * 1024;

	public static class MergeDecision {
		private final List<Set<Mergee>> merges;
		private final List<Mergee> tooLargeToMerge;

		MergeDecision(List<Set<Mergee>> merges, List<Mergee> tooLargeToMerge) {
			this.merges = merges;
			this.tooLargeToMerge = tooLargeToMerge;
		}

		public List<Set<Mergee>> getMerges() {
			return merges;
		}

		public List<Mergee> getTooLargeToMerge() {
			return tooLargeToMerge;
		}
	}

	private final long maxMergeSize;

	private MergeDecider(long maxMergeSize) {
		this.maxMergeSize = maxMergeSize;
	}

	public static MergeDecider create(Configuration conf) {
		// getLongBytes accepts unit suffixes such as 128m. The default is 128 MiB when the key is
		// unset.
		return new MergeDecider(conf.getLongBytes(BLOCK_SIZE, DEFAULT_BLOCK_SIZE));
	}

	/**
	 * A group closes once it holds a block's worth; a group of one is no merge and stays as it is.
	 */
	public MergeDecision getMerges(MergeeTree mergeeTree) {
		List<Set<Mergee>> merges = new ArrayList<Set<Mergee>>();
		Set<Mergee> group = new HashSet<Mergee>();
		long groupSize = 0;
		for (Mergee m : mergeeTree.smallerThan(maxMergeSize)) {
			group.add(m);
			groupSize += m.size;
			// Example with a 128 MiB block: mergees of 40, 50 and 60 MiB reach 150 MiB on the
			// third, so a group of three closes. A group can pass the block by up to one mergee.
			if (groupSize >= maxMergeSize) {
				addMerge(merges, group);
				group = new HashSet<Mergee>();
				groupSize = 0;
			}
		}
		// Flushes the last group, which may be under a block.
		addMerge(merges, group);
		return new MergeDecision(merges, new ArrayList<Mergee>(mergeeTree.atLeast(maxMergeSize)));
	}

	private static void addMerge(List<Set<Mergee>> merges, Set<Mergee> group) {
		// A single mergee is left out, so a lone leftover is neither merged nor listed as too
		// large.
		if (group.size() > 1) {
			merges.add(group);
		}
	}
}
