/*
 * Wraps a Hadoop MapReduce job so it is submitted on a background thread and tracked through a
 * small state machine. The job goes from NEW to SUBMITTING while run() calls the parent submit,
 * then to SUBMITTED or FAILED, and kill sets KILLED. submit starts the one thread that executes
 * run(), and submit(false) also waits for it. After a successful submit, the job client and
 * running job are kept for task reports and for killing. State changes happen under the object's
 * lock, and run() calls notifyAll when submission ends so kill can stop waiting.
 */
package com.splunk.mr;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TaskReport;
import org.apache.hadoop.mapreduce.Job;
import org.apache.log4j.Logger;

public class AsyncMRJob extends Job implements Runnable {
	private static Logger gLogger = Logger.getLogger(AsyncMRJob.class);
	public enum JobState { NEW, SUBMITTING, SUBMITTED, KILLED, FAILED } 
	
	JobState _state = JobState.NEW; 
	RunningJob _rj = null;
	JobClient _jc = null;
	Thread _th = null;
	Throwable _err = null;
	long _submitTime = 0;
	
	public AsyncMRJob(Configuration conf, String jobName) throws IOException {
		super(conf, jobName);
	}
	
	public synchronized boolean isSubmitted() {
		return _state==JobState.SUBMITTED;
	}
	
	public boolean isComplete() throws IOException {
		try {
			// Returns false until submission has succeeded, so the parent is never asked about an
			// unsubmitted job. Exceptions other than IOException are wrapped in an IOException.
			return isSubmitted() && super.isComplete();
		} catch(Exception ex) {
			if(ex instanceof IOException) throw (IOException)ex;
			throw new IOException(ex);
		}
	}
	
	public Throwable getError() { return _err; }
	public RunningJob getRunningJob() { return _rj; }
	public JobClient getJC() { return _jc; }
	
	public void submit() {
		submit(true);
	}
	
	public void join() throws InterruptedException {
		if(_th != null) {
			_th.join();
		}
	}
	
	public void submit(boolean async) {
		synchronized(this) {
			// Only a call made in state NEW starts the thread. After a failure or a kill, the job
			// is not resubmitted.
			if(_state != JobState.NEW) return; // already submitted
			if(_th == null) {
				_th = new Thread(this);
				_th.start();
			}
		}
		
		if(async) return;
		
		try {
			_th.join();
		} catch (InterruptedException e) {
			gLogger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Get the information of the current state of the map tasks of a job.
	 * @return the list of all of the map tips.
	 * @throws IOException
	 */
	public TaskReport[] getMapTaskReports() throws IOException {
		// JobID.forName converts the new-API job id into the mapred JobID the client takes. Before
		// submission an empty array is returned.
		if(isSubmitted() && _jc != null) return _jc.getMapTaskReports(JobID.forName(getJobID().toString())); 
		return new TaskReport[0];
	}
	 
    /** Get a report of completion percentages for setup tasks. */
    public TaskReport[] getSetupTaskReports() throws IOException {
    	// Setup and cleanup reports return an empty array when SplunkMR.isYarn is true for this
    	// configuration.
    	if(isSubmitted() && _jc != null && !SplunkMR.isYarn(this.getConfiguration())) {
    		return _jc.getSetupTaskReports(JobID.forName(getJobID().toString())); 
    	}
    	
    	return new TaskReport[0];
    }
    
    /** Get a report of completion percentages for cleanup tasks. */
    public TaskReport[] getCleanupTaskReports() throws IOException {
    	if(isSubmitted() && _jc != null&& !SplunkMR.isYarn(this.getConfiguration())) {
    		return _jc.getCleanupTaskReports(JobID.forName(getJobID().toString())); 
    	}
    	
    	return new TaskReport[0];
    }

	@Override
	public void run() {
		gLogger.info(String.format("AsyncMRJob job.name=%s running ... ", this.getJobName()));
		
		synchronized(this) {
			// check state
			if(_state != JobState.NEW) {
				gLogger.warn("AsyncMRJob cannot submit a job in given state=" + _state + ", job.name=" + this.getJobName());
				return;
			}

			_state = JobState.SUBMITTING;
		}

		try {
			gLogger.info(String.format("Submitting job.name=%s ...", this.getJobName()));
			_submitTime = System.currentTimeMillis();
			super.submit();
			gLogger.info(String.format("Done submitting job.name=%s, url=%s", this.getJobName(), getTrackingURL()));
			
			JobID jid = JobID.forName(this.getJobID().toString());
			_jc = SplunkMR.getJobClient(conf, this);
			_rj = _jc.getJob(jid);			
		} catch (Throwable e) {
			_err = e;
			gLogger.error(e.getMessage(), e);
		} finally {
			synchronized(this) {
				// The outcome depends only on whether any Throwable was caught. A failing
				// getJobClient marks the job FAILED even after the parent submit succeeded.
				if(_err == null) _state = JobState.SUBMITTED;
				else _state = JobState.FAILED;
				this.notifyAll();
			}
		}
	}
	
	public void kill() throws InterruptedException, IOException {
		gLogger.info("start killing MR job id=" + this.getJobID() + ", job.name=" + this.getJobName() + ", _state=" + _state);
		synchronized(this) {
			// A FAILED or KILLED job is left alone. Killing a NEW job marks it KILLED, so a later
			// run() only logs a warning and never submits.
			if(_state == JobState.KILLED || _state == JobState.FAILED) return;
			
			// wait for job submitting right now
			while(_state == JobState.SUBMITTING) this.wait(1000);
			
			if(_rj != null) {
				_rj.killJob();
			}
			_state = JobState.KILLED;
		}
		gLogger.info("finished killing MR job id=" + this.getJobID() + ", job.name=" + this.getJobName());
	}

	public long getSubmitTime() { return _submitTime; }
}
