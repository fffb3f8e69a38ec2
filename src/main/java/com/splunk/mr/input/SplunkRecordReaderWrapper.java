/*
 * Adapts a plain RecordReader to BaseSplunkRecordReader. vixInitialize gives the inner reader the
 * split that the VixInputSplit wraps, and iteration, progress and close pass straight through.
 * Keys and values are turned into Text on every get. The file pattern accepts everything unless
 * setFilePattern replaces it.
 */
package com.splunk.mr.input;

import com.splunk.mr.SplunkMR;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Lets a plain mapreduce RecordReader act as a BaseSplunkRecordReader: it is initialized with the
 * split the VixInputSplit wraps, and its keys and values are handed on as text.
 */
public class SplunkRecordReaderWrapper extends BaseSplunkRecordReader {

	private RecordReader _inner;
	private Pattern _filePattern = SplunkMR.ACCEPT_ALL_PATTERN;

	public SplunkRecordReaderWrapper(RecordReader inner) {
		_inner = inner;
	}

	public void setFilePattern(Pattern filePattern) {
		_filePattern = filePattern;
	}

	@Override
	public Pattern getFilePattern() {
		return _filePattern;
	}

	@Override
	public String getName() {
		// The name reported is the simple class name of the inner reader.
		return _inner.getClass().getSimpleName();
	}

	@Override
	public void vixInitialize(VixInputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		_inner.initialize(split.getSplit(), context);
	}

	/**
	 * null and Text values are returned unchanged. Any other value becomes a new Text of its
	 * String.valueOf, so a LongWritable 7 gives "7", with a fresh Text on every call.
	 */
	private static Text toText(Object o) {
		if (o == null || o instanceof Text) {
			return (Text) o;
		}
		return new Text(String.valueOf(o));
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		return _inner.nextKeyValue();
	}

	@Override
	public Text getCurrentKey() throws IOException, InterruptedException {
		return toText(_inner.getCurrentKey());
	}

	@Override
	public Text getCurrentValue() throws IOException, InterruptedException {
		return toText(_inner.getCurrentValue());
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return _inner.getProgress();
	}

	@Override
	public void close() throws IOException {
		_inner.close();
	}
}
