/*
 * Reads one Parquet file range as JSON text records for the virtual-index input layer.
 * vixInitialize reads the file footer, narrows the schema to the required fields, picks the row
 * groups that belong to this split and starts Parquet's own record reader with JsonReadSupport.
 * nextKeyValue and the value getters then delegate to that reader. Each record is a Group written
 * out through a Jackson generator, in simplified form when the split's "simplifyresult" extra is
 * true. Keys are always null.
 */
package com.splunk.mr.input;

import com.splunk.datasource.parquet.converter.Group;
import com.splunk.datasource.parquet.read.JsonReadSupport;
import com.splunk.filter.schema.ParquetSchemaFilter;
import com.splunk.mr.SplunkMR;
import com.splunk.util.WildcardList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

import parquet.hadoop.ParquetFileReader;
import parquet.hadoop.ParquetInputSplit;
import parquet.hadoop.metadata.BlockMetaData;
import parquet.hadoop.metadata.ColumnChunkMetaData;
import parquet.hadoop.metadata.FileMetaData;
import parquet.hadoop.metadata.ParquetMetadata;
import parquet.schema.MessageType;

public class ParquetRecordReader extends BaseSplunkRecordReader {
  private static Logger gLogger = Logger.getLogger(ParquetRecordReader.class);

  /**
   * Created in vixInitialize, so it is null until then; getProgress checks for that, while the
   * other delegating methods assume initialization has run.
   */
  private RecordReader<Void, Group> rr;
  private ObjectMapper mapper = new ObjectMapper();
  /**
   * Overwritten from the split in vixInitialize; the true default only matters before that.
   */
  protected boolean simplifyResult = true;

  @Override
  public String getName() {
    return "parquet";
  }

  @Override
  public Pattern getFilePattern() {
    return SplunkMR.ACCEPT_ALL_PATTERN;
  }

  @Override
  public String getOutputDataFormat() {
    return "json";
  }

  @Override
  public void vixInitialize(VixInputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
    // Boolean.parseBoolean yields false for a missing extra, so a split without "simplifyresult"
    // reads in non-simplified form despite the field default.
    simplifyResult = Boolean.parseBoolean(split.getExtra("simplifyresult"));

    Configuration conf = context.getConfiguration();
    Path path = split.getPath();
    FileSystem fs = path.getFileSystem(conf);
    FileStatus fstat = fs.getFileStatus(path);

    ParquetMetadata parquetMetadata = ParquetFileReader.readFooter(conf, path);
    FileMetaData fileMetaData = parquetMetadata.getFileMetaData();
    MessageType fileSchema = fileMetaData.getSchema();

    // The extra holds a JSON array of field names, as ParquetSplitGenerator writes it; when it is
    // absent, the inherited _requiredFields is left as is.
    String reqFields = split.getExtra(SplunkMR.CONF_REQUIRED_FIELDS);
    if (reqFields != null) {
      @SuppressWarnings("rawtypes")
      List rFields = mapper.readValue(reqFields, List.class);
      _requiredFields = new WildcardList(rFields);
    }
    // The schema filter projects the file schema onto the required fields, so only those columns
    // are requested from the file.
    MessageType requestedSchema = new ParquetSchemaFilter(simplifyResult).filter(fileSchema, _requiredFields);

    List<BlockMetaData> blocks = parquetMetadata.getBlocks();
    List<BlockMetaData> blocksForCurrentSplit = null;

    long start = split.getStart();
    long length = split.getLength();
    long end = length + start;

    // A split covering the whole file takes every row group without checking offsets.
    if (start == 0 && end == fstat.getLen()) { // first/last split
      blocksForCurrentSplit = blocks;
    } else {
      blocksForCurrentSplit = new ArrayList<BlockMetaData>();
      for (BlockMetaData block : blocks) {
        // A row group belongs to the split whose half-open byte range holds its first column's
        // first data page, so it lands in exactly one split when splits tile the file without
        // gaps. For example, with start 0 and length 1000, a row group starting at 4 is taken and
        // one starting at 1000 is left for the next split.
        long firstDataPage = block.getColumns().get(0).getFirstDataPageOffset();
        if (firstDataPage >= start && firstDataPage < end) {
          blocksForCurrentSplit.add(block);
        }
      }
    }

    // The split is rebuilt as a ParquetInputSplit carrying only the chosen row groups; the
    // filtered schema reaches the reader through the configuration below.
    ParquetInputSplit pis = new ParquetInputSplit(path, start, length, split.getLocations(), blocksForCurrentSplit,
        requestedSchema.toString(), fileSchema.toString(), fileMetaData.getKeyValueMetaData(), new HashMap<String, String>());

    // JsonReadSupport takes the projection from the configuration.
    conf.set("parquet.read.schema", requestedSchema.toString());
    // The fully qualified name is needed because this class shares the simple name
    // ParquetRecordReader.
    rr = new parquet.hadoop.ParquetRecordReader<Group>(new JsonReadSupport());
    rr.initialize(pis, context);
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    return rr.nextKeyValue();
  }

  @Override
  public Text getCurrentKey() throws IOException, InterruptedException {
    return null;
  }

  /**
   * toByteArray is overridden to hand back the internal array without copying. Only the first
   * size() bytes are valid, so callers must pass that length, as getCurrentValue does.
   */
  private ByteArrayOutputStream _buf = new ByteArrayOutputStream(1024) {
    @Override
    public synchronized byte[] toByteArray() {
      return buf;
    }
  };

  @Override
  public Text getCurrentValue() throws IOException, InterruptedException {
    _buf.reset();
    serializeCurrentValueTo(_buf);
    // A new Text is returned per call and Text.set copies the bytes, so the reused buffer can be
    // reset on the next call.
    Text v = new Text();
    v.set(_buf.toByteArray(), 0, _buf.size());
    return v;
  }

  @Override
  public void serializeCurrentValueTo(OutputStream out) throws IOException, InterruptedException {
    Group record = rr.getCurrentValue();
    // A new generator is created per record and flushed, not closed, so the caller's stream stays
    // open for further records.
    JsonGenerator jg = mapper.getJsonFactory().createJsonGenerator(out, JsonEncoding.UTF8);
    record.serializeInto(jg, simplifyResult);
    jg.flush();
  }

  @Override
  public void close() throws IOException {
    IOUtils.closeQuietly(rr);
  }

  @Override
  public float getProgress() throws IOException, InterruptedException {
    if (rr != null) { // note that it may not be initialized yet.
      return rr.getProgress();
    }

    return super.getProgress();
  }
}
