/*
 * Maps an input split to a cache location on the cluster file system and checks whether cached
 * data exists there. The layout is cache/<MD5 of the search to run>/<MD5 of the split's
 * text>/data, with data.tmp beside it. Existence checks use the file system obtained in the
 * constructor.
 */
package com.splunk.mr;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.mapreduce.InputSplit;

public class MapperCache {
	Configuration conf = null;
	FileSystem fs = null;
	public MapperCache(Configuration conf) throws IOException {
		this.conf = conf;
		this.fs = FileSystem.get(conf);
	}
	
	public Path getCacheHome(InputSplit inputsplit) {
		Path cacheHomePath = new Path(SplunkMR.getHDFSSplunkHome(conf), "cache");
		String inputSplitHash = getInputSplitHash(inputsplit);
		String search2run = SplunkSearchMapper.getSearchToRun(conf, inputsplit);
		String searchHash = MD5Hash.digest(search2run).toString();
		
		return new Path(new Path(cacheHomePath, searchHash), inputSplitHash);
	}
	
	public Path getCacheDataFile(InputSplit inputsplit) {
		return new Path(getCacheHome(inputsplit), "data");
	}
	
	public Path getCacheDataTmpFile(InputSplit inputsplit) {
		return new Path(getCacheHome(inputsplit), "data.tmp");
	}

	/**
	 * An I/O error while checking is reported as no cache.
	 */
	public boolean hasCache(InputSplit inputsplit) {
		Path dataPath = getCacheDataFile(inputsplit);
		try {
			return fs.exists(dataPath);
		}
		catch (IOException ignore){
			return false;
		}
	}
	
	/**
	 * Returns null both when the data file is absent and when the check fails.
	 */
	public Path getCachePath(InputSplit inputsplit) {
		Path dataPath = getCacheDataFile(inputsplit);
		try {
			return fs.exists(dataPath) ? dataPath : null;
		}
		catch (IOException ignore){
			return null;
		}
	}

	/**
	 * The hash depends only on toString, so splits with equal text share a cache directory.
	 */
	public static String getInputSplitHash(InputSplit inputsplit) {
		return MD5Hash.digest(inputsplit.toString()).toString();
	}
}
