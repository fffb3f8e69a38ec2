/*
 * Adapts an asynchronous MapReduce job to the JobInfo view. The constructor records the run state
 * and failure info once, while completion-event queries go to the live job each time.
 */
package com.splunk.mr.yarn;

import com.splunk.mr.AsyncMRJob;
import com.splunk.mr.JobInfo;

import java.io.IOException;

import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.hadoop.mapreduce.JobStatus;

public class YarnJobInfo extends JobInfo {
    public YarnJobInfo(AsyncMRJob job) throws IOException, InterruptedException {
        JobStatus status = job.getStatus();
        // These are snapshots taken when the object is built, so later job progress does not
        // change them.
        runState = status.getState().toString();
        failureInfo = status.getFailureInfo();
        _job = job;
    }

    @Override
    public TaskCompletionEvent[] getTaskCompletionEvents(int startFrom) throws IOException {
        org.apache.hadoop.mapreduce.TaskCompletionEvent[] events;
        try {
            // Returns at most 10 events from startFrom, so reading every event takes repeated
            // calls.
            events = _job.getTaskCompletionEvents(startFrom,10);
            // Convert the mapreduce events to the old mapred API events
            TaskCompletionEvent[] tces = new TaskCompletionEvent[events.length];
            for (int i = 0; i < events.length; i++) tces[i] = TaskCompletionEvent.downgrade(events[i]);
            return tces;
        } catch (InterruptedException ie) {
            // The signature declares only IOException, so interruption is rethrown unchecked.
            throw new RuntimeException(ie);
        }
    }
}
