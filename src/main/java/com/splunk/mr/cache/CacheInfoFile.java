/*
 * Stores a flat string map as JSON in info.json inside a directory given through withDir. That
 * directory must be set before exists, create or get is called, or they throw
 * IllegalStateException. create overwrites any earlier file, and get parses it back, failing with
 * IOException when it is absent.
 */
package com.splunk.mr.cache;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes out a json dictionary to a file in folder. Meant to be used to store per-cache level metadata.  
 * 
 */
public class CacheInfoFile {
	private final FileSystem fs;
	private final String cacheInfoFilename = "info.json";
	private final ObjectMapper objectMapper;

	private Path cacheInfoFileDir;
	
	public CacheInfoFile(FileSystem fs) {
		this.fs = fs;
		this.objectMapper = new ObjectMapper();
	}
	
	public CacheInfoFile withDir(Path cacheInfoFileDir) {
		this.cacheInfoFileDir = cacheInfoFileDir;
		return this;
	}
	
	public boolean exists() throws IOException {
		return fs.exists(getInfoFile());
	}

	private Path getInfoFile() {
		if (cacheInfoFileDir == null)
			throw new IllegalStateException("Cache info file dir has to be set before using this class");
		
		return new Path(cacheInfoFileDir, cacheInfoFilename);
	}

	/**
	 * The true flag overwrites an existing info file, so each create replaces all earlier keys.
	 */
	public void create(Map<String, String> map) throws IOException {
		FSDataOutputStream out = fs.create(getInfoFile(), true);
		try {
			IOUtils.write(objectMapper.writeValueAsString(map), out);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Checks existence first so that a missing file gives this message rather than the file
	 * system's own open error.
	 */
	public Map<String, String> get() throws IOException {
		if (!exists())
			throw new IOException("CacheInfoFile did not exist");
		
		FSDataInputStream open = fs.open(getInfoFile());
		try {
			String json = IOUtils.toString(open);
			// The cast is unchecked: values come back as whatever JSON types the file holds, even
			// though the declared type is String.
			@SuppressWarnings("unchecked")
			Map<String, String> map = objectMapper.readValue(json, Map.class);
			return map;
		} finally {
			IOUtils.closeQuietly(open);
		}
	}
}
