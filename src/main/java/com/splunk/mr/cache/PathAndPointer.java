package com.splunk.mr.cache;

import com.splunk.mr.cache.CacheIndexer.ResultPointer;

/**
 * Where one compacted result lies: the compaction directory, as the path string the cache
 * reference holds, and the pointer into that directory's results file.
 */
public class PathAndPointer {
	private final String rawPath;
	/**
	 * Comes from CacheIndexer. The directory beside it is kept as the raw string and is never
	 * parsed into a Path here.
	 */
	private final ResultPointer pointer;

	public PathAndPointer(String rawPath, ResultPointer pointer) {
		this.rawPath = rawPath;
		this.pointer = pointer;
	}

	public String getRawPath() {
		return rawPath;
	}

	public ResultPointer getPointer() {
		return pointer;
	}

	@Override
	public String toString() {
		return "PathAndPointer [rawPath=" + rawPath + ", pointer=" + pointer + "]";
	}
}
