package com.splunk.mr.cache;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * Names the reference files of a cache: the newest one, read by {@link CacheReference#deref()},
 * and the one an update is committed to.
 */
public interface GetsReferenceFile {

	/**
	 * Thrown when a cache has no reference file yet.
	 */
	public static class NoCacheRefsAvailable extends Exception {
		private static final long serialVersionUID = 1L;

		public NoCacheRefsAvailable(String message) {
			super(message);
		}
	}

	/**
	 * Throws NoCacheRefsAvailable when there is none; deref then returns an empty cache.
	 */
	Path getMostRecent() throws IOException, NoCacheRefsAvailable;

	/**
	 * The mutable reference file is renamed onto this path at commit.
	 */
	Path getNewPath(Cache cache) throws IOException;
}
