/*
 * Wraps an AsyncMRJob for the shared job-info base, taking its run state and failure info once at
 * construction and fetching task completion events from the job on each call.
 */
package com.splunk.mr.v1;

import com.splunk.mr.AsyncMRJob;

import java.io.IOException;

import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.TaskCompletionEvent;

public class JobInfo extends com.splunk.mr.JobInfo {

	public JobInfo(AsyncMRJob job) throws IOException {
		_job = job;
		runState = JobStatus.getJobRunState(job.getRunningJob().getJobState());
		failureInfo = job.getRunningJob().getFailureInfo();
	}
	
	@Override
	public TaskCompletionEvent[] getTaskCompletionEvents(int startFrom) throws IOException {
		return _job.getTaskCompletionEvents(startFrom);
	}

}
