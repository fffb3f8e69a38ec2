package com.splunk.mr.input;

import com.splunk.util.StrUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class SimpleCSVRecordReader extends SplunkLineRecordReader
{	
	private static Logger gLogger = Logger.getLogger( SimpleCSVRecordReader.class );
	
	/**
	 * Group 1 holds "csv" or "tsv"; an optional gz, bz2 or snappy suffix is allowed, e.g.
	 * data.tsv.gz gives "tsv".
	 */
	private final Pattern FILE_PATTERN = Pattern.compile("\\.([tc]sv)(?:\\.(?:gz|bz2|snappy))?$"); 
	protected Text _val = new Text();
	protected String[] _header = new String[0];
	protected long _line = 0;
	protected long _splitStart = 0;
	
	protected char _delimChar = ',';
	protected char _quoteChar = '"';
	protected char _escapeChar = '\\';
	
	/**
	 * Reads the first line of the whole file, decompressing by file suffix, so every split knows
	 * the column names even when it does not start at offset 0.
	 */
	protected boolean readCSVHeader ( Path file )
	throws IOException
	{
		Object o = null;
		try
		{
			FileSystem fs = file.getFileSystem(_conf);
			o = fs.open(file);
			CompressionCodec codec = new CompressionCodecFactory(_conf).getCodec(file);
			if (codec != null)
				o = codec.createInputStream((InputStream)o);
			
			final int BUFF_SIZE = 4*1024;
			BufferedReader bis = new BufferedReader(new InputStreamReader((InputStream) o), BUFF_SIZE);				
			
			String line = bis.readLine();
			// An empty header means the reader cannot name fields; the caller treats it as a
			// failure.
			_header = StrUtil.parseCSVLine(line, 16, _delimChar, _quoteChar, _escapeChar);
		} finally
		{
			IOUtils.closeQuietly((InputStream)o);
		}
		return _header.length != 0;
	}
	
	public Pattern getFilePattern ()
	{
		return FILE_PATTERN;
	}
	
	public String getName()
	{
		return "csv";
	}
	
	public void vixInitialize(VixInputSplit filesplit, TaskAttemptContext context)
        throws IOException, InterruptedException
    {
		String dialect = "default";
		// if file name is *.tsv make dialect tab delimited
		Matcher m = FILE_PATTERN.matcher( filesplit.getPath().toString() );
		// The tsv default from the file name can still be overridden by the dialect setting below.
		if( m.find() && "tsv".compareToIgnoreCase( m.group(1) ) == 0 )
			dialect = "tsv";
		dialect = getConfVar("dialect", dialect);
		// Unknown dialect names, and "default", keep comma delimiter, double-quote quoting and
		// backslash escaping.
		if( dialect.compareToIgnoreCase("excel") == 0 )
		{
			_escapeChar = '"';
			_quoteChar = '"';
			_delimChar = ',';
		} else if( dialect.compareToIgnoreCase("excel-tab") == 0 )
		{
			_escapeChar = '"';
			_quoteChar = '"';
			_delimChar = '\t';
		} else if( dialect.compareToIgnoreCase("tsv") == 0 )
		{
			_escapeChar = '\\';
			_quoteChar = '"';
			_delimChar = '\t';
		}
        
		// Header must be read before the line reader opens the split so the first split's header
		// line can be skipped.
		if (! readCSVHeader(filesplit.getPath()))
			throw new IOException (
			    String.format ( "Could not read CSV header line from, path=%s", filesplit.getPath().toString() ) + "." 
			  );
        // Keep the split start to detect if it is the first line
		_splitStart = filesplit.getStart();
    	super.vixInitialize(filesplit, context);
    }
 
	public String getOutputDataFormat()
	{
		return "json";
	}
	
	private ByteArrayOutputStream _baos = new ByteArrayOutputStream(1024);
	private JsonFactory _jf = new JsonFactory();
	public Text getCurrentValue ()
	    throws IOException
	{
		// Skip the header line, which only appears in the first split
		if (_splitStart == 0 && _line == 1)
		{
			try
			{
				if (!nextKeyValue())
					return null;
			} catch (IOException e1)
			{
				gLogger.error("Error while skipping first line", e1);
			}
		}
		Text val = super.getCurrentValue();
		if (val == null) return null;
		// The header length is passed as the expected field count; extra values beyond the header
		// are dropped and short rows yield fewer fields.
		String data[] = StrUtil.parseCSVLine(val.toString(), _header.length, _delimChar, _quoteChar, _escapeChar);
		try
		{
			// The buffer is reused per record, so it is reset before each object is written.
			_baos.reset();
			JsonGenerator json = _jf.createJsonGenerator(_baos);
			json.writeStartObject(); // root
			for (int i=0; i < _header.length && i < data.length; i++)
			    json.writeStringField(_header[i], data[i]);
			json.writeEndObject(); // root
			json.close();
			// Replaces the line reader's own Text buffer with the JSON bytes, e.g. header a,b and
			// line 1,2 give {"a":"1","b":"2"}.
			val.set (_baos.toByteArray());
		    return val;
		} catch (IOException e)
		{
			gLogger.error("Error while processing line: " +  val.toString(), e);
		}
		return null;
	}
	
	@Override
	public boolean nextKeyValue() throws IOException
	{
		// Counts lines so getCurrentValue can recognize the header line.
		_line++;
		return super.nextKeyValue();
	}
}
