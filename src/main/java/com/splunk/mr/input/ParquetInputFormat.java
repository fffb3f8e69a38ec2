package com.splunk.mr.input;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Input format ParquetSplitGenerator names on its splits; its reader is left uninitialized, to be
 * initialized with the VixInputSplit (whose extras carry the required fields).
 */
public class ParquetInputFormat extends FileInputFormat<Text, Text> {

    @Override
    public RecordReader<Text, Text> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        // Split and context are unused here; the reader is set up later in vixInitialize.
        return new ParquetRecordReader();
    }
}
