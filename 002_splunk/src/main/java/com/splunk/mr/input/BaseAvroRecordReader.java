package com.splunk.mr.input;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.FileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.mapred.FsInput;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class BaseAvroRecordReader extends BaseSplunkRecordReader
{
	protected long _start;
	protected long _end;
	protected FileReader _reader;
	protected Text _key = new Text();
	protected Text _val = new Text();
	
	private final Pattern FILE_PATTERN = Pattern.compile("\\.avro$");

    public void vixInitialize(VixInputSplit filesplit, TaskAttemptContext context) 
    throws IOException, InterruptedException
    {
    	// Opens the Avro container at the split path through the Hadoop filesystem; the schema
    	// comes from the file header.
    	_reader = DataFileReader.openReader(new FsInput(filesplit.getPath(), _conf), new GenericDatumReader());
    	// Moves to the first sync marker at or after the split start, so each split begins on a
    	// block boundary and no record is read by two splits.
    	_reader.sync(filesplit.getStart()); // sync to start
    	_start = _reader.tell();
    	// Exclusive end offset of the split; a record whose block starts past the sync point
    	// beyond it belongs to the next split.
    	_end = filesplit.getStart()+ filesplit.getLength();
    }
    
    @Override
    public String getOutputDataFormat()
    {
    	return "json";
    }

    public void close () throws IOException
    {
    	_reader.close();
    }
    
    @Override
    public Text getCurrentKey () throws IOException
    {
    	return _key; 
    }
    
    @Override
    public Text getCurrentValue () throws IOException
    {
    	return _val;
    }
    
    @Override
    public float getProgress () throws IOException
    {
        // Zero-length range would divide by zero, so report no progress.
        if (_end == _start)		return 0.0f; 
        return Math.min (1.0f, (_reader.tell() - _start) / (float)(_end - _start));
    }

    public Object processEvent (Object o)
    {
    	return o;
    }
    
    public boolean nextKeyValue () throws IOException
    {
        // Stops once the reader has passed a sync marker beyond the split end; the block in
        // progress when the end is crossed is still read here.
        if (_reader.hasNext () && !_reader.pastSync (_end))
        {
        	// Records are rendered with String.valueOf, which for generic Avro records yields JSON
        	// text, matching the "json" output format.
        	_val.set (String.valueOf(processEvent(_reader.next ())));
            return true;
        }
        return false;
    }
    
	public Pattern getFilePattern ()
	{
		return FILE_PATTERN;
	}
    
	public String getName()
	{
		return "avro";
	}

}
