package com.splunk.mr;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class JobSubmitterInputFormat extends TextInputFormat
{

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException
    {
	// The submitter already exists for this search id, so passing null for the acceptor and
	// metrics does not replace the ones it holds.
	JobSubmitter js = JobSubmitter.get(job.getConfiguration(), null, null);
	return js.getSplits(job.getJobName());
    }
}
