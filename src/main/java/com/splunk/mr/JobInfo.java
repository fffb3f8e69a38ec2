/*
 * Holds the run state and failure text for a MapReduce job, and picks a subclass at runtime
 * through reflection based on whether the configuration targets YARN. getInstance needs the chosen
 * class to have a public constructor that takes an AsyncMRJob. Task completion events are read
 * from the wrapped job.
 */
package com.splunk.mr;

import java.io.IOException;

import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.log4j.Logger;

public class JobInfo {
	protected String runState;
	protected String failureInfo;
	protected AsyncMRJob _job;
	private static Logger gLogger = Logger.getLogger(JobInfo.class);
	
	

	@SuppressWarnings("unchecked")
	public static JobInfo getInstance(AsyncMRJob job) throws IOException,ClassNotFoundException,InstantiationException  {
		// If the class cannot be found, a ClassNotFoundException is thrown directly instead of
		// going through the catch below.
		Class<? extends JobInfo> c = (Class<? extends JobInfo>) Class.forName(SplunkMR.isYarn(job.getConfiguration())
				? "com.splunk.mr.yarn.YarnJobInfo"
				: "com.splunk.mr.v1.JobInfo");
		try {
			// Any reflective failure is logged and then rethrown as an InstantiationException that
			// names the class.
			return c.getConstructor(AsyncMRJob.class).newInstance(job);
		} catch(Exception e) {
			gLogger.error("Failed to instantiate class",e);
			throw new InstantiationException("Failed to instantiate class " + c.getCanonicalName() + ": " + e.getMessage());
		}
	}
	
	public String getRunState() {
		return runState;
	}
	
	public void setRunState(String runState) {
		this.runState = runState;
	}
	
	public String getFailureInfo() {
		return failureInfo;
	}
	
	public void setFailureInfo(String failureInfo) {
		this.failureInfo = failureInfo;
	}
	
	/**
	 * startFrom is passed through unchanged to the wrapped job's own event query.
	 */
	public TaskCompletionEvent[] getTaskCompletionEvents(int startFrom) throws IOException {
		return _job.getTaskCompletionEvents(startFrom);
	}
}
