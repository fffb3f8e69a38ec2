/*
 * Batches input splits into MapReduce jobs, submits them one at a time and streams each job's task
 * completion events to a result acceptor. Splits reach gotSplit from the listener and are queued
 * in _splits. When the queue grows past the per-job cap, or when finished() drains it, startJob
 * waits for the current job and then submits a new one, and getSplits hands out up to the cap by
 * job name. Splits served from a cache sit in _cachedSplits until their read succeeds, or fails
 * and the split is queued like any other. The instance monitor guards the job lifecycle and its
 * waits, while the _splits monitor guards only the queue; the static get keeps one instance per
 * search id.
 */
package com.splunk.mr;

import com.splunk.io.SearchMetricsReporter;
import com.splunk.mr.cache.compact.CompactionListener;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.cache.integration.CacheSplitListener;
import com.splunk.mr.input.InputSplitListener;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.RegexPathFilter;
import com.splunk.mr.input.VixInputSplit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TIPStatus;
import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.hadoop.mapred.TaskReport;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.log4j.Logger;

/**
 * Serves both listener roles: plain splits arrive through gotSplit, cached ones through
 * gotCachedSplit and its read callbacks, and both paths can end in startJob on the calling thread.
 */
public class JobSubmitter implements InputSplitListener, CacheSplitListener {

    private static Logger gLogger = Logger.getLogger(JobSubmitter.class);

    // ///////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////////////////////////////////////////////

    public static class CompletionEvent {
        /**
         * Set from the current _job by processCompletionEvents, so toString prints that job's id
         * next to the event.
         */
        public AsyncMRJob         job;
        public TaskCompletionEvent event;
        /**
         * True when the task attempt id contains "_m_", as decided in processCompletionEvents.
         */
        public boolean            isMapEvent;

        public CompletionEvent(AsyncMRJob job, TaskCompletionEvent event, boolean isMapEvent) {
            this.job = job;
            this.event = event;
            this.isMapEvent = isMapEvent;
        }

        @Override
        public String toString() {
            return "job_id=" + job.getJobID() + ", event: " + event;
        }

    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Members
    // ///////////////////////////////////////////////////////////////////////////////////
    protected static final int           DEFAULT_MAX_SPLITS     = 10000;
    /**
     * Milliseconds between progress polls while waiting on a job, and the wait slice used while
     * another thread holds the job.
     */
    protected static final int           DEFAULT_POLL_MS        = 1000;
    /**
     * Default number of completed splits between cache compactions.
     */
    protected static final int           DEFAULT_SPLITS_PER_COMPACTION = 1000;

    /**
     * Completed splits between compactions; with zero, any new batch of events that raises
     * splitsCompleted past the last threshold triggers a compaction.
     */
    protected int  _cacheCompactionGrowth;
    /**
     * Compaction runs once splitsCompleted becomes strictly greater than this threshold, which is
     * then moved forward.
     */
    protected int _nextCacheCompaction;
    /**
     * Counts every completion event consumed, of any task kind and across all jobs; the shown code
     * never resets it.
     */
    protected int                        splitsCompleted = 0;
    /**
     * Most splits one job receives from getSplits, and the queue size past which gotSplit starts a
     * job.
     */
    protected int                        _maxSplitCount         = DEFAULT_MAX_SPLITS;
    protected int                        _jobCompletionPollMs   = DEFAULT_POLL_MS;
    /**
     * Replaced in the constructor by a name built from the host and the search id.
     */
    protected String                     _jobBaseName           = String.valueOf(System.currentTimeMillis());
    protected Configuration              _baseConf              = null;
    protected ObjectAcceptor             _resultAcceptor        = null;
    protected SearchMetricsReporter      _metrics               = null;
    protected CompactionListener         compactionListener;

    /**
     * Pending splits in arrival order; every read and write is made while holding this list's own
     * monitor.
     */
    protected LinkedList<InputSplit>     _splits                = new LinkedList<InputSplit>();
    /**
     * Cached splits waiting on a cache read, keyed by split search id; isDone and
     * waitForCacheReadsToFinish read it without the _splits lock.
     */
    protected Map<String, VixInputSplit> _cachedSplits          = new ConcurrentHashMap<String, VixInputSplit>();
    /**
     * Volatile because gotSplit and the drain loops read it without holding the instance monitor.
     */
    protected volatile boolean           _done                  = false;
    /**
     * Map count per job name: startJobImpl registers 0 and getSplits overwrites it with the real
     * count, so updateMRCountMetrics always finds an entry.
     */
    HashMap<String, Integer>             _jobName2MapCount      = new HashMap<String, Integer>();
    protected long                       _totalSplits           = 0;

    /**
     * Job being waited on; null before the first submit and after shutdown kills an unfinished
     * job.
     */
    protected AsyncMRJob                 _job                   = null;
    /**
     * Jobs submitted before the current one; its size gives the next job's numeric id.
     */
    protected ArrayList<AsyncMRJob>      _jobHistory            = new ArrayList<AsyncMRJob>();

    private Class<? extends Mapper>      mapperClass            = SplunkSearchMapper.class;

    protected SplunkMR.SearchHandler     _searchHandler         = null;
    /**
     * Local dispatch folder of the search, used for the liveness files and for the remote_logs
     * output.
     */
    protected File                       _searchDispatchDir     = null;

    // ///////////////////////////////////////////////////////////////////////////////////
    // Implementation
    // ///////////////////////////////////////////////////////////////////////////////////

    protected JobSubmitter(Configuration conf, String baseName, ObjectAcceptor eventAcceptor,
                           SearchMetricsReporter metrics)
    {
        _baseConf = conf;
        // Job names become this prefix plus "_" and a sequence number, e.g. the first job is the
        // prefix followed by "_0".
        _jobBaseName = "SPLK_" + SplunkMR.HOSTNAME + "_" + baseName;
        _resultAcceptor = eventAcceptor;
        _metrics = metrics;

        _maxSplitCount = _baseConf.getInt(SplunkMR.CONF_MAX_SPLITS, DEFAULT_MAX_SPLITS);

        // Split counts and poll intervals below one fall back to defaults; a negative compaction
        // growth does too, while zero is kept as given.
        if (_maxSplitCount <= 0) {
            _maxSplitCount = DEFAULT_MAX_SPLITS;
        }

        _jobCompletionPollMs = _baseConf.getInt(SplunkMR.CONF_MR_POLL_MS, DEFAULT_POLL_MS);

        if (_jobCompletionPollMs <= 0) {
            _jobCompletionPollMs = DEFAULT_POLL_MS;
        }

        _cacheCompactionGrowth = _baseConf.getInt(SplunkMR.CONF_SPLITS_PER_COMPACTION,
                DEFAULT_SPLITS_PER_COMPACTION);
        if (_cacheCompactionGrowth < 0) {
            _cacheCompactionGrowth = DEFAULT_SPLITS_PER_COMPACTION;
        }

        // The first compaction waits for the first full growth step, e.g. with 1000 it runs once
        // splitsCompleted exceeds 1000.
        _nextCacheCompaction = _cacheCompactionGrowth;

        // The search id names the subfolder of the local dispatch folder that the liveness checks
        // inspect.
        _searchDispatchDir = new File(SplunkMR.getLocalDispatchDir(_baseConf),
                _baseConf.get(SplunkMR.CONF_SEARCH_ID));
    }

    /**
     * Catches and converts exceptions to an IO exception
     */
    protected boolean isDone() throws IOException {
        try {
            // True only after finished or shutdown set _done, with no queued or cached split left
            // and no running job; the _splits lock keeps the queue from changing during the check.
            synchronized (_splits) {
                return (_done && _splits.isEmpty() && _cachedSplits.isEmpty() && (_job == null || _job
                        .isComplete()));
            }
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Each pass blocks in waitForCurrentJobToComplete; the loop ends once isDone holds or _job is
     * null, as after shutdown kills an unfinished job.
     */
    public synchronized void waitForCompletion() throws ClassNotFoundException, IOException,
            InterruptedException, InstantiationException
    {
        while (!isDone() && _job != null) {
            waitForCurrentJobToComplete();
        }
    }

    /**
     * Kills the job only while work remains, then sets _done so gotSplit drops new splits and
     * startJob submits nothing more.
     */
    public synchronized void shutdown() throws InterruptedException, IOException {
        if (_job != null) {
            // Shut down job if it isn't done
            if (!isDone()) {
                _job.kill();
                _job = null;
            }
        }
        _done = true;
    }

    /**
     * Get as many available splits as we can, but not more than the max size limit
     * 
     * @param jobName
     * @return
     */
    public List<InputSplit> getSplits(String jobName) {
        List<InputSplit> result = new LinkedList<InputSplit>();

        synchronized (_splits) {
            // Takes from the front, so splits go out in arrival order; e.g. with a cap of 10000
            // and 10001 queued, 10000 go and one waits for the next job.
            int count = Math.min(_maxSplitCount, _splits.size());

            for (int i = 0; i < count; i++) {
                result.add(_splits.removeFirst());
            }

            // Records the count actually handed out, which updateMRCountMetrics multiplies by map
            // progress.
            _jobName2MapCount.put(jobName, count);
        }

        return result;
    }

    /**
     * Pages through events starting at startId and returns the next unread id, which the caller
     * keeps across polls so no event is forwarded twice.
     */
    private int processCompletionEvents(int startId, RunningJob rj, boolean reduceTasks) throws IOException {
        // consume
        TaskCompletionEvent[] events = rj.getTaskCompletionEvents(startId);

        while (events.length > 0) {
            startId += events.length;
            // Counted before filtering, so cleanup and unforwarded events also push toward the
            // next compaction.
            splitsCompleted += events.length;
            compactCache();

            for (TaskCompletionEvent tce : events) {
                boolean isMap = tce.getTaskAttemptId().toString().contains("_m_");

                // Some cleanup tasks show up in getTaskCompletionEvents misleadingly showing up as a
                // map and reduce.
                if (!isMap || tce.isMapTask()) {
                    // A job with reducers forwards only reduce events, one without forwards only
                    // map events; e.g. reduceTasks false and isMap true sends the event on.
                    if (reduceTasks != isMap) {
                        // A refusing acceptor aborts the wait with an IOException that leaves
                        // waitForCurrentJobToComplete and its caller.
                        if (!_resultAcceptor.accept(new CompletionEvent(_job, tce, isMap))) {
                            throw new IOException("Result acceptor stopped accepting results ...");
                        }
                    }
                }
            }

            events = rj.getTaskCompletionEvents(startId);
        }
        return startId;
    }

    /**
     * splitsCompleted at the last compaction, so each compaction reports how many splits finished
     * since the one before.
     */
    private int lastCompactionSplitNumber = 0;
    private synchronized void compactCache() throws IOException
    {
        // Compaction runs synchronously, every _cacheCompactionGrowth completed splits.
        if (compactionListener != null && _nextCacheCompaction < splitsCompleted)
        {
            // E.g. with growth 1000: at 1005 completed it compacts 1005 and sets the next
            // threshold to 2005; at 2010 it compacts 2010 - 1005 = 1005.
            int splitsSinceLastCompaction = splitsCompleted - lastCompactionSplitNumber;
            lastCompactionSplitNumber = splitsCompleted;
            _nextCacheCompaction = splitsCompleted + _cacheCompactionGrowth;
            compactionListener.compact(splitsSinceLastCompaction);
        }
    }

    /**
     * Update metrics with newly completed tasks
     * 
     * @param jobName
     * @param mapProgress
     * @param reported
     * @param added
     * @return number of completed tasks
     */
    private int updateMRCountMetrics(String jobName, float mapProgress, int reported, int added) {
        // Without metrics the previous count is returned, so the caller's running total stays
        // unchanged.
        if (_metrics == null) return reported;

        // Estimates finished maps as map count times progress, truncated; e.g. 40 maps at 0.52
        // progress gives 20, and 20 minus the reported count is added.
        int completed = (int) (_jobName2MapCount.get(jobName).intValue() * mapProgress);

        // A non-zero added value is reported even without progress, which is how startJobImpl
        // announces a new job's tasks.
        if (completed != reported || added != 0) {
            _metrics.addCountMetric("MR", added, completed - reported);
            _metrics.addCountMetric("MR." + jobName, added, completed - reported);
            return completed;
        }
        else {
            return reported;
        }
    }

    /**
     * Update metrics with time spent in last poll
     * 
     * @param jobName
     * @param lastReportTime
     * @return
     */
    private long updateMRMetrics(String jobName, long lastReportTime) {
        // Without metrics it returns 0, which the caller only passes back in on the next call.
        if (_metrics == null) return 0;

        long now = System.currentTimeMillis();
        // Records the time since the last report under a global key and a per-job key, and returns
        // now as the base for the next call.
        _metrics.addMetric("MR", now - lastReportTime, 1);
        _metrics.addMetric("MR." + jobName, now - lastReportTime, 1);
        return now;
    }

    /**
     * Update metrics tracking about failed tasks
     * 
     * @param jobName
     * @param groupedTasksByStatus
     */
    private void updateFailedTasksMetrics(String jobName, Map<TIPStatus, List<TaskReport>> groupedTasksByStatus) {
        // Records one sample plus the count of failed and killed map tasks, first under the global
        // name and then under a name with the job appended.
        int failedTasks = sumFailedAndKilledTasks(groupedTasksByStatus);

        String failedTasksMetric = "MR.failed.tasks";
        _metrics.addMetric(failedTasksMetric, 1, 1);
        _metrics.addCountMetric(failedTasksMetric, 0, failedTasks);

        failedTasksMetric += "." + jobName;
        _metrics.addMetric(failedTasksMetric, 1, 1);
        _metrics.addCountMetric(failedTasksMetric, 0, failedTasks);
    }

    private File getRemoteLogsDir(Configuration conf) {
        // Both log writers append into this subfolder, which is created on first use.
        File remoteLogsDir = new File(_searchDispatchDir,"remote_logs");

        if (!remoteLogsDir.exists()) {
            remoteLogsDir.mkdirs();
        }

        return remoteLogsDir;
    }

    private void removeEmptyFile(File f) {
        // Drops a log that got no content, so a job without errors leaves no empty file behind.
        if (f.isFile() && f.length() == 0) f.delete();
    }

    /**
     * Writes erp_<provider>_tasks.search.log
     */
    private void writeMapErrorsToDispatchDir() {
        // Without a job there are no task reports to read.
        if (_job == null) return;

        long starttime = System.currentTimeMillis();

        Configuration conf = _job.getConfiguration();
        File remoteLogsDir =  getRemoteLogsDir(conf);
        File mapErrLog = new File(remoteLogsDir, "erp_" + conf.get(SplunkMR.CONF_PROVIDER) + "_tasks.search.log");
        // A HashMap, so the SETUP, MAP and CLEANUP sections come out in no fixed order.
        Map<String, TaskReport[]> trMap = new HashMap<String, TaskReport[]>();

        BufferedOutputStream out = null;
        try {
            trMap.put("SETUP", _job.getSetupTaskReports());
            trMap.put("MAP", _job.getMapTaskReports());
            trMap.put("CLEANUP", _job.getCleanupTaskReports());

            // Opened in append mode, so each later job of the same search adds to the same file.
            out = new BufferedOutputStream(FileUtils.openOutputStream(mapErrLog, true));
            for(Map.Entry<String, TaskReport[]> me : trMap.entrySet()) {
                for(TaskReport tr : me.getValue()) {
                    String[] errors = tr.getDiagnostics();
                    gLogger.debug("task report for taskreport=" + tr.getTaskID().toString() + ", numerrors=" + errors.length);

                    // Only tasks with diagnostics are written, each as a header line of task id
                    // and section, its messages, then a blank line.
                    if(errors.length > 0) {
                        IOUtils.write(tr.getTaskID().toString() + " [" + me.getKey() + "]\n", out);
                        for (String s : errors) {
                            IOUtils.write(s + "\n", out);
                        }
                        IOUtils.write("\n", out);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged rather than thrown, so a log problem never fails the wait; the
            // finally still closes the stream and removes an empty file.
            gLogger.warn("Failed to collect map errors for job " + _job.getJobName(), e);
        }finally {
            IOUtils.closeQuietly(out);
            removeEmptyFile(mapErrLog);
        }

        gLogger.info("time spent writing map errors, elapsed_ms=" + (System.currentTimeMillis() - starttime));
    }

    /**
     * Set while one thread consumes the current job's events; other callers of
     * waitForCurrentJobToComplete wait until it clears.
     */
    private boolean _waitingForJob = false;
    /**
     * Time of the last filesystem check, used to throttle checks to one per ten seconds.
     */
    private long _lastCheckTime = 0;
    /**
     * Cached result of the last check; once false it never becomes true again.
     */
    private boolean _isParentAlive = true;
    protected synchronized boolean isParentSearchAlive() {
        // once the parent is dead, it's dead for life
        if(!_isParentAlive) return _isParentAlive;

        long now = System.currentTimeMillis();
        // Between checks the cached result is returned, so polls every second touch the disk at
        // most once per ten seconds.
        if (now - _lastCheckTime < 10000L) return _isParentAlive;

        _lastCheckTime = now;

        // Set false before the checks so that every early return below leaves the search marked
        // dead for good.
        _isParentAlive = false;
        // A cancel, finalize or audited marker, a missing alive.token or a missing dispatch folder
        // each mean the parent search has ended.
        if ( new File(_searchDispatchDir, "cancel").exists() ) {
            gLogger.warn("Parent search is done. Found file: " + new File(_searchDispatchDir, "cancel") );
            return false;
        }

        if ( new File(_searchDispatchDir, "finalize").exists() ) {
            gLogger.warn("Parent search is done. Found file: " + new File(_searchDispatchDir, "finalize") );
            return false;
        }

        if ( new File(_searchDispatchDir, "audited").exists() ) {
            gLogger.warn("Parent search is done. Found file: " + new File(_searchDispatchDir, "audited") );
            return false;
        }

        if ( !(new File(_searchDispatchDir, "alive.token").exists()) ) {
            gLogger.warn("Parent search is done. Alive token file does not exist: " + new File(_searchDispatchDir, "alive.token") );
            return false;
        }

        if ( !_searchDispatchDir.exists()) {
            gLogger.warn("Parent search is done. Dispatch dir does not exist: " + _searchDispatchDir );
            return false;
        }

        // nothing to indicate it's time to stop
        _isParentAlive = true;
        return true;
    }

    private synchronized void waitForCurrentJobToComplete() throws ClassNotFoundException, IOException,
            InterruptedException, InstantiationException
    {
        // One thread at a time consumes the current job's completion events: a split queued from
        // another thread (a failed cache read) waits here until that thread is done with the job,
        // rather than reading its events again from the first one.
        while (_waitingForJob) {
            wait(_jobCompletionPollMs);
        }

        // With no job, or one that has already finished, there is nothing to consume, so
        // startJobImpl can go straight on to submit.
        if (_job == null || _job.isComplete()) {
            return;
        }

        // Cleared in the finally, so an exception or an early return never leaves other threads
        // waiting forever.
        _waitingForJob = true;
        try {
            String jobName = _job.getJobName();

            gLogger.info("waiting for job to complete job.name=" + jobName);

            RunningJob rj = _job.getRunningJob();
            // Events are read from the first one, and startId then carries the position from poll
            // to poll.
            int startId = 0;
            int reported = 0;
            // Metric timing starts at submit time, so the first poll's sample covers the job's
            // startup.
            long lastReportTime = _job.getSubmitTime();
            // Decides whether map or reduce completion events are forwarded for this job.
            boolean processReduceTasks = _job.getNumReduceTasks() > 0;

            while (!_job.isComplete()) {
                // A dead parent kills the job through shutdown and returns without error, leaving
                // any unread events unforwarded.
                if (!isParentSearchAlive()) {
                    gLogger.info("parent search process is done, will not wait for current job to complete ...");
                    shutdown();
                    return;
                }

                // Waiting on this monitor releases the lock between polls, so other synchronized
                // callers can run; a zero or negative configured interval was replaced by the
                // default, since wait(0) waits for a notify and wait rejects negatives.
                wait(_jobCompletionPollMs);
                // Progress is read after the wait, so each poll reports the state at least one
                // interval after the last.
                float mapProgress = rj.mapProgress();

                // report progress
                gLogger.info(String.format("JobId=%s, Map: %.2f%%, Reduce: %.2f%%\n", rj.getID(),
                        mapProgress * 100, rj.reduceProgress() * 100));

                // process completion events
                startId = processCompletionEvents(startId, rj, processReduceTasks);

                // Update progress
                reported = updateMRCountMetrics(jobName, mapProgress, reported, 0);
                lastReportTime = updateMRMetrics(jobName, lastReportTime);
            }

            // Groups only map task reports, after the job is complete, by their final status.
            Map<TIPStatus, List<TaskReport>> groupedTasksByStatus = groupTasksByLatestStatus();

            logJobsTasksStatuses(jobName, groupedTasksByStatus);
            updateFailedTasksMetrics(jobName, groupedTasksByStatus);
            writeMapErrorsToDispatchDir();
            writeSearchProcessErrorsToDispatchDir();

            // Logs and metrics are written first, so a failed job still leaves its errors in
            // remote_logs before this throws with run state and failure reason.
            if (!_job.isSuccessful()) {
                JobInfo info = JobInfo.getInstance(_job);
                throw new IOException("Error while waiting for MapReduce job to complete, job_id=["
                        + "!" + rj.getTrackingURL() + " " + _job.getJobID() + "]" + ", state="
                        + info.getRunState() + ", reason=" + info.getFailureInfo());
            }

            // consume remaining events
            startId = processCompletionEvents(startId, rj, processReduceTasks);

            // Update metrics to indicate full progress
            reported = updateMRCountMetrics(jobName, 1.0f, reported, 0);
            // Full progress is reported at 1.0, so the metric total reaches the job's map count
            // even if the last poll saw less.
            lastReportTime = updateMRMetrics(jobName, lastReportTime);

            // startId now equals the number of completion events read for this job.
            gLogger.info("Finished waiting for job=" + _job.getJobName() + ", consumed tasks=" + startId);
        } finally {
            _waitingForJob = false;
        }
    }

    /**
     * Writes erp_<provider>_splunk.search.log
     */
    private void writeSearchProcessErrorsToDispatchDir() {
        // Called only after the job completed, so _job is set; it reads the job's own HDFS
        // dispatch folder from its configuration.
        Configuration conf = _job.getConfiguration();
        File remoteLogsDir =  getRemoteLogsDir(conf);
        File spErrLog = new File(remoteLogsDir, "erp_" + conf.get(SplunkMR.CONF_PROVIDER) + "_splunk.search.log");
        Path hdfsDispatchDir = new Path(conf.get(SplunkMR.CONF_DISPATCH_DIR));

        BufferedOutputStream out = null;
        try {
            FileSystem fs = FileSystem.get(conf);
            // Matches error files named splunk-err- followed by m or r, a dash and digits, at the
            // end of the name.
            FileStatus[] errFiles = fs.listStatus(hdfsDispatchDir, new RegexPathFilter("splunk-err-[mr]-\\d+$"));
            out = new BufferedOutputStream(FileUtils.openOutputStream(spErrLog, true));
            for (FileStatus efs : errFiles) {
                Path efsPath = efs.getPath();
                // Empty error files are skipped, so only tasks that wrote errors appear.
                if (efs.getLen() != 0) {
                    FSDataInputStream in = fs.open(efsPath);
                    try {
                        // The header keeps the name after the prefix, e.g. "splunk-err-m-00003"
                        // becomes "task_id=m-00003".
                        IOUtils.write("task_id=" + efsPath.getName().substring("splunk-err-".length()) + "\n", out);
                        IOUtils.copy(in,out);
                        IOUtils.write("\n", out);
                    }finally {
                        // Each input stream is closed as soon as its file is copied, even if
                        // copying fails.
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        } catch (Exception e) {
            gLogger.warn("Failed to collect search process errors for job " + _job.getJobName(), e);

        } finally {
            IOUtils.closeQuietly(out);
            removeEmptyFile(spErrLog);
        }
    }

    private Map<TIPStatus, List<TaskReport>> groupTasksByLatestStatus() throws IOException {
        // Every status gets an empty list first, so getTasks can read any status without a null
        // check.
        Map<TIPStatus, List<TaskReport>> statuses = new HashMap<TIPStatus, List<TaskReport>>();
        for (TIPStatus status : TIPStatus.values()) {
            statuses.put(status, new ArrayList<TaskReport>());
        }

        for (TaskReport report : _job.getMapTaskReports()) {
            statuses.get(report.getCurrentStatus()).add(report);
        }

        return statuses;
    }

    private void logJobsTasksStatuses(String jobName, Map<TIPStatus, List<TaskReport>> statuses) throws IOException {
        String logPrefix = "job.name" + jobName;
        gLogger.info(logPrefix + ", Successful tasks: " + getTasks(statuses, TIPStatus.COMPLETE));
        gLogger.info(logPrefix + ", Failed or killed tasks: " + sumFailedAndKilledTasks(statuses));

    }

    private int getTasks(Map<TIPStatus, List<TaskReport>> tasksGroupedByStatus, TIPStatus status) {
        // Counts reports in one status group; the map is always filled for every status by
        // groupTasksByLatestStatus.
        return tasksGroupedByStatus.get(status).size();
    }

    private int sumFailedAndKilledTasks(Map<TIPStatus, List<TaskReport>> statuses) {
        // Failed and killed map tasks count together as failures in logs and metrics.
        return getTasks(statuses, TIPStatus.KILLED) + getTasks(statuses, TIPStatus.FAILED);
    }

    private void startJobImpl() throws ClassNotFoundException, IOException, InterruptedException,
            InstantiationException
    {
        // wait for current job to complete
        gLogger.info("creating new job, curent split.count=" + _splits.size());
        // Blocks until the previous job is done, since only one job runs at a time and its events
        // must be consumed first.
        waitForCurrentJobToComplete();

        // The finished job moves to history, which raises the id of the job created below.
        if (_job != null) {
            _jobHistory.add(_job);
        }

        // Check if we should call SetupMREnv on the search handler
        if (_jobHistory.isEmpty()) {
            if (_searchHandler != null) {
                _searchHandler.setupMREnv(_baseConf);
            }
        }

        long st = System.currentTimeMillis();

        // E.g. with two jobs in history the new one is named base_2 and writes under the HDFS
        // dispatch home in folder 2.
        int id = _jobHistory.size();
        String jobName = _jobBaseName + "_" + id;
        // A copy, so the per-job dispatch folder set below does not change the base configuration
        // used for later jobs.
        Configuration conf = new Configuration(_baseConf);
        Path outputDir = new Path(SplunkMR.getHDFSDispatchHome(conf), String.valueOf(id));
        conf.set(SplunkMR.CONF_DISPATCH_DIR, outputDir.toString());

        // Registered before submit so the metric update at the end finds an entry; getSplits
        // replaces it under the same name.
        _jobName2MapCount.put(jobName, 0);
        AsyncMRJob newJob = new AsyncMRJob(conf, jobName);

        // Set and activate the right classes
        newJob.setOutputKeyClass(Text.class);
        newJob.setOutputValueClass(Text.class);
        newJob.setMapperClass(mapperClass);

        // Reduce tasks are only used for report searches that have a reduce part
        int reduceTasks = 0;
        // Reducers run only in report mode with a non-empty reduce setting, taking
        // mapred.reduce.tasks with 3 as the default.
        if (conf.get(SplunkMR.CONF_SEARCH_MODE, "").compareToIgnoreCase("report") == 0
                && !conf.get(SplunkMR.CONF_SEARCH_REDUCE, "").isEmpty())
        {
           reduceTasks = conf.getInt("mapred.reduce.tasks", 3);
        }

        newJob.setReducerClass(SearchReducer.class);
        newJob.setNumReduceTasks(reduceTasks);

        newJob.setInputFormatClass(JobSubmitterInputFormat.class);

        newJob.setOutputFormatClass(TextOutputFormat.class);

        FileOutputFormat.setOutputPath(newJob, outputDir);

        newJob.setJarByClass(SplunkMR.class);

        gLogger.info("submitting new job, name=" + jobName);

        newJob.submit(false);
        _job = newJob;

        // A job that records an error at submit ends in a RuntimeException, which startJob turns
        // into a JobStartException.
        if (_job.getError() != null) {
            throw new RuntimeException("Failed to start MapReduce job, name=" + jobName);
        }
        else {
            _metrics.addLink(_job.getJobName(), _job.getTrackingURL());

            // Update time spent in submit
            updateMRMetrics(jobName, st);
            // Reports the job's map count as newly added tasks with zero completed, and the submit
            // duration as a timing sample.
            updateMRCountMetrics(jobName, 0.0f, 0, _jobName2MapCount.get(jobName).intValue());
        }
    }

    public void setMapperClass(Class<? extends Mapper> mapperClass) {
        this.mapperClass = mapperClass;
    }

    public void setSearchHandler(SplunkMR.SearchHandler sh) {
        _searchHandler = sh;
    }

    /**
     * Once _done is set no more jobs are submitted; any failure marks the submitter done, tells
     * the acceptor to stop with a null, and rethrows as JobStartException.
     */
    private synchronized void startJob() {
        try {
            if (!_done) {
                startJobImpl();
            }
        }
        catch (Exception e) {
            _done = true;

            // We tell the other side it should stop accepting results.
            _resultAcceptor.accept(null);

            // Include the job's own error in the message, if it has one.
            String message = getCombinedAsyncJobExceptionMessage(e);
            throw new JobStartException(message, e);
        }
    }

    private String getCombinedAsyncJobExceptionMessage(Exception e) {
        if (_job != null && _job.getError() != null) {
            // E.g. a wait failure "x" and a job error "y" give "[ x ] and [ y ]".
            return String.format("[ %s ] and [ %s ]", e.getMessage(), _job.getError().getMessage());
        }
        return e.getMessage();
    }

    // /////////////////////////////////////////////////////////////////////////
    // InputSplitListener
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void beginning() {
        /* no-op */

    }

    @Override
    public void gotSplit(VixInputSplit split) {
        // After done, new splits are dropped without reaching the acceptor.
        if (_done) {
            return;
        }

        // The acceptor sees each split before it is queued; a refusal ends the submitter and the
        // split is not queued.
        if (!_resultAcceptor.accept(split)) {
            _done = true;
            return;
        }
        
        boolean startNewJob = false;
        synchronized (_splits) {
            _splits.add(split);
            _totalSplits++;
            // if we are at capacity, start a new job in the context of the calling thread
            startNewJob = _splits.size() > _maxSplitCount;
        }
        
        // The job starts after the _splits lock is released, since startJob takes the instance
        // monitor and may block for a whole job; e.g. with a cap of 10000 the 10001st split
        // triggers it.
        if(startNewJob) {
            startJob();
        }
    }

    @Override
    public synchronized void finished() {
        gLogger.info("finished called: _splits.count=" + _splits.size() + ", total.count="
                + _totalSplits);

        try
        {
            // Drains the queue, waits for cache reads whose failures may queue more splits, then
            // drains again to pick those up.
            startJobForAvailableSplits();
            waitForCacheReadsToFinish();
            startJobForAvailableSplits();
        }
        finally
        {
            // Set even when a job fails to start, so isDone can become true and later splits are
            // dropped.
            _done = true;
        }
    }

    private synchronized void startJobForAvailableSplits()
    {
        // Each startJob waits out the previous job before submitting the next, so the queue is
        // worked off one job at a time.
        while (!_done && !_splits.isEmpty())
        {
            startJob();
        }
    }

    private synchronized void waitForCacheReadsToFinish()
    {
        while (!_done && !_cachedSplits.isEmpty())
        {
            try
            {
                // Checks twice a second, releasing the monitor while waiting; an interrupt stops
                // the wait and finished goes on with the second drain.
                wait(500);
            }
            catch (InterruptedException e)
            {
                gLogger.info("Was interrupted in finished(). Exiting.");
                break;
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Factory
    // //////////////////////////////////////////////////////////////////////////
    // Submitters created so far, keyed by search id
    static Map<String, JobSubmitter> SUBMITTERS            = new HashMap<String, JobSubmitter>();

    public static <T extends ObjectAcceptor> JobSubmitter get(Configuration conf,
            T eventAcceptor, SearchMetricsReporter metrics, Class<? extends JobSubmitter> jsClazz)
    {
        // The search id is the lookup key and also becomes the base of every job name.
        String name = conf.get(SplunkMR.CONF_SEARCH_ID);
        synchronized (SUBMITTERS) {
            JobSubmitter result = SUBMITTERS.get(name);
            if (null == result) {
                if (jsClazz == null) {
                    jsClazz = JobSubmitter.class;
                }
                try {
                    // A subclass must declare this four-argument constructor; setAccessible lets a
                    // protected one be called.
                    Constructor<? extends JobSubmitter> c = jsClazz.getDeclaredConstructor(
                            Configuration.class, String.class, ObjectAcceptor.class,
                            SearchMetricsReporter.class);
                    c.setAccessible(true);
                    // Any reflection failure, including one thrown by the constructor, surfaces as
                    // a RuntimeException.
                    result = c.newInstance(conf, name, eventAcceptor, metrics);
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Later calls with the same search id get this instance and their acceptor,
                // metrics and class arguments are ignored.
                SUBMITTERS.put(name, result);
            }
            return result;
        }
    }

    public void setCompactionListener(CompactionListener compactionListener)
    {
        this.compactionListener = compactionListener;
    }

    @Override
    public void gotCachedSplit(VixInputSplit split, CacheKey cacheKey)
    {
        // Holds the split until its cache read resolves; a second split with the same id replaces
        // the first.
        _cachedSplits.put(cacheKey.getSplitSearchId(), split);
    }

    @Override
    public void onCacheReadSuccess(CacheKey cacheKey)
    {
        // A successful read means the split needs no job, so it is only dropped from tracking.
        _cachedSplits.remove(cacheKey.getSplitSearchId());
    }

    @Override
    public void onCacheReadFailure(CacheKey cacheKey)
    {
        // The split is looked up before removal, so gotSplit can queue it and, at capacity, start
        // a job.
        VixInputSplit inputSplit = _cachedSplits.get(cacheKey.getSplitSearchId());
        try
        {
            gotSplit(inputSplit);
        }
        finally
        {
            // Removed in the finally, so a failing gotSplit still lets waitForCacheReadsToFinish
            // and isDone progress.
            _cachedSplits.remove(cacheKey.getSplitSearchId());
        }
    }

    @Override
    public void doneCacheReading()
    {
        // Leftovers are only logged, then cleared so isDone and waitForCacheReadsToFinish are not
        // held up by them.
        if (!_cachedSplits.isEmpty()) {
            gLogger.warn(
                    "Cache reading was done, but not all cached splits were removed by failures or successfull reads. " +
                    "Remaining cached splits: " + _cachedSplits.size());
        }
        _cachedSplits.clear();
    }
}
