package com.splunk.mr.cache;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Reference files numbered in the reference dir, ref-1.json, ref-2.json, ...: the highest number
 * is the newest. A new reference file gets the next number, and all but the few newest older ones
 * are removed, so readers that just listed the dir can still open what they found.
 */
public class NumberedReferenceFiles implements GetsReferenceFile {
	private static final Logger gLogger = Logger.getLogger(NumberedReferenceFiles.class);

	/**
	 * Only names that match exactly count; any other file in the dir is ignored.
	 */
	private static final Pattern REF_NAME = Pattern.compile("ref-(\\d+)\\.json");
	private static final int KEPT_OLD_REFS = 3;

	private final FileSystem fs;
	private final Path referenceDir;

	public NumberedReferenceFiles(FileSystem fs, Path referenceDir) {
		this.fs = fs;
		this.referenceDir = referenceDir;
	}

	@Override
	public Path getMostRecent() throws IOException, NoCacheRefsAvailable {
		TreeMap<Long, Path> refs = listRefs();
		if (refs.isEmpty()) {
			throw new NoCacheRefsAvailable("No cache reference in " + referenceDir);
		}
		// Keys are parsed numbers, not names, so ref-10 is newer than ref-9.
		return refs.lastEntry().getValue();
	}

	@Override
	public Path getNewPath(Cache cache) throws IOException {
		TreeMap<Long, Path> refs = listRefs();
		long next = refs.isEmpty() ? 1 : refs.lastKey() + 1;
		// Example: with ref-1 to ref-4 present, next is 5 and headMap(2) removes only ref-1. That
		// keeps ref-2 to ref-4 beside the new ref-5. Old refs are removed before the new file is
		// written.
		for (Map.Entry<Long, Path> e : refs.headMap(next - KEPT_OLD_REFS).entrySet()) {
			// A failed delete is only logged. The file still falls below the cut on the next call,
			// so it is tried again then.
			if (!fs.delete(e.getValue(), false)) {
				gLogger.debug("Could not delete old cache reference: " + e.getValue());
			}
		}
		return new Path(referenceDir, "ref-" + next + ".json");
	}

	private TreeMap<Long, Path> listRefs() throws IOException {
		TreeMap<Long, Path> refs = new TreeMap<Long, Path>();
		for (FileStatus s : fs.listStatus(referenceDir)) {
			Matcher m = REF_NAME.matcher(s.getPath().getName());
			if (m.matches()) {
				// A digit run too long for a long throws NumberFormatException here.
				refs.put(Long.parseLong(m.group(1)), s.getPath());
			}
		}
		return refs;
	}
}
