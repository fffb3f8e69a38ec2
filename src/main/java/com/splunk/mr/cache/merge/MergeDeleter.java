package com.splunk.mr.cache.merge;

import com.splunk.mr.cache.CacheMerger.Mergee;

import java.io.IOException;
import java.util.Set;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Deletes the compaction directories of merged (or dropped) mergees.
 */
public class MergeDeleter {
	private final static Logger gLogger = Logger.getLogger(MergeDeleter.class);

	private final FileSystem fs;
	private final Path fromDir;

	public MergeDeleter(FileSystem fs, Path fromDir) {
		this.fs = fs;
		this.fromDir = fromDir;
	}

	public void delete(Set<Mergee> mergees) throws IOException {
		for (Mergee m : mergees) {
			Path path = new Path(fromDir, m.path); // a path without scheme gets the one of fromDir
			// Recursive, since each mergee path is a whole directory. A false return is taken as
			// already deleted and is only logged.
			if (!fs.delete(path, true)) {
				gLogger.debug("Merged path was already gone: " + path);
			}
		}
	}
}
