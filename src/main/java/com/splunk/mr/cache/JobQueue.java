package com.splunk.mr.cache;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MD5Hash;
import org.apache.log4j.Logger;

/**
 * The staged results of one cache: map results that are not yet compacted, one file per result,
 * named by the hex of its key. A file holds the mapper's output as written, gzip with the split id
 * line first. Compaction takes the oldest ones and removes them once they are indexed.
 */
public class JobQueue {
	private final static Logger gLogger = Logger.getLogger(JobQueue.class);

	private static final String TMP_SUFFIX = ".tmp";
	/**
	 * Exactly 32 lowercase hex characters, as MD5Hash.toString gives. Temp files named
	 * hash.uuid.tmp do not match and are skipped.
	 */
	private static final Pattern STAGED_NAME = Pattern.compile("[0-9a-f]{32}");

	/**
	 * One staged result.
	 */
	public static class CacheJob implements Closeable {
		public final long length;
		public final MD5Hash hash;
		private final FileSystem fs;
		private final Path path;
		private InputStream in;

		CacheJob(FileSystem fs, Path path, long length, MD5Hash hash) {
			this.fs = fs;
			this.path = path;
			this.length = length;
			this.hash = hash;
		}

		/**
		 * Opens the result's gzip bytes; the stream is closed with this job.
		 */
		public synchronized InputStream openResults() throws IOException {
			// An earlier stream is closed first, so repeated calls do not leave streams open.
			close();
			in = fs.open(path);
			return in;
		}

		@Override
		public synchronized void close() {
			IOUtils.closeQuietly(in);
			in = null;
		}

		@Override
		public String toString() {
			return "CacheJob [path=" + path + ", length=" + length + "]";
		}
	}

	private final FileSystem fs;
	private final Path queueDir;

	public JobQueue(FileSystem fs, Path queueDir) {
		this.fs = fs;
		this.queueDir = queueDir;
	}

	private Path getPath(MD5Hash hash) {
		return new Path(queueDir, hash.toString());
	}

	/**
	 * Stages a copy of {@code resultFile} under {@code hash}, replacing an earlier one. The copy is
	 * written under a temporary name and renamed, so readers never see it half written.
	 */
	public void add(MD5Hash hash, Path resultFile, Configuration conf) throws IOException {
		// The UUID keeps two concurrent adds of the same hash from writing one temp file.
		Path tmp = new Path(queueDir, hash + "." + UUID.randomUUID() + TMP_SUFFIX);
		Path staged = getPath(hash);
		FileUtil.copy(resultFile.getFileSystem(conf), resultFile, fs, tmp, false, conf);
		// Removed first because rename does not replace an existing target.
		fs.delete(staged, false);
		if (!fs.rename(tmp, staged)) {
			// The temp copy is removed so it does not linger in the queue dir.
			fs.delete(tmp, false);
			throw new IOException("Could not stage cache result " + resultFile + " as " + staged);
		}
	}

	public boolean contains(MD5Hash hash) throws IOException {
		return fs.exists(getPath(hash));
	}

	/**
	 * A result removed since it was found (compacted meanwhile) gives a job of length 0 whose
	 * {@link CacheJob#openResults()} fails.
	 */
	public CacheJob get(MD5Hash hash) throws IOException {
		Path path = getPath(hash);
		try {
			return new CacheJob(fs, path, fs.getFileStatus(path).getLen(), hash);
		} catch (FileNotFoundException e) {
			return new CacheJob(fs, path, 0, hash);
		}
	}

	/**
	 * @return up to {@code limit} staged results, oldest first; none if the queue dir is missing.
	 */
	public List<CacheJob> peek(int limit) throws IOException {
		List<CacheJob> jobs = new ArrayList<CacheJob>();
		FileStatus[] statuses;
		try {
			statuses = fs.listStatus(queueDir);
		} catch (FileNotFoundException e) {
			// A missing queue dir means nothing is staged.
			return jobs;
		}
		Arrays.sort(statuses, new Comparator<FileStatus>() {
			@Override
			public int compare(FileStatus a, FileStatus b) {
				// Oldest first. Arrays.sort on objects is stable, so equal times keep the listing
				// order.
				return Long.compare(a.getModificationTime(), b.getModificationTime());
			}
		});
		for (FileStatus s : statuses) {
			// A limit of zero or less gives an empty list.
			if (jobs.size() >= limit) {
				break;
			}
			String name = s.getPath().getName();
			// Directories and temp files are skipped and do not count toward the limit.
			if (s.isFile() && STAGED_NAME.matcher(name).matches()) {
				jobs.add(new CacheJob(fs, s.getPath(), s.getLen(), new MD5Hash(name)));
			}
		}
		return jobs;
	}

	public void remove(Collection<CacheJob> jobs) throws IOException {
		for (CacheJob job : jobs) {
			// A false result is only logged, so removal of the other jobs goes on.
			if (!fs.delete(job.path, false)) {
				gLogger.debug("Staged cache result was already gone: " + job.path);
			}
		}
	}
}
