package com.splunk.mr.input;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * The InputFormat HiveSplitGenerator sets on its splits: rows are read by HiveRecordReader,
 * which is initialized with the VixInputSplit carrying the table schema.
 */
public class HiveInputFormat extends FileInputFormat<Text, Text> {

	@Override
	public RecordReader<Text, Text> createRecordReader(InputSplit split,
			TaskAttemptContext context) throws IOException, InterruptedException {
		// Every split gets a new, uninitialized reader; the split and context passed here are not
		// used.
		return new HiveRecordReader();
	}
}
