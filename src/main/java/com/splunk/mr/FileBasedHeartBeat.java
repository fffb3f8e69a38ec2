/*
 * Provides a file-based heartbeat: a single "<index>.hb" file in a directory is renamed to the
 * next index once per interval, and another party checks liveness by looking at the highest index
 * present. The constructor validates the settings, creates the directory, and then either resets
 * to 0.hb or resumes from the largest index it finds. run() loops until terminate() sets the
 * volatile stop flag. alive() compares the number of beats seen since _startIndex with the number
 * the elapsed time calls for.
 */
package com.splunk.mr;

import com.splunk.mr.input.RegexPathFilter;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class FileBasedHeartBeat extends Thread {
	private static Logger gLogger = Logger.getLogger(FileBasedHeartBeat.class);
	public static final String HEARTBEAT_FILE_EXTENTION = ".hb";

	private Path 			_heartBeatPath = null;
	private long			_startIndex = 0;
	/**
	 * This is volatile so that terminate(), called from another thread, is seen by the run loop;
	 * the loop stops after finishing its current sleep.
	 */
	private volatile boolean	_stop = false;
	private FileSystem		_fs = null;
	private long 			_heartBeatInterval = SplunkMR.DEFAULT_HEARTBEAT_INTERVAL; //in ms
	private int 			_threshold = SplunkMR.DEFAULT_HEARTBEAT_THRESHOLD;
	private long			_index = 0;

	public FileBasedHeartBeat(Configuration conf, boolean overwrite) throws IOException {

		String path = conf.get("splunk.heartbeat.path");
		_heartBeatInterval = conf.getLong("splunk.heartbeat.interval",_heartBeatInterval);
		_threshold = conf.getInt("splunk.heartbeat.threshold",_threshold);

		if (path == null || path.trim().length() == 0) {
			throw new IllegalArgumentException(
					"Invalid value for splunk.heartbeat.path. Value cannot be empty or null. Current path=" + path);
		}

		if (_threshold < 1) {
			throw new IllegalArgumentException(
					"Invalid value for splunk.heartbeat.threshold. Value must be > 0. Current value=" + _threshold);
		}

		if (_heartBeatInterval < 1000) {
			throw new IllegalArgumentException(
					"Invalid value for splunk.heartbeat.interval. Value must be >= 1000(ms). Current value=" + _heartBeatInterval);
		}

		_fs = FileSystem.get(conf);
		_heartBeatPath = new Path(path);

		if (!_fs.exists(_heartBeatPath)) {
			_fs.mkdirs(_heartBeatPath);
		}

		if (overwrite) {
			// This writes an empty 0.hb; resuming instead takes both counters from the highest
			// existing index, so alive() only counts beats made after construction.
			_index = _startIndex = 0;
			_fs.create(getHeartBeatPath(), overwrite).close();
		} else {
			_startIndex = _index = getIndex();
		}

		setName("FileBasedHeartBeat: " + path);
		setDaemon(true);
	}


	@Override
	public void run() {
		gLogger.info("starting hearbeat thread, path=" + _heartBeatPath + ", interval=" + _heartBeatInterval +
				", _startIndex=" + _startIndex + ", _index=" + _index);

		while (!_stop) {
			// The old path has to be computed before _index is incremented, so the rename moves
			// n.hb to (n+1).hb.
			Path oldHeartBeatPath = getHeartBeatPath();
			_index++;
			Path newHeartBeatPath = getHeartBeatPath();
			try {
				long startTime = System.currentTimeMillis();
				_fs.rename(oldHeartBeatPath, newHeartBeatPath);
				long renameTime = System.currentTimeMillis() - startTime;
				// The rename time is subtracted to keep the period close to the interval; for
				// example, a 5000 ms interval with a 300 ms rename gives a 4700 ms sleep.
				long sleepTime = _heartBeatInterval - renameTime;
				if(sleepTime > 0) {
					Thread.sleep(sleepTime);
				} else {
					gLogger.warn(
							"Filesystem rename operation took longer than the heartbeat interval." +
							"Please increase the value of splunk.heartbeat.interval so " +
							"that MR job won't mistakenly think SH is dead and kill itself. " +
							"In addition, you could also decrease the value of splunk.heartbeat.threshold " +
							"to avoid slowing down the MR job reaction to a real SH dead situation");
				}
			} catch (IOException e) {
				gLogger.error(
						String.format("Failed to rename heartbeat file from %s to %s: ",
								oldHeartBeatPath, newHeartBeatPath), e);
			} catch (InterruptedException e) {
				// An interrupt ends the thread with this exception, whereas an IOException is only
				// logged and the loop goes on.
				throw new RuntimeException("The sleep of FileBasedHeartBeat thread was interrupted", e);
			}
		}

		gLogger.info("stopping hearbeat thread, path=" + _heartBeatPath + ", interval=" + _heartBeatInterval +
				", _startIndex=" + _startIndex + ", _index=" + _index);
	}

	public void terminate() {
		_stop = true;
	}

	private long getIndex() throws IOException {
		// Only names ending in ".hb" are listed; the text before the first dot has to parse as a
		// long, or a NumberFormatException is thrown.
		FileStatus[] status = _fs.listStatus(_heartBeatPath, new RegexPathFilter("\\" + HEARTBEAT_FILE_EXTENTION + "$"));
		if (status == null || status.length == 0) {
			// An empty directory is treated as "no beats yet".
			return _startIndex;
		} else {
			long i = Long.MIN_VALUE;
			long maxIdx = Long.MIN_VALUE;
			for (FileStatus s : status){
				i = Long.parseLong(s.getPath().getName().split("\\.")[0]);
				if (i > maxIdx)
					maxIdx = i;
			}
			return maxIdx;
		}
	}


	private Path getHeartBeatPath() {
		return new Path(_heartBeatPath, _index + HEARTBEAT_FILE_EXTENTION);
	}

	public boolean alive(long elapsedTime) throws IOException {
		// Before one full interval has passed, no beat can be expected.
		if (elapsedTime < _heartBeatInterval) { //let the heart beat
			return true;
		}

		long currentIndex = getIndex();
		
		//heart not beating yet
		if (currentIndex == _startIndex) {
			return true;
		}

		gLogger.info("elapsedTime=" + elapsedTime + ", heartBeatInterval=" + _heartBeatInterval + 
				", threshold=" + _threshold + ", _heartBeatPath=" + _heartBeatPath + ", _startIndex=" + _startIndex + 
				", currentIndex=" + currentIndex);

		// Example: with a 5000 ms interval, a threshold of 3, a start of 0, an elapsed time of
		// 20000 and a current index of 2, four beats are expected and two were seen, so 2 are
		// missed and 2 < 3 returns true.
		long actualHeartBeats = currentIndex - _startIndex;
		long expectedHeartBeats = elapsedTime / _heartBeatInterval;
		long missedHeartBeats = expectedHeartBeats - actualHeartBeats;
		return (missedHeartBeats < _threshold);
	}

}
