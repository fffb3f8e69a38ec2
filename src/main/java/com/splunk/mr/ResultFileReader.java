package com.splunk.mr;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.cache.JobQueue;
import com.splunk.util.StrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.TaskID;
import org.apache.log4j.Logger;

/**
 * Represents an input stream of one or more mapper output. Used by the dispatcher to concatenate results
 */
public class ResultFileReader implements Runnable{
    /**
     * Where a result stream comes from: a file on the file system or a staged cache job. Inputs
     * are gzip-compressed, and each starts with a split id header line.
     */
    public static abstract class Source {
        /**
         * Initialize the input stream
         * 
         * @throws IOException
         */
        public void init()
        throws IOException {}

        /**
         * Get the inner input stream
         * 
         * @return the inner input stream
         * @throws IOException
         */
        abstract public InputStream getInputStream() 
        throws IOException;

        /**
         * No-op by default; only file sources delete anything.
         */
        public void deleteInput()
        throws IOException {}

        abstract public long getLength();
        abstract public String getName();
    }
    
    public static ResultFileReader create (final FileSystem fs, final Path resultFile, SearchOutputStream out, Set<String> ignoreSplits) {
        return new ResultFileReader(
                new Source(){
                    private FileStatus fileStatus;
                    @Override   // from Source
                    public void init()
                    throws IOException {
                        fileStatus = fs.getFileStatus(resultFile);
                    }

                    @Override   // from Source
                    public void deleteInput()
                    throws IOException {
                        fs.delete(resultFile, false);
                    }

                    @Override   // from Source
                    public InputStream getInputStream()
                    throws IOException {
                        return fs.open(resultFile);
                    }

                    public String toString(){
                        return "file: " + resultFile;
                    }

                    @Override
                    public long getLength() {
                        // Valid only after init has loaded the file status.
                        return fileStatus.getLen();
                    }

                    @Override
                    public String getName() {
                        return "report";
                    }
                },out,ignoreSplits);
    }
    
    public static ResultFileReader create (final JobQueue.CacheJob cacheResult, SearchOutputStream out, Set<String> ignoreSplits) {
        return new ResultFileReader(
                new Source() {
                    @Override
                    public InputStream getInputStream() throws IOException {

                        return cacheResult.openResults();

                    }

                    public String toString() {

                        return "Cache queue job";

                    }

                    @Override
                    public long getLength() {

                        return cacheResult.length;

                    }

                    @Override
                    public String getName() {

                        return "cache";

                    }
                },out,ignoreSplits);
    }
    
    private static Logger gLogger = Logger.getLogger(ResultFileReader.class);

    //container
    final Source _source;

    SearchOutputStream _out = null;
    Set<String> _ignoreSplits = null;

    TaskID _tid = null;
    Set<TaskID> _completed = null;
    boolean _removeResultFile = false;

    public ResultFileReader(Source source, SearchOutputStream out, Set<String> ignoreSplits) {
        _out = out;
        _ignoreSplits = ignoreSplits;
        _source = source;
    }

    /*
     * Adds completion counting by this ResultWorker.  In particular
     * when this job is executed, it can mark itself done on a set
     */
    public void addCompletionTo(TaskID tid, Set<TaskID> set) {
        _tid = tid;
        _completed = set;
    }

    public void setRemoveResultFile(boolean val) {
        _removeResultFile = val;
    }

    /*
     * Opens and streams the result of the job to the output and if requested
     * removes it from HDFS.
     * 
     * Marks the task as completed if previously specified
     * 
     * Note: having the reader pass through in this manner assists in buffering the
     * reading at least to some degree.
     */
    public void run() {
        InputStream in = null;

        try {

            _source.init();

            //adjust buffer size to cap 1mb max buffer and no smaller than 4k
            long bufSize = Math.max(Math.min(1024 * 1024, _source.getLength()),
                    4096);

            // Opened first so the finally below closes it even if the gzip header cannot be read.
            in = _source.getInputStream();
            in = new GZIPInputStream(in, (int)bufSize);

            long wb = 0;
            long st = System.currentTimeMillis();

            long start = System.currentTimeMillis();

            //parse the splitId framing header
            String splitId = StrUtil.readline(in, SplunkMR.UTF8.name());

            // Skips splits that were already streamed, but still marks completion and deletes the
            // input below.
            if (_ignoreSplits == null || !_ignoreSplits.contains(splitId)) {

                // Locks the shared output so concurrent readers do not interleave their payloads.
                synchronized(_out) {
                    //write the final buffer
                    gLogger.debug("Streaming " + _source.getName() + " results for: " + splitId);
                    wb = _out.copyAll(in, 65536);

                    String metric = _source.getName() + ".bytes";
                    // The elapsed time is recorded under the same ".bytes" metric name as the byte
                    // count.
                    _out.addMetric(metric, System.currentTimeMillis() - st, 1);
                    _out.addCountMetric(metric, _source.getLength(), wb);
                    _out.flush();
                }

            }

            //flag the task as being completed
            if (_completed != null && _tid != null) {
                _completed.add(_tid);
            }

            //no longer need the job, drop it from hdfs
            if (_removeResultFile) {
                _source.deleteInput();
            }

            gLogger.debug(String.format(
                    "streamed result elapsed=%d, size=%d, payload=%d",
                    System.currentTimeMillis() - start,
                    _source.getLength(),
                    wb));
        }
        catch (Exception ex) { 
            gLogger.error("Result file source: " + _source.toString());

            //Trigger failures
            throw new RuntimeException(ex);
        }
        finally {
            // Also covers the case where the stream was never opened; the null close fails and is
            // ignored.
            try{in.close();}catch(Exception ignore){}
        }

    }
}
