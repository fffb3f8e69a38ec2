/*
 * Turns CSV or TSV lines, optionally compressed, into one JSON object per line, keyed by the
 * header names. vixInitialize picks the delimiter, quote and escape characters from the file
 * extension and the "dialect" setting. It then reads the header from the start of the file and
 * asks CSVSchemaFilter which columns to keep before the line reader starts. getCurrentValue parses
 * each line with those characters and writes the kept columns as string fields, skipping the
 * header line in the split that starts at offset 0.
 */
package com.splunk.mr.input;

import com.splunk.filter.schema.CSVSchemaFilter;
import com.splunk.util.StrUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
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

public class SimpleCSVRecordReader extends SplunkLineRecordReader {
  private static Logger gLogger = Logger.getLogger(SimpleCSVRecordReader.class);
  /**
   * Group 1 captures the csv or tsv extension, which may be followed by .gz, .bz2 or .snappy.
   */
  private final Pattern FILE_PATTERN = Pattern.compile("\\.([tc]sv)(?:\\.(?:gz|bz2|snappy))?$");

  protected Text _val = new Text();
  protected String[] _header = new String[0];
  /**
   * Counts nextKeyValue calls; a value of 1 in the first split means the current line is the
   * header.
   */
  protected long _line = 0;
  protected long _splitStart = 0;
  protected char _delimChar = ',';
  protected char _quoteChar = '"';
  protected char _escapeChar = '\\';
  protected boolean[] readColumns;

  /**
   * Reads the header from the beginning of the whole file, not the split, decompressing by
   * extension, so every split gets the same column names. Returns false when the parsed header is
   * empty.
   */
  protected boolean readCSVHeader(Path file) throws IOException {
    InputStream fileIn = null;
    try {
      FileSystem fs = file.getFileSystem(_conf);
      fileIn = fs.open(file);
      CompressionCodec codec = new CompressionCodecFactory(_conf).getCodec(file);
      if (codec != null) {
        fileIn = codec.createInputStream(fileIn);
      }
      BufferedReader bis = new BufferedReader(new InputStreamReader(fileIn), 4096);
      String line = bis.readLine();
      _header = StrUtil.parseCSVLine(line, 16, _delimChar, _quoteChar, _escapeChar);
    } finally {
      IOUtils.closeQuietly(fileIn);
    }

    return _header.length != 0;
  }

  @Override
  public Pattern getFilePattern() {
    return FILE_PATTERN;
  }

  @Override
  public String getName() {
    return "csv";
  }

  @Override
  public void vixInitialize(VixInputSplit filesplit, TaskAttemptContext context) throws IOException, InterruptedException {
    String dialect = "default";
    Matcher m = FILE_PATTERN.matcher(filesplit.getPath().toString());
    // A tsv extension, in any case, switches the default dialect; a configured "dialect" still
    // overrides it.
    if (m.find() && "tsv".compareToIgnoreCase(m.group(1)) == 0) {
      dialect = "tsv";
    }
    dialect = getConfVar("dialect", dialect);

    // The excel dialects escape a quote by doubling it; tsv and the field defaults use a
    // backslash.
    if (dialect.compareToIgnoreCase("excel") == 0) {
      _escapeChar = '"';
      _quoteChar = '"';
      _delimChar = ',';
    } else if (dialect.compareToIgnoreCase("excel-tab") == 0) {
      _escapeChar = '"';
      _quoteChar = '"';
      _delimChar = '\t';
    } else if (dialect.compareToIgnoreCase("tsv") == 0) {
      _escapeChar = '\\';
      _quoteChar = '"';
      _delimChar = '\t';
    } // otherwise keep the field defaults

    if (!readCSVHeader(filesplit.getPath())) {
      throw new IOException(String.format("Could not read CSV header line from, path=%s", filesplit.getPath().toString()) + ".");
    }

    CSVSchemaFilter filter= new CSVSchemaFilter();
    filter.filter(Arrays.asList(_header), _requiredFields);
    // readColumns is indexed like _header, so a column's flag and its name share one position.
    readColumns = filter.readColumns();

    _splitStart = filesplit.getStart();

    super.vixInitialize(filesplit, context);
  }

  @Override
  public String getOutputDataFormat() {
    return "json";
  }

  private ByteArrayOutputStream _baos = new ByteArrayOutputStream(1024);
  private JsonFactory _jf = new JsonFactory();

  @Override
  public Text getCurrentValue() throws IOException {
    // In the split starting at 0, the first line read is the header, so it is skipped by advancing
    // once. That call raises _line to 2, which prevents a second skip.
    if (_splitStart == 0 && _line == 1) {
      // skip first line only if first split.
      try {
        if (!nextKeyValue()) {
          return null;
        }
      } catch (IOException e1) {
        gLogger.error("Error while skipping first line", e1);
        throw e1;
      }
    }

    Text val = super.getCurrentValue();
    if (val == null) {
      return null;
    }

    String[] data = StrUtil.parseCSVLine(val.toString(), _header.length, _delimChar, _quoteChar, _escapeChar);

    try {
      _baos.reset();
      JsonGenerator json = _jf.createJsonGenerator(_baos);
      json.writeStartObject();

      for (int i = 0; i < _header.length && i < data.length; i++) {

        if (readColumns[i]) {
          json.writeStringField(_header[i], data[i]);
        }
      }

      json.writeEndObject();
      json.close();
      // The parsed line's Text is overwritten with the JSON bytes and returned.
      val.set(_baos.toByteArray());
      return val;

    } catch (IOException e) {
      gLogger.error("Error while processing line: " + val.toString(), e);
      return null;
    }
  }

  @Override
  public boolean nextKeyValue() throws IOException {
    _line++;
    return super.nextKeyValue();
  }
}
