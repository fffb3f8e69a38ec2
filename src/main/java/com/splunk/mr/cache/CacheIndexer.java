/*
 * Packs a batch of cache jobs into one directory: a results file that holds each job's bytes back
 * to back, and a sequence file that maps each job's MD5 key to a length and offset pointer into
 * the results file. Callers must run setup first, then indexJob once per job, then
 * doneProcessingJobs, which closes both files and adds the directory to the cache reference as a
 * mutable path. The running byte count is the state that ties each pointer's offset to where its
 * bytes landed. teardown closes both files quietly, failed deletes the directory, and getKeys
 * reads the pointers back.
 */
package com.splunk.mr.cache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;

/**
 * Indexes result files into two files: one for values and one for keys. The keys file is a map.
 * The map is serialized into a sequence file, with values as serialized ResultPointer objects that
 * points to where in the values file their corresponding results are.
 * 
 */
public class CacheIndexer
{
	/**
	 * Serialized as two longs, length first and then offset, so each value takes 16 bytes;
	 * readFields must read them in the same order as write writes them.
	 */
	public static class ResultPointer implements Writable
	{
		private long length;
		private long offset;
		
		public ResultPointer() { } // needed for Writable to work.
		
		public ResultPointer(long length, long offset)
		{
			this.length = length;
			this.offset = offset;
		}
		
		@Override
		public void write(DataOutput out) throws IOException
		{
			out.writeLong(length);
			out.writeLong(offset);
		}

		@Override
		public void readFields(DataInput in) throws IOException
		{
			length = in.readLong();
			offset = in.readLong();
		}

		public long getLength() {
			return length;
		}

		public long getOffset() {
			return offset;
		}

		/**
		 * Adds to the current offset instead of replacing it, and changes this instance. For
		 * example, offset 100 with withOffset(50) becomes 150.
		 */
		public ResultPointer withOffset(long offset) {
			this.offset += offset;
			return this;
		}

		@Override
		public String toString() {
			return "ResultPointer [length=" + length + ", offset=" + offset + "]";
		}
	}
	
	public static final Class<MD5Hash> KEY_CLASS = MD5Hash.class;
	public static final Class<ResultPointer> VALUE_CLASS = ResultPointer.class;

	private static final String RESULT_POINTERS_FILE_NAME = "result_pointers.seq"; // keys file index
	private static final String RESULTS_FILE_NAME = "results.gz"; // values file 

	private final FileSystem fileSystem;
	private final Path compactionDir;
	private final Path resultPointersFile;
	private final Path resultsFile;
	private final CacheReference cacheReference;

	/**
	 * writer and resultsOut stay null until setup runs; bytesWritten is the offset at which the
	 * next job's bytes will start.
	 */
	private SequenceFile.Writer writer;
	private FSDataOutputStream resultsOut;
	private long bytesWritten;

	public CacheIndexer(FileSystem fileSystem, Path resultsDir, CacheReference cacheReference)
	{
		this.fileSystem = fileSystem;
		this.cacheReference = cacheReference;
		this.compactionDir = resultsDir;
		this.resultsFile = getResultFile(compactionDir);
		this.resultPointersFile = getResultPointersFile(compactionDir);
	}

	public static Path getResultPointersFile(Path compactionDir) {
		return new Path(compactionDir, RESULT_POINTERS_FILE_NAME);
	}
	
	public static Path getResultFile(Path compactionDir) {
		return new Path(compactionDir, RESULTS_FILE_NAME);
	}

	public void setup() throws IOException
	{
		fileSystem.mkdirs(compactionDir);
		// Keys are MD5Hash and values are ResultPointer, which are the types that
		// putAllKeyValuesInMap creates for each read.
		writer = SequenceFile.createWriter(fileSystem, fileSystem.getConf(), resultPointersFile, KEY_CLASS, VALUE_CLASS);
		resultsOut = fileSystem.create(resultsFile, true);
		bytesWritten = 0;
	}

	/**
	 * The pointer takes the offset before the copy, and then bytesWritten moves forward by the
	 * bytes actually copied. For example, a 10-byte job gets (10, 0) and a 5-byte job after it
	 * gets (5, 10). The stored length comes from job.length, not from the copy count.
	 */
	public void indexJob(JobQueue.CacheJob job) throws IOException
	{
		long length = job.length;
		try
		{
			writer.append(job.hash, new ResultPointer(length, bytesWritten));
			bytesWritten += IOUtils.copyLarge(job.openResults(), resultsOut);
		}
		finally
		{
			// The job is closed whether or not the append or the copy threw.
			IOUtils.closeQuietly(job);
		}
	}

	/**
	 * Both files are closed before the reference update, so the directory is complete when it
	 * becomes visible in the cache.
	 */
	public void doneProcessingJobs() throws IOException
	{
		resultsOut.close();
		writer.close();

		updateCacheReferenceFile();
	}
	
	private void updateCacheReferenceFile() throws IOException {
		cacheReference.update(new CacheReference.CacheUpdate() {
			@Override
			public Map.Entry<CacheReference.CacheUpdate.PathType, String> getAddedPath() {
				// Only the URI path part of the directory is registered, without scheme or
				// authority, tagged MUTABLE.
				return toEntry(CacheReference.CacheUpdate.PathType.MUTABLE, compactionDir.toUri().getPath());
			}
		});
	}

	/**
	 * closeQuietly ignores null and swallows IOExceptions, so this also runs when setup never ran
	 * or when the files are already closed.
	 */
	public void teardown()
	{
		IOUtils.closeQuietly(writer);
		IOUtils.closeQuietly(resultsOut);
	}

	/**
	 * Recursive delete that removes both index files together with the directory.
	 */
	public void failed() throws IOException
	{
		fileSystem.delete(compactionDir, true);
	}
	
	/**
	 * Hashes the characters of the string with MD5; it does not parse the string as an existing
	 * hex digest.
	 */
	public static MD5Hash getKeyForHash(String hash) {
		return MD5Hash.digest(hash);
	}
	
	public static class MD5HashComparator implements Comparator<MD5Hash> {
		@Override
		public int compare(MD5Hash o1, MD5Hash o2) {
			return o1.compareTo(o2);
		}
	}

	/**
	 * Loads every pointer into memory; if a key repeats, the later record replaces the earlier
	 * one.
	 */
	public static Map<MD5Hash, ResultPointer> getKeys(FileSystem fs, Path compactionDir) throws IOException
	{
		Map<MD5Hash, ResultPointer> map = new HashMap<MD5Hash, ResultPointer>();
		Configuration conf = fs.getConf();
		SequenceFile.Reader reader = null;
		try
		{
			reader = new SequenceFile.Reader(fs, getResultPointersFile(compactionDir), conf);
			putAllKeyValuesInMap(map, reader);
		}		
		finally
		{
			IOUtils.closeQuietly(reader);
		}
		return map;
	}

	private static void putAllKeyValuesInMap(Map<MD5Hash, ResultPointer> map, SequenceFile.Reader reader) throws IOException {
		while (true) {
			// New objects on each pass are required because the map keeps these references;
			// reusing one pair would make every entry alias the last record read.
			MD5Hash hash = new MD5Hash();
			ResultPointer resPtr = new ResultPointer();
			boolean wasNext = reader.next(hash, resPtr);
			if (! wasNext)
				return;
			
			map.put(hash, resPtr);
		}
	}
}
