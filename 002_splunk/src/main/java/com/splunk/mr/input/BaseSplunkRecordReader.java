package com.splunk.mr.input;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;

public abstract class BaseSplunkRecordReader extends RecordReader<Text, Text>
{
	private static Logger gLogger = Logger.getLogger (BaseSplunkRecordReader.class);
	
	protected Configuration _conf = null;
	
	/**
	 * This final initialize casts the split to VixInputSplit.
	 * 
	 * Then checks that the split path matches the file regular expression, which can be
	 * overridden through configuration; if it does not match an IOException is thrown.
	 */
	public final void initialize ( InputSplit split, TaskAttemptContext context )
	    throws IOException, InterruptedException
    {
        // Any split type other than VixInputSplit fails here with ClassCastException.
        VixInputSplit vixSplit = (VixInputSplit) split;
        _conf = context.getConfiguration();
		// A configured regex replaces the reader's own file pattern; see getConfVar for the key
		// layout.
		String confRegex = getConfVar("regex", null);
		Pattern regex = ( confRegex == null ) ? getFilePattern() : Pattern.compile(confRegex);

		if (regex == null)
			throw new IOException ( "Regex cannot be null for record reader class=" + this.getClass().getName() + "." );
		// find() matches anywhere in the full path string, so patterns that must match the end
		// need an explicit $.
		if (!regex.matcher(vixSplit.getPath().toString()).find() )
            throw new IOException( String.format("File path does not match regex to use this record reader, name=%s, path=%s, regex=%s",
						         this.getClass().getName(), vixSplit.getPath().toString(), regex.pattern()) + "." ); 

		// Subclass setup runs only after the path check, and after _conf is set, since subclasses
		// read configuration.
		vixInitialize(vixSplit, context);
		
        String dataType = getOutputDataFormat().toLowerCase();
        // Structured outputs get one event per record and key/value extraction in that format,
        // e.g. KV_MODE=json.
        if (dataType.equals("json") || dataType.equals("xml"))
        {
        	vixSplit.setHeaderField("props.SHOULD_LINEMERGE","0");
        	vixSplit.setHeaderField("props.KV_MODE",dataType);
        }
    }
	
	/**
	 * Return the name of this record reader
	 */
	public abstract String getName ();

	/**
	 * Return the file name pattern that this record reader can process
	 */
	public abstract Pattern getFilePattern ();

	public abstract void vixInitialize ( VixInputSplit split, TaskAttemptContext context )
    throws IOException, InterruptedException;
    
    public String getOutputDataFormat()
    {
    	return "";
    }
    
    // Utility things
    public String getConfVar ( String name, String defaultVal )
    {
    	// Key is splunk.search.recordreader.<name>.<var>, e.g.
    	// splunk.search.recordreader.csv.dialect.
    	return _conf.get("splunk.search.recordreader." + getName() + "." + name, defaultVal);
    }
    
	@Override
	public void close() throws IOException {
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return 0.0f;
	}

}
