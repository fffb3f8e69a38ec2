package com.splunk.mr;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.VixInputSplit;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.hadoop.mapred.TaskID;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Feeds splits from a producer into live streaming and, once a map task succeeds, switches to
 * report mode and reads its result files. A producer calls accept() while this thread drains the
 * two queues. Every change to the queues and flags happens under this object's monitor.
 */
public class OutputProcessor extends Thread implements ObjectAcceptor<Object> {

    private final static Logger gLogger = Logger.getLogger(OutputProcessor.class);

    /**
     * The default is negative, so the "> 0" limit check in accept() never fires and streaming is
     * unlimited unless the configuration sets a positive value.
     */
    protected long _maxStreamBytes = Integer.MIN_VALUE;
    protected long _streamBytes = 0;
    protected SearchOutputStream _out = null;
    protected Configuration _conf = null;
    protected FileSystem _fs = null;
    protected ExecutorService _tpe = null;
    protected volatile boolean _isStreaming = true;
    protected volatile boolean _isDone = false;
    protected Exception _err = null;

    protected LinkedBlockingQueue<VixInputSplit> _rawSplits = new LinkedBlockingQueue<VixInputSplit>();
    protected LinkedBlockingQueue<JobSubmitter.CompletionEvent> _reports = new LinkedBlockingQueue<JobSubmitter.CompletionEvent>();
    protected Set<String> _streamedSplits = new HashSet<String>();

    public OutputProcessor(SearchOutputStream out, Configuration conf, String mode) {
        _out = out;
        // The configuration is copied so that changes made here do not reach the caller's object.
        _conf = new Configuration(conf);
        _isStreaming = true;
        _maxStreamBytes = _conf.getLong(SplunkMR.CONF_MAX_STREAM, _maxStreamBytes);

        // In "report" mode, splits are never streamed, only reports. In "stream" mode the byte
        // limit is forced to 0, which also turns the cap off.
        if (mode.compareTo("report") == 0) {
            _isStreaming = false;
        } else if (mode.compareTo("stream") == 0) {
            _maxStreamBytes = 0;
        }
        setDaemon(true);
        setName("OutputProcessor-" + mode);
    }

    public synchronized Exception getError() {
        return _err;
    }

    /**
     * Any error also marks the processor done, which stops both output loops and makes accept()
     * return false.
     */
    public synchronized void setError(Exception ex) {
        _err = ex;
        gLogger.error(_err.getMessage(), _err);
        _isDone = true;
    }

    /**
     * wait(1000) releases the monitor, so accept() can keep running while this polls. The loop
     * ends once both queues are empty or work is done. After that, the pool gets up to an hour to
     * finish its result readers before this thread is joined.
     */
    public synchronized void waitForCompletion() throws InterruptedException {
        while (!_isDone && (!_rawSplits.isEmpty() || !_reports.isEmpty())) {
            wait(1000);
        }
        _isDone = true;
        if (_tpe != null) {
            _tpe.shutdown();
            _tpe.awaitTermination(1, TimeUnit.HOURS);
        }
        join();
    }

    /**
     * Returns false once the processor is done, telling the caller to stop sending. A null object
     * is the end-of-input signal.
     */
    public synchronized boolean accept(Object obj) {

        gLogger.debug("received: " + obj);

        if (_isDone)
            return false;

        if (obj == null) {
            _isDone = true;
            return false;
        }

        if (obj instanceof JobSubmitter.CompletionEvent) {

            JobSubmitter.CompletionEvent ce = (JobSubmitter.CompletionEvent)obj;

            // The first successful map task ends streaming. Splits still queued are dropped,
            // because the report results are used from then on. Other events only wake the waiting
            // thread.
            if (ce.event.isMapTask() && ce.event.getTaskStatus() == TaskCompletionEvent.Status.SUCCEEDED) {
                _reports.offer(ce);
                _rawSplits.clear();
                _isStreaming = false;
            }
            notifyAll();
        } else if (obj instanceof VixInputSplit) {

            if (_isStreaming == true) {
                VixInputSplit split = (VixInputSplit)obj;

                // The cap is checked before the split's length is added, so the total can go past
                // the limit by up to one split. For example, with a limit of 100 and a total of
                // 90, a split of 50 is still accepted, making the total 140.
                if (_maxStreamBytes > 0 && _maxStreamBytes <= _streamBytes) {
                    gLogger.debug("ignoring split, max stream bytes reached, "
                                + "current=" + _streamBytes + ", max=" + _maxStreamBytes);
                } else {
                    _streamBytes += split.getLength();
                    _rawSplits.offer(split);
                    notifyAll();
                }
            }
        } else {
            gLogger.warn("cannot accept objects of class=" + obj.getClass().getName() + ", ignoring ...");
        }

        return true;
    }

    @Override
    public void run() {

        try {

            outputStreaming();

            // Reports are only written if streaming ended because of a completion event, not
            // because of an error or the end of input.
            if (_isDone == false) {
                outputReports();
            }

            // The header is written whether or not any split or report was produced.
            _out.writeHeader();

        } catch (Exception e) {
            setError(e);
        } finally {
            _isDone = true;
            cleanup();
        }
    }

    protected void cleanup() {
        if (_tpe != null && !_tpe.isShutdown())
            _tpe.shutdownNow();
    }

    protected void outputStreaming() throws InterruptedException, IOException {

        boolean firstSplit = true;

        while (true) {

            VixInputSplit vixSplit = null;

            synchronized(this) {

                if (!_isStreaming || _isDone)
                    break;

                while (_rawSplits.isEmpty() && _isStreaming && !_isDone)
                    wait(500);

                // An empty queue here means the wait ended because streaming stopped or work is
                // done.
                if (_rawSplits.isEmpty())
                    return;

                vixSplit = _rawSplits.poll();
            }

            try {

                if (firstSplit)
                    _out.addMetric("stream.delay", System.currentTimeMillis() - SplunkMR.START_TIME, 1);

                // Streaming runs outside the lock so that accept() is not blocked while a split is
                // being written.
                SplunkMR.SplunkBaseMapper.stream(_out, vixSplit, _conf, new TaskAttemptID());
                // Only splits that streamed without error are recorded. This set is later handed
                // to the result file readers.
                _streamedSplits.add(vixSplit.toString());

            } catch (IOException e) {
                // a failed split is not fatal, continue with the next one
                gLogger.warn("IOException while processing split, will continue... "
                        + "split=" + vixSplit.toString()
                        + ", message=" + e.getMessage());
            }

            firstSplit = false;
        }
        _rawSplits.clear(); // stop consuming from channel
    }

    protected void outputReports() throws JsonGenerationException, JsonMappingException, IOException, InterruptedException {

        gLogger.info("setting output to mode=\"report\"");
        _out.setStreamType("report");

        boolean firstReport = true;

        while (true) {

            synchronized(this) {

                if (_isDone)
                    break;

                // The wait ends only when a report arrives or the processor is done. An empty
                // queue after it means done.
                while (_reports.isEmpty() && _isDone == false)
                    wait(500);

                if (_reports.isEmpty())
                    break;

                if (firstReport)
                    _out.addMetric("report.delay", System.currentTimeMillis() - SplunkMR.START_TIME, 1);

                outputReportCompletionEvent(_reports.poll());
                firstReport = false;
            }
        }
            
    }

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

    /**
     * Runs while holding the monitor already taken in outputReports; Java monitors are reentrant.
     * The pool and file system are created lazily on the first report.
     */
    protected synchronized void outputReportCompletionEvent(JobSubmitter.CompletionEvent ce) throws IOException {

        if (_tpe == null) {
            int threads = _conf.getInt(SplunkMR.CONF_COLLECT_THREADS, 10);
            // The thread count is clamped to 1..50; for example, 0 becomes 1 and 80 becomes 50.
            threads = threads < 1 ? 1 : threads;
            threads = threads > 50 ? 50 : threads;
            _tpe = Executors.newFixedThreadPool(threads);
            _fs = FileSystem.get(_conf);
        }

        TaskID tid = ce.event.getTaskAttemptId().getTaskID();
        Path file = new Path(SplunkMR.getHDFSDispatchHome(ce.job.getConfiguration()), SplunkMR.getJobFilename("m", tid.getId()));

        if (_fs.exists(file)) {
            SplunkMR.ResultFileReader rfr = new SplunkMR.ResultFileReader(_fs, file, _out, _streamedSplits);
            rfr.setRemoveResultFile(true);
            _tpe.execute(new OutputJob(this, rfr));

        } else {
            // If the result file is not there yet, the event is queued again, so outputReports
            // retries it on a later pass.
            _reports.offer(ce);
        }
    }

}
