package com.splunk.mr.cache.merge;

import com.splunk.mr.cache.CacheMerger.Mergee;

import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * The merge contenders ordered by size, smallest first; equal sizes are ordered by path.
 */
public class MergeeTree {

	/**
	 * This comparator, not Mergee equality, decides duplicates: mergees with equal size and path
	 * are kept only once.
	 */
	private final TreeSet<Mergee> mergees = new TreeSet<Mergee>(new Comparator<Mergee>() {
		@Override
		public int compare(Mergee o1, Mergee o2) {
			if (o1.size != o2.size) {
				return o1.size < o2.size ? -1 : 1;
			}
			if (o1.path == null || o2.path == null) { // a size bound, below every path of its size
				return o1.path == o2.path ? 0 : (o1.path == null ? -1 : 1);
			}
			return o1.path.compareTo(o2.path);
		}
	});

	public MergeeTree(List<Mergee> unsortedMergees) {
		mergees.addAll(unsortedMergees);
	}

	/**
	 * Mergees of less than {@code size} bytes, smallest first.
	 */
	NavigableSet<Mergee> smallerThan(long size) {
		// The bound (size, null) sorts before every real mergee of that size, so the exclusive
		// head holds strictly smaller ones.
		return mergees.headSet(new Mergee(size, null), false);
	}

	/**
	 * Mergees of {@code size} bytes or more.
	 */
	NavigableSet<Mergee> atLeast(long size) {
		// Inclusive from the same bound, so mergees of exactly size bytes land here and never in
		// smallerThan.
		return mergees.tailSet(new Mergee(size, null), true);
	}
}
