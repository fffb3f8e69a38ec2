/*
 * Reads Hadoop sequence files by wrapping Hadoop's own SequenceFileRecordReader over a FileSplit
 * rebuilt from the virtual split, turning each key and value into text through String.valueOf.
 */
package com.splunk.mr.input;

import com.splunk.util.StrUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class SequenceFileRecordReader extends BaseSplunkRecordReader {
  private final Pattern FILE_PATTERN = Pattern.compile("\\.seq$");

  private Text key = new Text();
  private Text value = new Text();
  private RecordReader rr;
  protected boolean ignoreKey = true;
  protected String kvDelimiter = "\t";

  @Override
  public String getName() {
    return "sequence";
  }

  @Override
  public Pattern getFilePattern() {
    return FILE_PATTERN;
  }

  @Override
  public void vixInitialize(VixInputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
    FileSplit fileSplit = new FileSplit(split.getPath(), split.getStart(), split.getLength(), split.getLocations());
    rr = new org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader();
    rr.initialize(fileSplit, context);

    // The "ignore.key" setting defaults to true; when it is true only the value is emitted.
    ignoreKey = StrUtil.parseBoolean(getConfVar("ignore.key", Boolean.toString(true)), true);
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    return rr.nextKeyValue();
  }

  @Override
  public Text getCurrentKey() throws IOException, InterruptedException {
    // The same Text instances are reused for every record, so a returned key or value changes on
    // the next call.
    key.set(String.valueOf(rr.getCurrentKey()));
    return key;
  }

  @Override
  public Text getCurrentValue() throws IOException, InterruptedException {
    if (ignoreKey) {
      value.set(String.valueOf(rr.getCurrentValue()));
    } else {
      // With the key kept, key and value are joined by kvDelimiter; for example, key 42 and value
      // abc give "42\tabc".
      value.set(String.valueOf(rr.getCurrentKey()) + kvDelimiter + String.valueOf(rr.getCurrentValue()));
    }
    return value;
  }

  @Override
  public void close() throws IOException {
    IOUtils.closeQuietly(rr);
  }

}
