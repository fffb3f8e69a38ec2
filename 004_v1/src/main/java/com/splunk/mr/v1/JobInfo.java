package com.splunk.mr.v1;

import com.splunk.mr.AsyncMRJob;

import java.io.IOException;

import org.apache.hadoop.mapred.JobStatus;

/**
 * Fills the shared job-info fields from an old mapred API job handle.
 */
public class JobInfo extends com.splunk.mr.JobInfo {
  
  @SuppressWarnings("deprecation")
  public JobInfo(AsyncMRJob job) throws IOException {
      // Converts the numeric job state into its display name, using the old mapred API.
      runState = JobStatus.getJobRunState(job.getRunningJob().getJobState());
      failureInfo = job.getRunningJob().getFailureInfo();
  }
}
