/*
 * Runs a one-time administrative cleanup as a generating search command when the "action" option
 * is "cleanup". It deletes HDFS cache and home contents and, unless a proxy is configured, submits
 * a map-only MapReduce job built on CleanupMapper and CleanupInputFormat, then reports each map
 * task's outcome per task tracker host. execute does the work on its first call only, guarded by
 * the shared _done flag. Every outcome becomes a search row through addResult, and failures become
 * ERROR rows through addExceptionResult. submitAndWaitForCleanupJob changes the shared
 * Configuration before it builds the job.
 */
package com.splunk.mr.search.processors;

import com.splunk.mr.AsyncMRJob;
import com.splunk.mr.CleanupMapper;
import com.splunk.mr.JobInfo;
import com.splunk.mr.SplunkMR;
import com.splunk.mr.input.CleanupInputFormat;
import com.splunk.mr.input.RegexPathFilter;
import com.splunk.search.SearchProcessor;
import com.splunk.search.SearchResults;

import java.io.IOException;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.log4j.Logger;

public class ERPAdminProcessor extends SearchProcessor{

  private static Logger gLogger = Logger.getLogger(ERPAdminProcessor.class);
  
  protected Configuration _conf;
  
  /**
   * Set on the first execute call, so later calls return true at once without repeating the
   * cleanup.
   */
  protected boolean _done = false;
  
  public ERPAdminProcessor(Configuration conf) {
    _conf = conf;
  }
  
  @Override
  public boolean isGenerating() {
    return true;
  }
  
  @Override
  public void aboutToExecute() {
    super.aboutToExecute();
    if(gLogger.isDebugEnabled())
      gLogger.debug("Conf passed to ERPAdmin:" + _conf.toString());
  }
  
  /* (non-Javadoc)
   * @see com.splunk.search.SearchProcessor#execute(com.splunk.search.SearchResults)
   */
  @Override
  public boolean execute(SearchResults results) {
    // Repeat calls do no work, so the cleanup job is submitted at most once per processor
    // instance.
    if(_done)
      return _done;

    _done = true;

    String action = this.getOption("action");

    // Any other action, or none at all, does nothing and still returns true.
    if("cleanup".equalsIgnoreCase(action)) {
      String location = this.getOption("location");

      // Location is compared case-insensitively with hdfs, tasktrackers or all; any other value
      // passes this check but triggers no work.
      if(location == null)
        throw new RuntimeException("erpadmin action=cleanup must specify location option (tasktrackers, hdfs, or all)");

      if(location.equalsIgnoreCase("hdfs") || location.equalsIgnoreCase("all")) {
        cleanupHdfs(results);
      }
      
      // In proxy mode the task tracker part is skipped even for location=all, so only HDFS rows
      // are produced.
      if(!SplunkMR.useProxy(_conf) && (location.equalsIgnoreCase("tasktrackers") || location.equalsIgnoreCase("all"))) {

        String dnHome = _conf.get(SplunkMR.CONF_DN_HOME);
        // For example, host "h1" and search id "s1" give the job name "SPLK_Clean_h1_s1".
        String jobName = "SPLK_Clean_"+SplunkMR.HOSTNAME+"_"+_conf.get(SplunkMR.CONF_SEARCH_ID);

        try {
          AsyncMRJob cleanJob = submitAndWaitForCleanupJob(jobName);
          JobInfo ji = JobInfo.getInstance(cleanJob);

          /**
           * gets the task completion events. add each task completion event to a search result along
           * with the status of the task (SUCCEEDED, FAILED, OBSOLETE, TIPFAILED, KILLED)
           */
          int startId = 0;
          // Events are read in pages. startId advances by each page's length, so the next call
          // starts after the last event seen, and the loop ends on the first empty page. For
          // example, pages of 10 and 3 events are read from ids 0, 10 and 13.
          TaskCompletionEvent[] events = ji.getTaskCompletionEvents(startId);
          while(events.length > 0){
            startId += events.length;
            for(TaskCompletionEvent tce : events) {
              // Only map task events become rows, each with the tracker's host as location and the
              // task status as status.
              if(tce.isMapTask()){
                // A malformed tracker address throws MalformedURLException, which is an
                // IOException and ends in the IOException branch below.
                URL ttUrl = new URL(tce.getTaskTrackerHttp());
                SearchResults.Result r = addResult(results, "delete", dnHome, ttUrl.getHost(), tce.getTaskStatus().toString());
                r.set("taskId", tce.getTaskAttemptId().getTaskID().toString());
              }
            }

            events = ji.getTaskCompletionEvents(startId);
          }
        } catch (IOException e) {
          addExceptionResult(results, "delete", dnHome, "tasktrackers", e);
        } catch (InterruptedException e) {
          addExceptionResult(results, "delete", dnHome, "tasktrackers", e);
          // Restores the interrupt flag after recording the error, so callers can still see the
          // interruption.
          Thread.currentThread().interrupt();
        } catch (ClassNotFoundException e) {
          addExceptionResult(results, "delete", dnHome, "tasktrackers", e);
        } catch (InstantiationException e) {
          addExceptionResult(results, "delete", dnHome, "tasktrackers", e);
        } 
      }
    }

    return _done;
  }
  
  private AsyncMRJob submitAndWaitForCleanupJob(String jobName) throws IOException, InterruptedException, ClassNotFoundException {
    
    // These settings are written into the shared _conf and stay there for later users of it. One
    // attempt and no speculative copies mean each cleanup map runs as a single attempt.
    _conf.set("mapred.map.max.attempts", "1");
    _conf.set("mapred.map.tasks.speculative.execution", "false");
    
    AsyncMRJob cleanJob = new AsyncMRJob(_conf, jobName);
    cleanJob.setOutputKeyClass(Text.class);
    cleanJob.setOutputValueClass(Text.class);
    cleanJob.setMapperClass(CleanupMapper.class);
    
    cleanJob.setNumReduceTasks(0);
    cleanJob.setInputFormatClass(CleanupInputFormat.class);
    cleanJob.setOutputFormatClass(TextOutputFormat.class);
    
    // The job writes its output under the HDFS dispatch home; only completion events are read
    // back.
    FileOutputFormat.setOutputPath(cleanJob, SplunkMR.getHDFSDispatchHome(_conf));
    cleanJob.setJarByClass(SplunkMR.class);
    gLogger.info("submitting new job, name=" + jobName);
    cleanJob.submit(false);
    // Blocks until the job ends, so the events read afterwards in execute cover the whole run.
    cleanJob.waitForCompletion(true);
    
    return cleanJob;
  }

  private void cleanupHdfs(SearchResults results) {

    // Starts as "unknown" so that an exception thrown before any path is resolved still gives the
    // row a directory value.
    String dir = "unknown";

    try {
      Path cacheDirPath = SplunkMR.getTopLevelCacheDir(_conf);

      FileSystem fs = SplunkMR.getAdminFileSystem(cacheDirPath.toUri(), _conf);
      dir = cacheDirPath.toString();

      // A missing directory counts as SUCCEEDED; otherwise the status follows the recursive
      // delete's return value.
      if(! fs.exists(cacheDirPath) || fs.delete(cacheDirPath, true)) {
        addResult(results, "delete", dir, "hdfs", "SUCCEEDED");
      } else {
        addResult(results, "delete", dir, "hdfs", "FAILED");
      }
      
      // The second step clears the configured HDFS home but spares the dispatch entries that match
      // the current search id.
      cacheDirPath = new Path(_conf.get(SplunkMR.CONF_HDFS_HOME));
      fs = SplunkMR.getAdminFileSystem(cacheDirPath.toUri(), _conf);
      dir = cacheDirPath.toString();

      // Delete all except current search dispatch dir
      if(deleteAllButCurrentDispatchDir(fs, cacheDirPath)) {
        addResult(results, "delete", dir, "hdfs", "SUCCEEDED");
      } else {
        addResult(results, "delete", dir, "hdfs", "FAILED");
      }
      
    } catch (IOException e) {
      // An exception in the first step skips the second, and only one ERROR row is added, naming
      // the last directory resolved.
      addExceptionResult(results, "delete", dir, "hdfs", e);
    } catch (InterruptedException e) {
      addExceptionResult(results, "delete", dir, "hdfs", e);
    } 
  }
  
  /**
   * Delete everything in the given directory except the dispatch dir for the current search
   * @param fs
   * @param dir
   * @throws IOException
   */
  private boolean deleteAllButCurrentDispatchDir(FileSystem fs, Path dir) throws IOException {
    
    // A nonexistent directory counts as success.
    if(!fs.exists(dir)) {
      return true;
    }
    
    String currentSidPattern = _conf.get(SplunkMR.CONF_SEARCH_ID);
    
    // Inverts RegexPathFilter: it accepts only paths whose full string contains no match of the
    // search id, used as a regex. For example, id "1234.5" protects ".../dispatch/1234.5" and also
    // "1234x5".
    RegexPathFilter pf = new RegexPathFilter(currentSidPattern){
      @Override
      public boolean accept(Path path) {
        return !_p.matcher(path.toString()).find();
      }
    };
    
    boolean deleted = true;
    
    FileStatus[] children = fs.listStatus(dir);
    for(FileStatus fstat : children) {
      
      // Only direct children named dispatch are descended into; every other child is deleted
      // recursively.
      if(fstat.getPath().getName().equals("dispatch")) {
        
        FileStatus[] gchildren = fs.listStatus(fstat.getPath(), pf);
        for(FileStatus fst : gchildren) {
          // The delete runs before the && check, so every path is attempted even after a failure;
          // deleted stays true only if every delete returned true.
          deleted = fs.delete(fst.getPath(), true) && deleted;
        }
        
      } else {
        deleted = fs.delete(fstat.getPath(), true) && deleted;
      }
    }
    
    return deleted;
  }

  /**
   * Adds a result with the necessary fields populated
   * 
   * @param results
   * @param subaction
   * @param dir
   * @param location
   * @param status
   * @return
   */
  private SearchResults.Result addResult(SearchResults results, String subaction, String dir, String location, String status) {
    // Each call appends a new row; provider is null when that key is unset in the configuration.
    SearchResults.Result r = results.addNewResult();
    r.set("action", subaction);
    r.set("directory", dir);
    r.set("location", location);
    r.set("status", status);
    r.set("provider", _conf.get(SplunkMR.CONF_PROVIDER));
    return r;
  }

  /**
   * Result set indicating an error
   * 
   * @param results
   * @param subaction
   * @param dir
   * @param location
   * @param ex
   */
  private void addExceptionResult(SearchResults results, String subaction, String dir, String location, Exception ex) {
    SearchResults.Result r = addResult(results, subaction, dir, location, "ERROR");
    // The error field holds null for an exception that has no message.
    r.set("error", ex.getMessage());
    gLogger.error("Error while running action="+subaction+" on dir="+dir+" on location="+location, ex);
  }
}
