/*
 * Runs a Hadoop map task that pushes the records of a virtual-index split to a search output
 * stream in buffered chunks, each preceded by a header, and chooses the record reader classes for
 * a split. run wraps setup, runImpl and cleanup, then checks a file-based heartbeat and kills the
 * job if the check fails. runImpl and the static stream entry build a header from chunk and split
 * fields, get a record reader, and hand both to the private stream/doStream pair. That pair counts
 * bytes and records in StreamStats and returns any IOException inside a StreamStatsWrapper instead
 * of throwing it. setOutputStream must be called before run, because runImpl writes to _out.
 */
package com.splunk.mr;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.input.BaseSplunkRecordReader;
import com.splunk.mr.input.SplunkRecordReaderWrapper;
import com.splunk.mr.input.VirtualIndex;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SplunkBaseMapper extends Mapper<Text, Text, Text, Text>
{
  /**
   * The logger is static, so the level set in setup applies to the static helpers and to every
   * instance as well.
   */
  private static Logger gLogger = Logger.getLogger(SplunkBaseMapper.class);

  /**
   * Assigned in run before setup; RecReader reads keys and values through it, so a RecReader only
   * works after run has set it.
   */
  protected Context _context = null;
  protected SearchOutputStream _out = null;
  /**
   * Replaced by the counts of the last runImpl stream, including partial counts when streaming
   * failed.
   */
  protected StreamStats _stats = new StreamStats();
  /**
   * When null, runImpl rethrows stream IOExceptions instead of passing them on.
   */
  protected StreamExceptionHandler _streamExceptionHandler;
  /**
   * 65536 bytes; doStream caps its flush threshold at 90% of this, 65536 * 9 / 10 = 58982 in
   * integer math.
   */
  protected static final int BUFFER_SIZE = 64 * 1024;

  /**
   * Splits on runs of commas and spaces, so "a, b,,c" yields a, b and c.
   */
  private static final Pattern SPACE_COMMA = Pattern.compile("[, ]+");
  private static final String FIELD_INDEX = "field.index";

  /**
   * Without a split, collects every record reader of every virtual index; with a split, collects
   * only the readers that the split's index lists for its input id. Preprocessor classes from
   * CONF_SEARCH_PREPROC come last. The LinkedHashSet keeps the first occurrence of each name in
   * order and drops duplicates.
   */
  public static Set<String> getNormalizedRRClasses(Configuration conf, VixInputSplit split)
  {
    List<VirtualIndex> indexes = VirtualIndex.parseIndexes(conf);
    StringBuilder rawClasses = new StringBuilder();
    String index = (split == null) ? null : split.getIndex();
    String inputId = (split == null) ? null : split.getInputId();

    for (VirtualIndex vix : indexes)
    {
      // A null index, either because there is no split or because the split has none, matches
      // every virtual index.
      if (index != null && !vix.getName().equals(index))
      {
        continue;
      }

      if (split == null)
      {
        for (String rr : vix.getRecordReaderList())
        {
          rawClasses.append(rr).append(",");
        }
      }
      else
      {
        String rr = vix.getRecordReaderList(inputId);
        // A null list adds nothing; otherwise the trailing comma separates it from whatever is
        // appended next.
        if (rr != null) rawClasses.append(rr).append(",");
      }
    }

    String preProcClasses = conf.get(SplunkMR.CONF_SEARCH_PREPROC);
    if (preProcClasses != null) rawClasses.append(preProcClasses);
    gLogger.debug(String.format("RecordReader list, index=%s, inputId=%s, list=%s", index, inputId, rawClasses));

    // Pattern.split drops trailing empty tokens, but a leading separator still yields an empty
    // first token, which the isEmpty check below discards.
    String[] classes = SPACE_COMMA.split(rawClasses);
    Set<String> result = new LinkedHashSet<String>(); // to preserve the order
    for (String klass : classes)
    {
      klass = klass.trim();
      if (!klass.isEmpty())
      {
        result.add(VirtualIndex.normalizeInputClassName(klass));
      }
    }
    return result;
  }

  /**
   * Loads each class through the context class loader, instantiates it with its no-arg constructor
   * and casts it to RecordReader, then discards the instance. The first failure is rethrown with
   * the class name; currentKlass is still null if building the list itself failed.
   */
  public static void validateRecordReaderClasses(Configuration conf) throws Exception
  {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    String currentKlass = null;
    try
    {
      for (String klass : getNormalizedRRClasses(conf, null))
      {
        currentKlass = klass;
        RecordReader result = (RecordReader) cl.loadClass(klass).newInstance();
      }
    }
    catch (Exception ex)
    {
      String msg = String.format("Failed to create a valid RecordReader from class=%s, exception=%s", currentKlass, ex);
      throw new Exception(msg, ex);
    }
  }

  /**
   * Tries the classes in list order and returns the first one that loads, instantiates and
   * initializes. A reader that is not a BaseSplunkRecordReader is wrapped in
   * SplunkRecordReaderWrapper. Returns null when the list is empty or every class fails. The cast
   * to VixInputSplit sits outside the try, so a split of another type fails at once.
   */
  public static BaseSplunkRecordReader initPreprocessor(Configuration conf, InputSplit split, TaskAttemptID taskAttemptId)
  {
    BaseSplunkRecordReader result = null;
    ClassLoader cl = Thread.currentThread().getContextClassLoader();

    for (String klass : getNormalizedRRClasses(conf, (VixInputSplit)split))
    {
      try
      {
        // Each attempt gets its own task attempt context.
        TaskAttemptContext taskContext = SplunkMR.getNewTaskAttemptContext(conf, taskAttemptId);

        RecordReader reader = (RecordReader) cl.loadClass(klass).newInstance();
        result = (reader instanceof BaseSplunkRecordReader) ? (BaseSplunkRecordReader)reader : new SplunkRecordReaderWrapper(reader);
        result.initialize(split, taskContext);
      }
      catch (Exception e)
      {
        if (gLogger.isDebugEnabled())
        {
          gLogger.debug("Could not create preprocessor object, will try the next one ... class=" + klass + ", message=" + e.getMessage(), e);
        }
        else
        {
          gLogger.warn("Could not create preprocessor object, will try the next one ... class=" + klass + ", message=" + e.getMessage());
        }
        // Closes a reader that was created but failed to initialize before the next class is
        // tried; closeQuietly ignores null.
        IOUtils.closeQuietly(result);
        result = null;
        continue;
      }
      // Reached only after a successful initialize, so later classes are not tried.
      break;
    }
    return result;
  }

  @Override
  protected void setup(Context context) throws IOException, InterruptedException
  {
    super.setup(context);
    gLogger.setLevel(Level.INFO);
  }

  /**
   * Overrides the Mapper default with a no-op; run still calls it in its finally block.
   */
  protected void cleanup(Context context) throws IOException, InterruptedException
  {
  }

  /**
   * Replaces Mapper.run, so map() is never called and all records go through runImpl. The
   * heartbeat is on unless splunk.heartbeat parses as false; a missing value counts as true.
   */
  public void run(Context context) throws IOException, InterruptedException
  {
    long mapStartTime = System.currentTimeMillis(); // Query control: used in HeartBeat
    Configuration conf = context.getConfiguration();
    FileBasedHeartBeat heartBeat = null;
    if (StrUtil.parseBoolean(conf.get("splunk.heartbeat"), true)) heartBeat = new FileBasedHeartBeat(conf, false);

    _context = context;

    setup(_context); // can throw exceptions which won't be caught
    try
    {
      runImpl(_context);
    }
    finally
    {
      // Cleanup and the heartbeat check run even when runImpl throws.
      cleanup(_context);

      if (heartBeat != null)
      {
        long mapRuntime = System.currentTimeMillis() - mapStartTime;
        // The map runtime in milliseconds goes to alive; a false result kills the whole job, not
        // just this task.
        if (!heartBeat.alive(mapRuntime))
        {
          // Rebuilds the job id from its string form as the old-API mapred JobID that
          // JobClient.getJob expects.
          JobID jid = JobID.forName(context.getJobID().toString());

          JobClient jc = SplunkMR.getJobClient(conf);
          RunningJob rj = jc.getJob(jid);
          rj.killJob();
          gLogger.info("No heart beat received from Splunk, killing the MR job id=" + jid);
        }
      } // heartBeat
    }
  }

  public void setOutputStream(SearchOutputStream out)
  {
    _out = out;
  }

  public void setStreamExceptionHandler(StreamExceptionHandler handler)
  {
    _streamExceptionHandler = handler;
  }

  /**
   * Starts with the chunk fields, lets the split fields overwrite them, then restores the chunk
   * index if there was one. So a chunk index "a" with split index "b" ends as "a".
   */
  protected static Map<String, Object> getOutputStreamHeader(VixInputSplit inputsplit, Configuration conf) throws IOException
  {
    Map<String, Object> header = new HashMap<String, Object>();
    SplunkMR.appendChunkFields(conf, header);

    // Keep the index from the chunk fields rather than the one from the split
    Object index = header.get(FIELD_INDEX);
    Path p = inputsplit.getPath(); // might be null
    FileStatus fstat = null;
    // Without a path no filesystem lookup is made, and a null status goes to
    // addSplitFieldsToHeader.
    if (p != null)
    {
      FileSystem fs = p.getFileSystem(conf);
      fstat = fs.getFileStatus(p);
    }
    SplunkMR.addSplitFieldsToHeader(inputsplit, header, fstat);

    if (index != null)
    {
      header.put(FIELD_INDEX, index);
    }
    return header;
  }

  // Reads keys and values from the mapper context, delegates everything else to the split's record reader
  class RecReader extends BaseSplunkRecordReader
  {
    /**
     * Handles everything except keys, values and advancing, which go through the mapper context.
     */
    BaseSplunkRecordReader _splitReader;

    public RecReader(BaseSplunkRecordReader splitReader)
    {
      _splitReader = splitReader;
    }

    @Override
    public Text getCurrentKey() throws IOException, InterruptedException
    {
      // String.valueOf turns a null key into the text "null" rather than failing.
      return new Text(String.valueOf(_context.getCurrentKey()));
    }

    @Override
    public Text getCurrentValue() throws IOException, InterruptedException
    {
      return _context.getCurrentValue();
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException
    {
      return _context.nextKeyValue();
    }

    @Override
    public void vixInitialize(VixInputSplit split, TaskAttemptContext context) throws IOException, InterruptedException
    {
      _splitReader.vixInitialize(split, context);
    }

    @Override
    public void close() throws IOException
    {
      _splitReader.close();
    }

    @Override
    public String getConfVar(String name, String defaultVal)
    {
      return _splitReader.getConfVar(name, defaultVal);
    }

    @Override
    public Pattern getFilePattern()
    {
      return _splitReader.getFilePattern();
    }

    @Override
    public String getName()
    {
      return _splitReader.getName();
    }

    @Override
    public String getOutputDataFormat()
    {
      return _splitReader.getOutputDataFormat();
    }

    @Override
    public float getProgress() throws IOException, InterruptedException
    {
      return _splitReader.getProgress();
    }

    @Override
    public int hashCode()
    {
      return _splitReader.hashCode();
    }

    @Override
    public boolean needsNewHeader(Map<String, Object> header)
    {
      return _splitReader.needsNewHeader(header);
    }

    @Override
    public boolean appendNewLine()
    {
      return _splitReader.appendNewLine();
    }

    @Override
    public String toString()
    {
      return _splitReader.toString();
    }

    @Override
    public void serializeCurrentValueTo(OutputStream out) throws IOException, InterruptedException
    {
      _splitReader.serializeCurrentValueTo(out);
    }
  }

  /**
   * The stats are kept even when the stream failed. The reader is closed in finally, and the
   * summary is logged only if no exception escaped handleException.
   */
  protected void runImpl(Context context) throws IOException, InterruptedException
  {
    VixInputSplit inputsplit = (VixInputSplit) context.getInputSplit();
    Configuration conf = context.getConfiguration();
    Map<String, Object> header = getOutputStreamHeader(inputsplit, conf);
    BaseSplunkRecordReader in = new RecReader(inputsplit.getRecordReader());

    try
    {
      StreamStatsWrapper ssw = stream(in, _out, header);
      _stats = ssw.stats;
      if (ssw.hasException())
      {
        handleException(ssw.exception);
      }
    }
    finally
    {
      in.close();
    }

    gLogger.info(String.format("Pushed records=%d, bytes=%d to search process ...", _stats.records,  _stats.bytes));
  }

  /**
   * A handler may absorb the exception; without one it is rethrown to run and the task fails.
   */
  private void handleException(IOException e) throws IOException, InterruptedException
  {
    if (_streamExceptionHandler != null)
    {
      _streamExceptionHandler.handle(e);
    }
    else
    {
      throw e;
    }
  }

  /**
   * Streams a split without a mapper context, using a reader from JobSubmitterInputFormat. On the
   * search head it records timing and byte metrics on success. On failure it adds a WARN message
   * and writes a header so the message reaches the consumer; if writing that header fails, a
   * RuntimeException replaces the original error. The reader is always closed and out flushed.
   */
  public static StreamStats stream(SearchOutputStream out, VixInputSplit split, Configuration conf, TaskAttemptID taskAttemptId) throws IOException, InterruptedException
  {
    Map<String, Object> header = getOutputStreamHeader(split, conf);
    JobSubmitterInputFormat jsif = new JobSubmitterInputFormat();
    BaseSplunkRecordReader in = jsif.createRecordReader(split, SplunkMR.getNewTaskAttemptContext(conf, taskAttemptId));
    gLogger.info(String.format("using class=%s to process split=%s", in.getClass().getName(), split.toString()));

    try
    {
      try
      {
        long start = System.currentTimeMillis();
        StreamStatsWrapper ssw = stream(in, out, header);
        // Rethrows the captured exception so the catch below handles it like a direct failure.
        if (ssw.hasException()) throw ssw.exception;
        StreamStats ss = ssw.stats;
        if (SplunkMR.IS_SEARCH_HEAD)
        {
          out.addMetric("stream.bytes", System.currentTimeMillis() - start, 1L);
          out.addCountMetric("stream.bytes", split.getLength(), ss.bytes);
        }
        return ss;
      }
      catch (IOException e)
      {
        if (SplunkMR.IS_SEARCH_HEAD)
        {
          out.addMessage("WARN", e);
          try
          {
            out.writeHeader();
          }
          catch (Exception ex)
          {
            throw new RuntimeException(ex);
          }
        }
        throw e;
      }
    }
    finally
    {
      IOUtils.closeQuietly(in);
      out.flush();
    }
  }

  /**
   * Counts the bytes before writing them and resets the buffer so it can be reused without
   * reallocating.
   */
  private static void flush(ByteArrayOutputStream baos, SearchOutputStream out, StreamStats ss) throws IOException
  {
    ss.bytes += baos.size();
    out.write(baos);
    baos.reset();
    out.flush();
  }

  /**
   * Only IOException is captured; InterruptedException still propagates. Counts up to the failure
   * remain in the returned stats.
   */
  private static StreamStatsWrapper stream(BaseSplunkRecordReader in, SearchOutputStream out, Map<String, Object> header) throws InterruptedException
  {
    StreamStats ss = new StreamStats();
    StreamStatsWrapper ssw = new StreamStatsWrapper(ss);
    try
    {
      doStream(in, out, header, ss);    
    }
    catch (IOException e)
    {
      ssw.exception = e;
    }
    return ssw;
  }

  // This method does not handle IOExceptions thrown from RecordReaders
  private static void doStream(BaseSplunkRecordReader in, SearchOutputStream out, Map<String, Object> header, StreamStats ss)
  throws IOException, InterruptedException
  {
    // Starts at min(58982, 1024) = 1024. Doubling after each flush gives 2048, 4096 and so on up
    // to 32768, then caps at 58982.
    int bufFlushSize = Math.min(BUFFER_SIZE * 9 / 10, 1024); // start small, never above 90% of the buffer size
    ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

    out.setStreamType("raw"); // TODO: Check whether the RecordReader is a JobSubmitterProcessor and assume rr if not
    // The first header goes out before any record, so even an empty split writes one.
    out.addHeader(header);

    // Check every 2s regardless
    long flushTime = System.currentTimeMillis();
    long forceFlushMs = 2000L;

    while (in.nextKeyValue())
    {
      // The reader may change the header. Flushing first keeps the buffered records under the old
      // header.
      if (in.needsNewHeader(header)) 
      {
        flush(baos, out, ss);
        out.addHeader(header);
      }
      in.serializeCurrentValueTo(baos);
      if (in.appendNewLine()) baos.write('\n');

      // Checked only after a record is buffered, so the buffer can pass the threshold by one
      // record, and the 2s limit only applies while records keep arriving.
      if (baos.size() > bufFlushSize || (System.currentTimeMillis() - flushTime) > forceFlushMs)
      {
        flush(baos, out, ss);
        flushTime = System.currentTimeMillis();
        // Increase the flush size each time up to the max (which is 90% of BUFFER_SIZE)
        bufFlushSize = Math.min(BUFFER_SIZE * 9 / 10, bufFlushSize*2); 
      }
      ss.records++;
    }

    // Writes whatever remains after the last threshold flush, even if that is nothing.
    ss.bytes += baos.size();
    out.write(baos);
    out.flush();
  }

  /**
   * Lets the private stream return partial stats together with the exception that stopped it.
   */
  private static class StreamStatsWrapper
  {
    public final StreamStats stats;
    public IOException exception;

    public StreamStatsWrapper(final StreamStats ss)
    {
      this.stats = ss;
      this.exception = null;
    }

    public boolean hasException()
    {
      return exception != null;
    }
  }

  /**
   * Lets a caller of setStreamExceptionHandler decide whether a streaming IOException fails the
   * task.
   */
  interface StreamExceptionHandler
  {
    void handle(final IOException e) throws InterruptedException, IOException;
  }
}
