/*
 * Hands a Hadoop job the splits that a JobSubmitter already holds, and builds a record reader for
 * each VixInputSplit. getSplits finds the JobSubmitter from the job configuration and returns the
 * splits kept under the job's name. createRecordReader tries a user-named InputFormat, then the
 * preprocessor, then the line reader. Any reader that is not a BaseSplunkRecordReader is wrapped,
 * and the result is initialized and then attached to its split.
 */
package com.splunk.mr;

import com.splunk.mr.input.BaseSplunkRecordReader;
import com.splunk.mr.input.SplunkLineRecordReader;
import com.splunk.mr.input.SplunkRecordReaderWrapper;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.util.ReflectionUtil;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.log4j.Logger;

public class JobSubmitterInputFormat extends FileInputFormat {

	private static Logger gLogger = Logger
			.getLogger(JobSubmitterInputFormat.class);	
	protected static Pattern MATCH_ALL = Pattern.compile(".*");

	/**
	 * Return the InputSplits the JobSubmitter holds for this job.  
	 */
	public List<InputSplit> getSplits(JobContext job) 
	throws IOException {		
		JobSubmitter js = JobSubmitter.get(job.getConfiguration(), null, null, null);
		return js.getSplits(job.getJobName());		
	}

	@SuppressWarnings("unchecked")
	@Override
	public BaseSplunkRecordReader createRecordReader(InputSplit split,
			TaskAttemptContext tac) throws IOException, InterruptedException {

		gLogger.debug("createRecordReader: " + split);

		//if the user provided an inputformat then use it
		//otherwise use the internal SplunkLineRecordReader
		VixInputSplit vix = (VixInputSplit)split;

		RecordReader rr = null;
		if (!vix.getInputFormatClass().isEmpty()) {
			InputFormat vixIF = (InputFormat) ReflectionUtil.newInstance(vix.getInputFormatClass());

			gLogger.info("using InputFormat class=" + vixIF.getClass().getName() +
					" to generate record reader for split=" + vix);

			// The user's InputFormat gets the inner split that the VixInputSplit carries, not the
			// VixInputSplit itself.
			rr = vixIF.createRecordReader(vix.getSplit(), tac);				
		} else {
			rr = SplunkBaseMapper.initPreprocessor(tac.getConfiguration(), split, tac.getTaskAttemptID());
		}

		// This is reached when either the user's InputFormat or the preprocessor returns no
		// reader.
		if (rr == null) {
			rr = new SplunkLineRecordReader();
		}
		
		gLogger.info(String.format("using class=%s to process split=%s",rr.getClass().getName(),vix.toString()));

		BaseSplunkRecordReader result = null;
		if (rr instanceof BaseSplunkRecordReader) {
			result = (BaseSplunkRecordReader)rr;
		} 
		else {
			SplunkRecordReaderWrapper wrapper = new SplunkRecordReaderWrapper(rr);
			wrapper.setFilePattern(MATCH_ALL);
			result = wrapper; 
		}
		
		// Initialized with the outer VixInputSplit, even when a user reader was created from the
		// inner split.
		result.initialize(vix, tac);
		// Keeps a link from the split back to the reader that consumes it.
		vix.setRecordReader(result);

		return result;

	}


}
