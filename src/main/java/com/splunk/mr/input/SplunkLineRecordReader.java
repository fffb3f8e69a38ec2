/*
 * Reads a split as lines by handing reading, progress and closing to a Hadoop LineRecordReader
 * built on the split's underlying FileSplit.
 */
package com.splunk.mr.input;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

public class SplunkLineRecordReader extends BaseSplunkRecordReader
{
	protected LineRecordReader _lrr = new LineRecordReader ();
	/**
	 * The pattern .* matches any string, so this reader's file pattern accepts every file.
	 */
	private final Pattern FILE_PATTERN = Pattern.compile(".*"); 
	
    public void vixInitialize(VixInputSplit split, TaskAttemptContext context) throws IOException, InterruptedException
    {
    	_lrr.initialize(split.getSplit(), context);
    }

    public void close () throws IOException
    {
    	_lrr.close();
    }
    
    public Text getCurrentKey() 
    {
	   // The wrapped reader's key is the line's byte offset, returned here as decimal text, so
	   // offset 1024 becomes "1024".
	   return new Text(String.valueOf(_lrr.getCurrentKey()));
	}
    
    public Text getCurrentValue () throws IOException
    {
    	return _lrr.getCurrentValue();
    }
    
    public float getProgress () throws IOException 
    {
        return _lrr.getProgress();
    }
    
    public boolean nextKeyValue () throws IOException
    {
        return _lrr.nextKeyValue();
    }

	public Pattern getFilePattern ()
	{
		return FILE_PATTERN;
	}   

	public String getName()
	{
		return "default";
	}
}
