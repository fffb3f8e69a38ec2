package com.splunk.mr;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.JobSubmitter.CompletionEvent;
import com.splunk.mr.cache.JobQueue;
import com.splunk.mr.cache.MapCaches;
import com.splunk.mr.cache.integration.CacheEvent;
import com.splunk.mr.cache.integration.CacheSplitListener;
import com.splunk.mr.cache.queues.CloseableBlockingQueue;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.VixInputSplit;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Thread that writes job output in two phases: raw splits are streamed first, then finished task
 * reports and cache results. Producers feed it through accept, and every queue change is followed
 * by notifyAll so the waits in the loops wake early.
 */
public class OutputProcessor extends Thread implements ObjectAcceptor<Object> {

	private static Logger gLogger = Logger.getLogger(OutputProcessor.class);

	/**
	 * Any value of zero or below means no streaming byte limit, because the check in accept
	 * requires a positive maximum.
	 */
	protected long _maxStreamBytes = Integer.MIN_VALUE;
	protected long _streamBytes = 0;

	protected SearchOutputStream _out = null;
	protected Configuration _conf = null;

	protected FileSystem _fs = null;
	protected ThreadPoolExecutor _tpe = null;
	protected MapCaches _mapCaches;
	protected CacheSplitListener _cacheSplitListener;
	
	protected volatile boolean _isStreaming = true;
	protected volatile boolean _isDone = false;
	
	protected Exception _err = null;

	protected LinkedBlockingQueue<VixInputSplit> _rawSplits = new LinkedBlockingQueue<VixInputSplit>();
	protected LinkedBlockingQueue<CompletionEvent> _reports = new LinkedBlockingQueue<CompletionEvent>();
	protected CloseableBlockingQueue<CacheEvent> _cachedResults = CloseableBlockingQueue.create(); 
	/**
	 * Split ids that were already streamed, so ResultFileReader can skip report output for the
	 * same split and avoid emitting it twice.
	 */
	protected Set<String> _streamedSplits = 
			Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()); //Make thread-safe Set

	protected boolean _cachePopulationMode = false;

	private static final String PART_FILE_FORMAT = "part-%s-%05d";
	private static final int MAX_CACHE_READ_TRIES = 5;

	/*
	 * Initializes the output processor thread
	 */
	public OutputProcessor(FileSystem fs, SearchOutputStream out,
			Configuration conf, String mode, MapCaches mapCaches) {	

		_fs = fs;
		_out = out;
		_mapCaches = mapCaches;
		// Copied so later changes by the caller do not affect this thread.
		_conf = new Configuration(conf);

		//initialize defaults
		_isStreaming = true;
		_maxStreamBytes = _conf.getLong(SplunkMR.CONF_MAX_STREAM,
				_maxStreamBytes);

		//report mode disables streaming, stream mode removes the byte limit
		if (mode.compareTo("report") == 0) {
			_isStreaming = false;
		} else if (mode.compareTo("stream") == 0) {
			// Zero disables the byte cap; any mode other than "report" or "stream" keeps the
			// configured limit.
			_maxStreamBytes = 0;
		}

		//finally config the thread
		setDaemon(true);
		setName("OutputProcessor-" + mode);
		_cachePopulationMode = SplunkMR.isCachePopulationSearch(conf);
	}

	public synchronized Exception getError() {
		return _err;
	}

	/*
	 * Records an error and stops further processing
	 */
	public synchronized void setError(Exception ex) {

		_err = ex;
		gLogger.error(_err.getMessage(), _err);

		_isDone = true;
	}

	/*
	 * Wait for child thread to complete job output
	 */
	public synchronized void waitForCompletion() throws InterruptedException {

		//detect if this method is incorrectly called from with this thread
		if (Thread.currentThread().equals(this)) {

			throw new RuntimeException("Cannot call waitForCompletion from "
					+ "within the OutputProcessor thread!");

		}

		//wait for report and cache events to complete
		while (!_isDone && (!_cachedResults.isEmpty() ||
				!_rawSplits.isEmpty() || !_reports.isEmpty())) {

			wait(1000);

		}

		//Wait up to 1 hour for threads to complete
		//TODO use job timeout instead of hardcoded 1 hour
		_isDone = true;

		if (_tpe != null) {
			_tpe.shutdown();
			// Waits on this monitor, so workers that fail and call setError or accept can finish.
			long end = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
			while (!_tpe.isTerminated() && System.currentTimeMillis() < end) {
				wait(100);
			}
		}

		join();

	}

	/*
	 * Accepts VixInputSplit, CompletionEvent, CacheEvent or null indicating no more splits or caches
	 */
	public synchronized boolean accept(Object obj) {
		gLogger.debug("received: " + obj);

		// After done, or after a null, every later object is refused with false.
		if (_isDone) { return false; }

		//stop accepting and then mark this task as completed
		if (obj == null) {

			_isDone = true;

			return false;
		}

		if (obj instanceof CacheEvent.NoMoreEvents) {
			_cachedResults.close();
		}

		// In cache population mode nothing is written to the output; completion events only get
		// their part files deleted.
		if (_cachePopulationMode) {

			// Always processing reports only
			_isStreaming = false;

			if (obj instanceof CompletionEvent) {
				removePartFile((CompletionEvent) obj);
			}

			// notify output thread that there is work to be done
			notifyAll();

			return true;
		}

		if (obj instanceof CacheEvent) {
			_cachedResults.offer((CacheEvent)obj);
			_isStreaming = false;

			notifyAll();
		} else if (obj instanceof CompletionEvent) {

			CompletionEvent ce = (CompletionEvent)obj;

			//Only counts successful events
			if (ce.event.getTaskStatus() == TaskCompletionEvent.Status.SUCCEEDED) {			
				// The first successful report ends streaming for good. Splits still queued are
				// dropped, since their data will come through reports instead.
				_reports.offer(ce);

				//Clear any raw splits remaining
				_rawSplits.clear();

				//all streams are to be ignored even it completes
				_isStreaming = false;			
			}

			//notify output thread that there is work to be done
			notifyAll();
		} else if (obj instanceof VixInputSplit) {
			if (_isStreaming) {

				VixInputSplit split = (VixInputSplit)obj;

				//can the input split be accepted
				if ((_maxStreamBytes > 0) &&
						(_maxStreamBytes <= _streamBytes)) {

					gLogger.debug("ignoring split, max stream bytes reached,"
							+ " current=" + _streamBytes + ", max=" + _maxStreamBytes);

				} else {

					_streamBytes += split.getLength();

					//accept the raw input split
					_rawSplits.offer((VixInputSplit)obj);

					//notify output thread that there is work to be done
					notifyAll();
				}

			}

		} else {
			gLogger.warn("cannot accept objects of class=" + obj.getClass().getName() +
					", ignoring ...");
		}

		return true;
	}

	public void run() {

		try {

			//TODO notify master on exception or job cancellation

			//always start by output streaming results
			outputStreaming();

			//process reports available
			if (!_isDone) { outputReports(); }

			_out.writeHeader();
		}
		catch (Exception e) {
			setError(e);
		}
		finally {
			_isDone = true;
			
			// Always runs, even after an error, so the cache listener is told that reading has
			// finished.
			awaitCacheReading();
			cleanup();
		}

	}

	protected void cleanup() {
		if (_tpe != null && !_tpe.isShutdown()) {
			_tpe.shutdownNow();
		}
	}

	/*
	 * Outputs streams for as long as we are configured to stream and there are
	 * available input splits pending streaming
	 */
	protected void outputStreaming()
	throws InterruptedException, IOException {
		boolean firstSplit = true;
		
		//exhaust all streams (or if aborted then stop processing)
		while (true) {
			VixInputSplit vixSplit = null;
			synchronized(this) {				
				//skip stream processing altogether
				if (!_isStreaming || _isDone) { break; }

				//wait until we are released
				while (_rawSplits.isEmpty() && _isStreaming && !_isDone) {
					wait(500);
				}

				//no more streams to process, all done
				if (_rawSplits.isEmpty()) { return; }				

				//get next split to process
				vixSplit = _rawSplits.poll();
			}

			try {
				if (firstSplit) {
					_out.addMetric("stream.delay",System.currentTimeMillis()-SplunkMR.START_TIME, 1);
				}
				
				//TODO pass in a valid task attempt id here
				SplunkBaseMapper.stream(_out, 
						vixSplit, _conf, new TaskAttemptID());
				_streamedSplits.add(vixSplit.getSplitId());
			} catch (IOException e) {
				// A split that fails is logged and skipped; it is not added to _streamedSplits, so
				// its report output is not filtered out later.
				gLogger.warn("IOException while processing split, will continue... split=" + 
						vixSplit.toString() + ", message=" + e.getMessage());
			}
			
			firstSplit = false;
		}

		//done streaming clear all queued streams 
		_rawSplits.clear();

		gLogger.info("Done streaming");	
	}

	/*
	 * Output reports that are available via a thread pool of ResultFileReader(s)
	 * 
	 * This must be executed after streaming
	 */
	protected void outputReports()
	throws JsonGenerationException, JsonMappingException, IOException,
	InterruptedException {

		gLogger.info("setting output to mode=\"report\"");
		_out.setStreamType("report");
		boolean firstReport = true;
		boolean firstCache = true;
		boolean hasWaitedForCacheResults = false;

		//Create the ThreadPoolExecutor for output reading
		_tpe = initThreadPoolExecutor();
		
		while (true) {
			CompletionEvent ce = null;
			CacheEvent ce_cache = null;
			synchronized(this) {

				// This whole iteration holds the monitor, so accept calls block until the current
				// event is dispatched.
				if (_isDone) { return; }

				long start = System.currentTimeMillis();
				while (_cachedResults.isEmpty() && _reports.isEmpty() && !_isDone) {
					boolean noMoreCacheEventsToSubmit = _cachedResults.isFinished();

					//After there are no more cacheEvents to read, wait for
					//the cache reading thread to actually finish
					if(noMoreCacheEventsToSubmit && !hasWaitedForCacheResults) {
						hasWaitedForCacheResults = true;

						awaitCacheReadingAsync();
					}

					wait(500);
				}

				long elapsed = System.currentTimeMillis() - start;
				if (elapsed > 0) {
					_out.addMetric("report.wait", elapsed, 1);
				}

				// no more reports, or stopped while waiting for them
				if ((_cachedResults.isFinished() || _isDone && _cachedResults.isEmpty()) && _reports.isEmpty()) { break; }

				// Grab the first CacheEvent if available
				if (!_cachedResults.isEmpty()) {
					_out.setStreamType("report_cache");
					
					if(firstCache) {
						_out.addMetric("cache.delay",System.currentTimeMillis()-SplunkMR.START_TIME, 1);
					}
					firstCache = false;
					ce_cache = _cachedResults.take();					
				} else {
					_out.setStreamType("report");
					if(firstReport) {
						_out.addMetric("report.delay",System.currentTimeMillis()-SplunkMR.START_TIME, 1);
					}
					firstReport = false;
					ce = _reports.poll();
				}

				if (ce_cache != null) {
					outputCachedResult(ce_cache);
				} else {
					outputReportCompletionEvent(ce);
				}

			} // end synchronized block

		}

	}

	/**
	 * Wait for the cache reads to finish streaming into the search process
	 * Caller thread will not be blocked.
	 * 
	 * Used by the main OutputProcessor thread
	 */
	private void awaitCacheReadingAsync() {

		if (!_tpe.isShutdown()) {
			_tpe.execute(new Runnable() {

				@Override
				public void run() {

					try {

						_mapCaches.awaitCacheReading();

					}
					finally {

						_cacheSplitListener.doneCacheReading();

					}

				}

			});
		}

	}

	/**
	 * Same as awaitCacheReadingAsync but with the caller thread blocked
	 */
	private void awaitCacheReading() {
		
		try {
			_mapCaches.awaitCacheReading();
		}
		finally {
			_cacheSplitListener.doneCacheReading();
		}

	}

	/*
	 * Process an output result via the ThreadPoolExecutor
	 */
	protected static class OutputJob implements Runnable {
		protected OutputProcessor _op = null;
		protected Runnable _worker = null;

		public OutputJob(OutputProcessor op, Runnable worker) {
			_op = op;
			_worker = worker;
		}

		public void run() {
			try {
				_worker.run();
			} catch (Exception e) {
				_op.setError(e);
			}
		}

	}

	/*
	 * Initialize the ThreadPoolExecutor with a blocking queue and return it
	 */
	private ThreadPoolExecutor initThreadPoolExecutor() {
		int threads = getThreadCount(_conf);

		// Core size is half the maximum, but at least 1. Because the work queue is unbounded, the
		// pool never grows past the core size.
		return new ThreadPoolExecutor(Math.max(1, threads / 2), threads, 100,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/*
	 * Returns the configured number of threads to use 
	 */
	public static int getThreadCount(Configuration conf) {
		int threads = conf.getInt(
				SplunkMR.CONF_COLLECT_THREADS, 10);
		// Clamped to the range 1 to 50, with a default of 10.
		threads = threads < 1 ? 1 : threads;
		threads = threads > 50 ? 50 : threads;

		return threads;
	}

	/*
	 * Output the result file of a completed task via a ResultFileReader
	 */
	protected synchronized void outputReportCompletionEvent(CompletionEvent ce)
	throws IOException {

		Path file = getFile(ce);
		
		gLogger.debug("processing report file=" + file);

		//check if report file is available, otherwise offer to report queue
		if (_fs.exists(file)) {

			//add worker for reading and streaming buffered results to output
			ResultFileReader rfr = ResultFileReader.create(_fs, file, _out, _streamedSplits);
			rfr.setRemoveResultFile(true);

			_tpe.execute(new OutputJob(this, rfr));
			
			removePartFile(ce);
		} else {

			//requeue to check again later whether the file became available
			_reports.offer(ce);
		}

	}

	private void removePartFile(CompletionEvent ce) {
		// Built from the same directory, type and task id as the result file; for example
		// "part-m-00003" for map task 3.
		Path partFile = 
				new Path(getFile(ce).getParent(),
				String.format(PART_FILE_FORMAT, 
						getFileType(ce), getTaskId(ce)));

		try {
			_fs.delete(partFile, false);
		}
		catch (Exception e) { 
			gLogger.warn("Failed to delete part file: path=" + partFile + 
					", message=" + e.getMessage()); 
		}
	}

	private Path getFile(CompletionEvent ce) {
		return new Path(
				SplunkMR.getHDFSDispatchHome(ce.job.getConfiguration()),
				SplunkMR.getJobFilename(
						getFileType(ce),getTaskId(ce)));
	}

	private int getTaskId(CompletionEvent ce) {
		return ce.event.getTaskAttemptId().getTaskID().getId();
	}

	private String getFileType(CompletionEvent ce) {
		// "m" for map tasks and "r" for reduce tasks, used in file names.
		return ce.isMapEvent ? "m" : "r";
	}
	
	private void outputCachedResult(CacheEvent ce) throws IOException {
		outputCachedResult(ce, 0);
	}

	/*
	 * Output cached result from the ThreadPool
	 */
	private void outputCachedResult(final CacheEvent ce, final int tries) throws IOException {

		// After 5 failed tries the key is reported to the listener as a read failure and dropped.
		if (tries >= MAX_CACHE_READ_TRIES) {

			_cacheSplitListener.onCacheReadFailure(ce.getCacheKey());
			return;

		}

		// process compacted events inline
		if (ce.isCompacted()) {

			try {
				_mapCaches.fetchCompactedResult(ce.getCacheKey(), _out,
						_tpe, _cacheSplitListener);
			}
			catch (Exception e) {

				// Marks the key for a cache update and retries recursively with the try count
				// increased.
				_mapCaches.flagCacheUpdate(ce.getCacheKey());
				outputCachedResult(ce, tries + 1);

			}
		}
		else {

			final JobQueue.CacheJob stagedResult = _mapCaches
					.getStagedResult(ce.getCacheKey());

			final ResultFileReader rfr = ResultFileReader.create(stagedResult, _out, _streamedSplits);

			//add worker for reading and stream buffered results to output
			_tpe.execute(new OutputJob(this, new Runnable() {
				public void run() {
					//If an exception occurs with the caching mechanism, 
					//process compacted result instead
					try {
						rfr.run();
					}
					catch (Exception e) {

						_mapCaches.flagCacheUpdate(ce.getCacheKey());
						// On a staged-read failure the event is queued again as a compacted event,
						// which takes the inline path above. If accept has already stopped, it is
						// dropped.
						OutputProcessor.this.accept(CacheEvent.newCompacted(ce.getCacheKey()));

					}
				}
			}));
			
		}

	}

	public void setCacheSplitListener(CacheSplitListener cacheSplitListener) {
		_cacheSplitListener = cacheSplitListener;
	}

}
