package com.splunk.mr;

import com.splunk.io.SearchMetricsReporter;
import com.splunk.mr.input.InputSplitListener;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.RegexPathFilter;
import com.splunk.mr.input.VixInputSplit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
 * Collects splits reported through InputSplitListener and hands them, in batches of at most
 * _maxSplitCount, to a sequence of MapReduce jobs that run one after another; only one job (_job)
 * is outstanding at a time.
 */
public class JobSubmitter implements InputSplitListener
{
    private static Logger gLogger = Logger.getLogger(JobSubmitter.class);
    
    /* static defaults */
    protected static final int DEFAULT_MAX_SPLITS = 10000;
    protected static final int DEFAULT_POLL_MS = 1000;

    public static class CompletionEvent
    {
	public AsyncMRJob job;
	public TaskCompletionEvent event;
	
	public CompletionEvent(AsyncMRJob job, TaskCompletionEvent event)
	{
	    this.job = job;
	    this.event = event;
	}

	@Override
	public String toString()
	{
	    return "job_id=" + job.getJobID() + ", event: " + event;
	}
    }
    
    // configuration
    protected int _maxSplitCount = DEFAULT_MAX_SPLITS;
    protected int _jobCompletionPollMs = DEFAULT_POLL_MS;
    protected String _jobBaseName = String.valueOf(System.currentTimeMillis());
    protected Configuration _baseConf = null;
    protected ObjectAcceptor _resultAcceptor = null;
    protected SearchMetricsReporter _metrics = null;
    
    protected LinkedList<InputSplit> _splits = new LinkedList<InputSplit>();
    protected volatile boolean _done = false;
    // This should be indexed by the MR job name.
    HashMap<String, Integer> _jobName2MapCount = new HashMap<String, Integer>();
    protected long _totalSplits = 0;
    
    protected AsyncMRJob _job = null;
    protected ArrayList<AsyncMRJob> _jobHistory = new ArrayList<AsyncMRJob>();
    
    private Class<? extends Mapper> mapperClass = SplunkMR.SplunkSearchMapper.class;
    
    protected SplunkMR.SearchHandler _searchHandler = null;
    
    protected JobSubmitter(
	    Configuration conf, 
	    String baseName,
	    ObjectAcceptor eventAcceptor,
	    SearchMetricsReporter metrics)
    {
	_baseConf = conf;
	// Job names are this base plus "_" and the job's index in _jobHistory, so the first job gets
	// the suffix "_0", the next "_1", and so on.
	_jobBaseName = "SPLK_" + SplunkMR.HOSTNAME + "_" + baseName;
	_resultAcceptor = eventAcceptor;
	_metrics = metrics;
	_maxSplitCount = _baseConf.getInt(SplunkMR.CONF_MAX_SPLITS, DEFAULT_MAX_SPLITS);
	// A negative setting falls back to the default; zero is kept as configured.
	if (_maxSplitCount < 0)
	{
	    _maxSplitCount = DEFAULT_MAX_SPLITS;
	}
	_jobCompletionPollMs = _baseConf.getInt(SplunkMR.CONF_MR_POLL_MS, DEFAULT_POLL_MS);
	if (_jobCompletionPollMs < 0)
	{
	    _jobCompletionPollMs = DEFAULT_POLL_MS;
	}
    }
    
    /**
     * True only once no more splits will arrive, none are waiting, and the current job (if any)
     * has finished. Any failure from the job query is rethrown as an IOException.
     */
    protected boolean isDone() throws IOException
    {
	try
	{
	    return
		(_done && 
		 _splits.isEmpty() &&
		 (_job == null || _job.isComplete())
		);
	}
	catch (Exception e)
	{
	    throw new IOException(e);
	}
	
    }
    
    public synchronized void waitForCompletion() throws ClassNotFoundException, IOException, InterruptedException, InstantiationException
    {
	// Stops when no job was ever started, even if splits are still waiting; finished() is the call
	// that drains them.
	while (! isDone() && _job != null)
	{
	    waitForCurrentJobToComplete();
	}
    }
    
    public synchronized void shutdown() throws InterruptedException, IOException
    {
	// The job is killed only while work is still pending; _done is set in every case, so later
	// gotSplit calls are ignored.
	if ((_job != null) && !isDone())
	{
	    _job.kill();
	}
	_done = true;
    }
    
    /**
     * Called through JobSubmitterInputFormat when the framework asks for a job's splits. It
     * removes up to _maxSplitCount splits from the queue and records that count under the job's
     * name for progress metrics. With 25000 queued and a limit of 10000, it returns 10000 and
     * leaves 15000.
     */
    public List<InputSplit> getSplits(String jobName)
    {
	List<InputSplit> result = new LinkedList<InputSplit>();
	synchronized(_splits)
	{
	    int count = Math.min(_maxSplitCount, _splits.size());
	    for (int i = 0; i < count; i++)
	    {
		result.add(_splits.removeFirst());
	    }
	    _jobName2MapCount.put(jobName, count);
	}
	return result;
    }

    /**
     * Takes task completion events from startId onward until an empty batch comes back, and
     * returns the next id to ask for, so each event reaches the acceptor once. If the acceptor
     * refuses an event, an IOException is thrown.
     */
    private int processCompletionEvents(int startId, RunningJob rj) throws IOException {
	TaskCompletionEvent[] events = rj.getTaskCompletionEvents(startId);
        while (events.length > 0)
        {
            startId += events.length;
            for (TaskCompletionEvent tce : events)
            {
        	if (! _resultAcceptor.accept(new CompletionEvent(_job, tce)))
        	{
        	   throw new IOException("Result acceptor stopped accepting results ...");
        	}
            }
            events = rj.getTaskCompletionEvents(startId);
        }
		return startId;
	}

    private int updateMRCountMetrics(String jobName, float mapProgress, int reported, int added) {
	if (_metrics == null)
	    return reported;
	// Estimates completed maps as assigned maps times progress: 10000 maps at progress 0.37 gives
	// 3700. Only the difference from the last reported value is added, so the running total is
	// never counted twice. Throws if jobName was never registered in _jobName2MapCount.
	int completed = (int) ((_jobName2MapCount.get(jobName)).intValue() * mapProgress);
	if (completed == reported && added == 0)
	    return reported;
	_metrics.addCountMetric("MR", added, (completed - reported));
	_metrics.addCountMetric("MR." + jobName, added, (completed - reported));
	return completed;
    }

    /**
     * Records the time since lastReportTime and returns the new report time. When there is no
     * metrics reporter it returns 0.
     */
    private long updateMRMetrics(String jobName, long lastReportTime) {
	if (_metrics == null)
	    return 0L;
	long now = System.currentTimeMillis();        
	_metrics.addMetric("MR", now - lastReportTime, 1L);
	_metrics.addMetric("MR." + jobName, now - lastReportTime, 1L);
	return now;
    }

    private void updateFailedTasksMetrics(String jobName,
	    Map<TIPStatus, List<TaskReport>> groupedTasksByStatus) {
	if (_metrics == null)
	    return;
	int failedTasks = sumFailedAndKilledTasks(groupedTasksByStatus);
	String failedTasksMetric = "MR.failed.tasks";
	_metrics.addMetric(failedTasksMetric, 1L, 1L);
	// Adds one sample for each finished job plus a count of its failed and killed map tasks, both
	// overall and per job.
	_metrics.addCountMetric(failedTasksMetric, 0L, failedTasks);
	String failedTasksByJob = failedTasksMetric  + "." + jobName;
	_metrics.addMetric(failedTasksByJob, 1L, 1L);
	_metrics.addCountMetric(failedTasksByJob, 0L, failedTasks);
	
    }
    
    
    private File getRemoteLogsDir(Configuration conf) {
	File searchDispatchDir = new File(SplunkMR.getLocalDispatchDir(conf), conf.get(SplunkMR.CONF_SEARCH_ID));
	File remoteLogsDir = new File(searchDispatchDir, "remote_logs");
        if (!remoteLogsDir.exists())
            remoteLogsDir.mkdirs();
        return remoteLogsDir;
    }
    
    private void removeEmptyFile(File f) {
	// A run that wrote nothing leaves no empty log file behind.
	if (f.isFile() && f.length() == 0)
	    f.delete();
    }

    /**
     * Copy task error logs for all tasks from jobtracker to dispatch directory.
     * 
     */
    private void writeMapErrorsToDispatchDir() {
	if (_job == null)
	    return;
	
	long starttime = System.currentTimeMillis();
	
	Configuration conf = _job.getConfiguration();
        File remoteLogsDir = getRemoteLogsDir(conf);
	File mapErrLog = new File(remoteLogsDir, "erp_" + conf.get(SplunkMR.CONF_PROVIDER) + "_tasks.search.log");
	
	Map<String, TaskReport[]> trMap = new HashMap<String, TaskReport[]>();
	
	BufferedOutputStream out = null;
	try {
	    trMap.put("SETUP", _job.getSetupTaskReports());
	    trMap.put("MAP", _job.getMapTaskReports());
	    trMap.put("CLEANUP", _job.getCleanupTaskReports());
	    
	    // The file is opened in append mode, so reports from every job of one search end up in the
	    // same file.
	    out = new BufferedOutputStream(FileUtils.openOutputStream(mapErrLog, true));
	    
	    for (Map.Entry<String, TaskReport[]> me : trMap.entrySet()) {
		for (TaskReport tr : me.getValue()) {
		    String[] errors = tr.getDiagnostics();
		    gLogger.debug("task report for taskreport=" + tr.getTaskID().toString() + ", numerrors=" + errors.length);
		    if (errors.length > 0) {
			IOUtils.write(tr.getTaskID().toString() + " [" + me.getKey() + "]\n", out);
			for (String s : errors) {
			    IOUtils.write(s + "\n", out);
			}
			IOUtils.write("\n", out);
		    }
		}
	    }
	    
	} catch (Exception e) {
	    gLogger.warn("Failed to collect map errors for job " + _job.getJobName(), e);
	} finally {
	    IOUtils.closeQuietly(out);
	    removeEmptyFile(mapErrLog);
	}
	gLogger.info("time spent writing map errors, elapsed_ms=" + (System.currentTimeMillis() - starttime));

    }
    
    /**
     * Polls every _jobCompletionPollMs, using wait() so the monitor is released between polls. On
     * each poll it forwards completion events and updates metrics. Task logs are collected before
     * the success check, so they are kept even when the job failed.
     */
    private synchronized void waitForCurrentJobToComplete() throws ClassNotFoundException, IOException, InterruptedException, InstantiationException
    {
	if ((_job != null) && ! _job.isComplete())
	{
	    String jobName = _job.getJobName();
	    gLogger.info("waiting for job to complete job.name=" + jobName);
	    RunningJob rj = _job.getRunningJob();
	    int startId = 0;
	    int reported = 0;
	    long lastReportTime = _job.getSubmitTime();
	    while (! _job.isComplete())
	    {
		wait(_jobCompletionPollMs);
		float mapProgress = rj.mapProgress();
		gLogger.info(String.format("JobId=%s, Map: %.2f%%, Reduce: %.2f%%\n", rj.getID(),
				mapProgress * 100f, rj.reduceProgress() * 100f));
		startId = processCompletionEvents(startId, rj);
		reported = updateMRCountMetrics(jobName, mapProgress, reported, 0);
		lastReportTime = updateMRMetrics(jobName, lastReportTime);
	    }
	    
	    Map<TIPStatus, List<TaskReport>> groupedTasksByStatus = groupTasksByLatestStatus();
	    logJobsTasksStatuses(jobName, groupedTasksByStatus);
	    
	    updateFailedTasksMetrics(jobName, groupedTasksByStatus);
	    
	    writeMapErrorsToDispatchDir();
	    writeSearchProcessErrorsToDispatchDir();
	    
	    // A failed job throws here, before the final drain of events, so the last events of a
	    // failed job are never forwarded.
	    if (! _job.isSuccessful())
	    {
	    	JobInfo info = JobInfo.getInstance(_job);
		throw new IOException(
			"Error while waiting for MapReduce job to complete, job_id=[!" +
			rj.getTrackingURL() + " " +
			_job.getJobID() + "]" +
			", state=" + info.getRunState() +
			", reason=" + info.getFailureInfo());
	    }
	    // A final pass catches events that arrived after the last poll, and the map count is
	    // brought to full progress.
	    startId = processCompletionEvents(startId, rj);
	    reported = updateMRCountMetrics(jobName, 1.0f, reported, 0);
	    lastReportTime = updateMRMetrics(jobName, lastReportTime);
	    gLogger.info("Finished waiting for job=" + _job.getJobName() + ", consumed tasks=" + startId);
	}
    }

    private void writeSearchProcessErrorsToDispatchDir() {
	
	Configuration conf = _job.getConfiguration();
	File remoteLogsDir = getRemoteLogsDir(conf);
	File spErrLog = new File(remoteLogsDir, "erp_" + conf.get(SplunkMR.CONF_PROVIDER) + "_splunk.search.log");
	
	Path hdfsDispatchDir = new Path(conf.get(SplunkMR.CONF_DISPATCH_DIR));
	BufferedOutputStream out = null;
	FileSystem fs;
	try {
	    fs = FileSystem.get(conf);
	    FileStatus[] errFiles = fs.listStatus(hdfsDispatchDir, new RegexPathFilter("splunk-err-\\d+$"));
	    out = new BufferedOutputStream(FileUtils.openOutputStream(spErrLog, true));
	    for (FileStatus efs : errFiles) {
		Path efsPath = efs.getPath();
		if (efs.getLen() == 0)
		    continue;
		
		FSDataInputStream in = fs.open(efsPath);
		try {
		    // The file name's suffix after "splunk-err-" is its task id; the filter admits only
		    // names ending in digits.
		    IOUtils.write("task_id=" + efsPath.getName().substring("splunk-err-".length()) + "\n", out);
		    IOUtils.copy(in, out);
		    IOUtils.write("\n", out);
		} finally {
		    IOUtils.closeQuietly(in);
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

	Map<TIPStatus, List<TaskReport>> statuses =
	        new HashMap<TIPStatus, List<TaskReport>>();

	for (TIPStatus status : TIPStatus.values()) {
	    statuses.put(status, new ArrayList<TaskReport>());
	}

	// Only map tasks are grouped. Every TIPStatus starts with an empty list, so the lookups in
	// getTasks never return null.
	for (TaskReport report : _job.getMapTaskReports())
	    statuses.get(report.getCurrentStatus()).add(report);

	return statuses;
    }
    
    private void logJobsTasksStatuses(String jobName,
	    Map<TIPStatus, List<TaskReport>> statuses) throws IOException {
	String logPrefix = "job.name" + jobName + ", ";
	gLogger.info(logPrefix + "Successful tasks: " + getTasks(statuses,
		TIPStatus.COMPLETE));
	gLogger.info(logPrefix + "Failed or killed tasks: " + sumFailedAndKilledTasks(statuses));
    }

    private int getTasks(Map<TIPStatus, List<TaskReport>> tasksGroupedByStatus, TIPStatus status) {
	return tasksGroupedByStatus.get(status).size();
    }
    
    private int sumFailedAndKilledTasks(
	    Map<TIPStatus, List<TaskReport>> statuses) {
	return getTasks(statuses, TIPStatus.KILLED) +
		getTasks(statuses, TIPStatus.FAILED);
    }
    
    /**
     * Must wait for the previous job first: the new job's id comes from _jobHistory.size(), and
     * only one job runs at a time. The MR environment is set up only before the first job.
     */
    private void startJobImpl() throws ClassNotFoundException, IOException, InterruptedException, InstantiationException
    {
	gLogger.info("creating new job, curent split.count=" + _splits.size());
	waitForCurrentJobToComplete();
	if (_job != null)
	{
	    _jobHistory.add(_job);
	}
	if (_jobHistory.isEmpty() && _searchHandler != null)
	{
	    _searchHandler.setupMREnv(_baseConf);
	}
	long st = System.currentTimeMillis();
	int id = _jobHistory.size();
	String jobName = _jobBaseName + "_" + id;
	
	Configuration conf = new Configuration(_baseConf);
	// Each job writes under its own numbered subdirectory of the HDFS dispatch home.
	Path outputDir = new Path(SplunkMR.getHDFSDispatchHome(conf), String.valueOf(id));
	conf.set(SplunkMR.CONF_DISPATCH_DIR, outputDir.toString());
	// Starts at 0; the real count is set when the framework calls getSplits during submit, which
	// is what line 430 reports as added.
	_jobName2MapCount.put(jobName, 0);
	AsyncMRJob newJob = new AsyncMRJob(conf, jobName);

	newJob.setOutputKeyClass(Text.class);
	newJob.setOutputValueClass(Text.class);

	newJob.setMapperClass(mapperClass);
	newJob.setReducerClass(SplunkMR.SplunkSearchReducer.class);
	newJob.setNumReduceTasks(0);

	newJob.setInputFormatClass(JobSubmitterInputFormat.class);
	newJob.setOutputFormatClass(TextOutputFormat.class);

	FileOutputFormat.setOutputPath(newJob, outputDir);

	newJob.setJarByClass(SplunkMR.class);
	
	// starts without waiting
	gLogger.info("submitting new job, name=" + jobName);
	newJob.submit(false);
	
	_job = newJob;

	if (_job.getError() != null)
	{
	    throw new RuntimeException("Failed to start MapReduce job, name=" + jobName);
	}
	updateMRMetrics(jobName, st);
	updateMRCountMetrics(jobName, 0, 0, _jobName2MapCount.get(jobName).intValue());
    }
    
    public void setMapperClass(Class<? extends Mapper> mapperClass) {
	this.mapperClass = mapperClass;
    }
    
    public void setSearchHandler(SplunkMR.SearchHandler sh) 
    {
	_searchHandler = sh;
    }
    
    private synchronized void startJob()
    {
	try
	{
	    if (! _done)
	    {
		startJobImpl();
	    }
	}
	catch (Exception e)
	{
	    // Any failure marks the submitter done and sends the acceptor a null, before a
	    // JobStartException is thrown to the caller.
	    _done = true;
	    _resultAcceptor.accept(null);
	    String message = getCombinedAsyncJobExceptionMessage(e);
	    throw new JobStartException(message, e);
	}
    }

    private String getCombinedAsyncJobExceptionMessage(Exception e) {
	if (_job != null && _job.getError() != null) {
	    return String.format("[ %s ] and [ %s ]", e.getMessage(), _job.getError().getMessage());
	}
	return e.getMessage();
    }

    public boolean useSplitCache()
    {
	return true;
    }

    public void beginning()
    {
    }

    public void gotSplit(VixInputSplit split, Path cachePath)
    {
	if (_done)
	    return;
	if (! _resultAcceptor.accept(split))
	{
	    _done = true;
	    return;
	}
	boolean startNewJob = false;
	synchronized (_splits)
	{
	    // _splits is guarded by its own lock, separate from this object's monitor, so splits can
	    // keep arriving while startJob waits on a running job.
	    _splits.add(split);
	    _totalSplits++;
	    // A job starts only once the queue holds more than the limit, so it always has a full
	    // batch to take.
	    startNewJob = (_splits.size() > _maxSplitCount);
	}
	if (startNewJob)
	{
	    startJob();
	}
    }

    public synchronized void finished()
    {
	gLogger.info("finished called: _splits.count=" + _splits.size() + ", total.count=" + _totalSplits);
	// Each pass starts one job taking at most _maxSplitCount splits, and repeats until the queue
	// is empty or a failure sets _done.
	while (! _done && ! _splits.isEmpty())
	{
	    startJob();
	}
	_done = true;
    }
    
    /**
     * One submitter per search id, created by the first caller. Later callers get that same
     * instance, and the acceptor and metrics they pass are ignored.
     */
    private static Map<String, JobSubmitter> SUBMITTERS = new HashMap<String, JobSubmitter>();

    public static <T extends ObjectAcceptor>
    JobSubmitter get(
	    Configuration conf,
	    T eventAcceptor,
	    SearchMetricsReporter metrics)
    {
	String name = conf.get(SplunkMR.CONF_SEARCH_ID);
	synchronized(SUBMITTERS)
	{
	    JobSubmitter result = SUBMITTERS.get(name);
	    if (result == null)
	    {
		result = new JobSubmitter(conf, name, eventAcceptor, metrics);
		SUBMITTERS.put(name, result);
	    }
	    return result;
	}
    }
}
