/*
 * Carries one underlying Hadoop split together with the metadata needed to search it: index
 * fields, input id, time bounds, modification time, bucket id, input-format class name and
 * free-form extra settings. Generators fill it and record readers query it, and write and
 * readFields move it between processes, with the wrapped split serialized through its own Writable
 * code. Split ids are MD5 digests of the index name and a path:start+length string, so the same
 * byte range under the same index gets the same id. The attached record reader is transient and
 * never serialized.
 */
package com.splunk.mr.input;

import com.splunk.util.ReflectionUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;

import parquet.hadoop.ParquetInputSplit;

/**
 * This is a virtual split which wraps an underlying InputSplit together with the index fields, time range and extra
 * settings needed to read it.
 * 
 */
public class VixInputSplit extends InputSplit implements org.apache.hadoop.io.Writable {
  public static final String DEFAULT_BUCKET_ID = "_no_id";

  private static Logger gLogger = Logger.getLogger(VixInputSplit.class);

  protected Map<String, String> _fields = null;
  protected Map<String, String> _extra = new HashMap<String, String>(); // extra config, e.g. simplifyresult
  protected String _inputId = null;
  protected long _et = 0;
  /**
   * With _et at 0 and _lt at Long.MAX_VALUE, a split without explicit times spans the widest
   * range.
   */
  protected long _lt = Long.MAX_VALUE;
  protected long _mt = 0;
  protected String _inputFormatClass = "";
  protected InputSplit _split = null;
  /**
   * Kept only in memory; write skips it, so a deserialized split has none until setRecordReader is
   * called.
   */
  protected transient BaseSplunkRecordReader _reader = null;
  protected String _bucketId = DEFAULT_BUCKET_ID;

  /**
   * Maps split class names to short ids that are written in place of the name; FileSplit is "0".
   * ID2CLASS is built from this map so the two stay inverse.
   */
  static HashMap<String, String> CLASS2ID = new HashMap<String, String>();
  static HashMap<String, String> ID2CLASS = new HashMap<String, String>();
  static {
    CLASS2ID.put(FileSplit.class.getName(), "0");

    for (Map.Entry<String, String> me : CLASS2ID.entrySet()) {
      ID2CLASS.put(me.getValue(), me.getKey());
    }
  }

  /**
   * Used for deserialization: readFields fills the maps created here and by the _extra
   * initializer.
   */
  protected VixInputSplit() {
    _fields = new HashMap<String, String>();
  }

  public VixInputSplit(InputSplit fs, FileStatusExt fse) throws IOException {
    if (fse == null || fse.getFields() == null) {
      throw new IllegalArgumentException("Fields cannot be null");
    }
    _split = fs;
    _fields = fse.getFields();
    _inputId = fse.getInputId();
    // Modification time arrives in milliseconds and is stored in seconds; for example, 5000
    // becomes 5, and integer division drops any remainder.
    _mt = fse.getModificationTime() / 1000; // convert to seconds
    _et = fse.getEarliestTime();
    _lt = fse.getLatestTime();
    if (fse.getBucketId() != null) {
      _bucketId = fse.getBucketId();
    }
  }

  /** Constructs a split from an existing file split plus extra fields
   *
   * @param fs the split providing path, start, length and locations
   * @param fields the fields attached to this split, must not be null
   */
  public VixInputSplit(FileSplit fs, Map<String, String> fields) throws IOException {
    if (fields == null) {
      throw new IllegalArgumentException("Fields cannot be null");
    }
    _split = fs;
    _fields = fields;
  }

  public void setRecordReader(BaseSplunkRecordReader reader) {
    _reader = reader;
  }

  public BaseSplunkRecordReader getRecordReader() {
    return _reader;
  }

  public String getInputFormatClass() {
    return _inputFormatClass;
  }

  public String getInputId() {
    return _inputId;
  }

  public String getIndex() {
    return _fields.get("index");
  }

  public Map<String, String> getFields() {
    return _fields;
  }

  public String getExtra(String key) {
    return _extra.get(key);
  }

  public void putExtra(String key, String value) {
    _extra.put(key, value);
  }

  /**
   * Accepts a class implementing either the old mapred or the new mapreduce InputFormat and stores
   * only its name, which is what gets serialized.
   */
  public void setInputFormatClass(@SuppressWarnings("rawtypes") Class klass) {
    if (org.apache.hadoop.mapred.InputFormat.class.isAssignableFrom(klass)
        || org.apache.hadoop.mapreduce.InputFormat.class.isAssignableFrom(klass)) {
      _inputFormatClass = klass.getName();
    } else {
      throw new IllegalArgumentException("Invalid input format class: " + klass.getName());
    }
  }

  public void setHeaderField(String name, String value) {
    _fields.put(name, value);
  }

  public InputSplit getSplit() {
    return _split;
  }

  public String getBucketId() {
    return _bucketId;
  }

  public String getSplitId() {
    return getSplitId(getIndex(), _split);
  }

  public String toString() {
    return getSplitString(_split);
  }

  /**
   * With index "main" and a FileSplit over /d/a.csv at 0 for 100 bytes, the digest input is
   * "main:/d/a.csv:0+100"; without an index the prefix is left off.
   */
  public static String getSplitId(String index, InputSplit is) {
    if (index == null) {
      return MD5Hash.digest(getSplitString(is)).toString();
    } else {
      return MD5Hash.digest(index + ":" + getSplitString(is)).toString();
    }
  }

  public static String getSplitString(InputSplit is) {
    // Only the URI path is used, so scheme and authority do not change the string.
    if (FileSplit.class.isAssignableFrom(is.getClass())) {
      FileSplit fis = (FileSplit) is;
      return fis.getPath().toUri().getPath() + ":" + fis.getStart() + "+" + fis.getLength();
    } else {
      // The Parquet check sits in a try that catches any Throwable, so a failure there, including
      // a linkage error, falls back to toString().
      try {
        if (ParquetInputSplit.class.isAssignableFrom(is.getClass())) {
          ParquetInputSplit pis = (ParquetInputSplit) is;
          return pis.getPath().toUri().getPath() + ":" + pis.getStart() + "+" + pis.getLength();
        }
      } catch (Throwable ignore) {
      }
    }

    return is.toString();
  }

  @Override
  public long getLength() {
    // The wrapped split's checked exceptions are rethrown unchecked because these overrides
    // declare none.
    try {
      return _split.getLength();
    } catch (Exception e) {

      throw new RuntimeException(e);
    }
  }

  @Override
  public String[] getLocations() {
    try {
      return _split.getLocations();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Deprecated
  public Path getPath() {
    // Splits other than FileSplit are read by calling a getPath method declared on their class
    // through reflection; on failure a warning is logged and null is returned.
    if (_split instanceof FileSplit) {
      return ((FileSplit) _split).getPath();
    } else {
      try {
        Method m = _split.getClass().getDeclaredMethod("getPath");
        return (Path) m.invoke(_split);
      } catch (Exception e) {
        gLogger.warn("Failed to get split path, splitClassName=" + _split.getClass().getName() + ": " + e.getMessage());
        return null;
      }
    }
  }

  @Deprecated
  public long getStart() {
    // Uses the same reflective fallback as getPath, returning 0 on failure.
    if (_split instanceof FileSplit) {
      return ((FileSplit) _split).getStart();
    } else {
      try {
        Method m = _split.getClass().getDeclaredMethod("getStart");
        return (Long) m.invoke(_split);
      } catch (Exception e) {
        gLogger.warn("Failed to get split starting point, splitClassName=" + _split.getClass().getName() + ": " + e.getMessage());
        return 0;
      }
    }
  }

  public long getEarliestTime() {
    return _et;
  }

  public long getLatestTime() {
    return _lt;
  }

  public long getModTime() {
    return _mt;
  }

  public void setEarliestTime(long t) {
    _et = t;
  }

  public void setLatestTime(long t) {
    _lt = t;
  }

  public void setModTime(long t) {
    _mt = t;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // Known classes are written as their short id and others as the full name, which readFields
    // resolves through ReflectionUtil.
    String cid = CLASS2ID.get(_split.getClass().getName());
    if (cid == null) {
      cid = _split.getClass().getName(); // write out the fully qualified class name.
    }

    // The wrapped split must implement Writable; its own bytes follow the class id.
    Text.writeString(out, cid);

    ((Writable) _split).write(out);

    // The remaining fields follow in a fixed order that readFields mirrors exactly; changing one
    // side alone misreads every later field.
    Text.writeString(out, _inputId);
    Text.writeString(out, _inputFormatClass);
    WritableUtils.writeVLong(out, _et);
    WritableUtils.writeVLong(out, _lt);
    WritableUtils.writeVLong(out, _mt);
    Text.writeString(out, _bucketId);

    // Each map is written as a count followed by key and value strings.
    WritableUtils.writeVInt(out, _fields.size());
    for (Map.Entry<String, String> me : _fields.entrySet()) {
      Text.writeString(out, me.getKey());
      Text.writeString(out, me.getValue());
    }

    WritableUtils.writeVInt(out, _extra.size());
    for (Map.Entry<String, String> me : _extra.entrySet()) {
      Text.writeString(out, me.getKey());
      Text.writeString(out, me.getValue());
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    String cid = Text.readString(in);
    if (ID2CLASS.containsKey(cid)) {
      cid = ID2CLASS.get(cid);
    }

    // The split is built by class name from the id resolved above, then filled from the stream.
    _split = (InputSplit) ReflectionUtil.newInstance(cid);
    ((Writable) _split).readFields(in);

    _inputId = Text.readString(in);
    _inputFormatClass = Text.readString(in);
    _et = WritableUtils.readVLong(in);
    _lt = WritableUtils.readVLong(in);
    _mt = WritableUtils.readVLong(in);
    _bucketId = Text.readString(in);

    int fieldCount = WritableUtils.readVInt(in);
    for (int i = 0; i < fieldCount; i++) {
      // Entries are added to the existing maps, which start empty on an instance from the
      // protected constructor.
      _fields.put(Text.readString(in), Text.readString(in));
    }

    int extraCount = WritableUtils.readVInt(in);
    for (int i = 0; i < extraCount; i++) {
      _extra.put(Text.readString(in), Text.readString(in));
    }
  }

  /**
   * True only when the split's whole time span lies inside the search range; for example, split
   * 100 to 200 matches search 50 to 300 but not search 150 to 300.
   */
  public boolean isWithinTimeRange(TimeRange searchTimeRange) {
    boolean earlyMatch = this.getEarliestTime() >= searchTimeRange.et;
    boolean lateMatch = this.getLatestTime() <= searchTimeRange.lt;

    return (earlyMatch && lateMatch);
  }
}
