/*
 * Turns each record of a Hive-format input split into one JSON object. vixInitialize must run
 * first. It parses the table schema that HiveSplitGenerator stored in the split, writes column
 * projection into the job configuration, initializes the serde, and opens an underlying reader,
 * either old-API (mapredRR) or new-API (mapreduceRR). nextKeyValue, getProgress, getCurrentKey and
 * close then forward to whichever reader is set. serializeCurrentValueTo deserializes the current
 * raw value through the serde and writes it as JSON, passing along the column selection held in
 * readColumnIds.
 */
package com.splunk.mr.input;

import com.splunk.datasource.hive.TableSchema;
import com.splunk.mr.SplunkMR;
import com.splunk.util.ReflectionUtil;
import com.splunk.util.SerDeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.io.parquet.read.DataWritableReadSupport;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;
import org.apache.hadoop.util.LineReader;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads Hive table data through the table's serde and emits each row as JSON.
 */
public class HiveRecordReader extends BaseSplunkRecordReader {

    protected static Logger gLogger = Logger
            .getLogger(HiveRecordReader.class);

    /**
     * Reused across calls: getCurrentKey overwrites and returns this same instance.
     */
    protected Text key = new Text();
    protected Text value = new Text();

    /**
     * Raw key and value from the underlying reader. For the old-API reader they are created once
     * in vixInitialize and refilled in place by next(). For the new-API reader they are fetched
     * from the reader on each access.
     */
    protected Object rrKey;
    protected Object rrValue;

    // hive serde
    protected SerDe serDe;
    protected RecordReader mapredRR;
    /**
     * After vixInitialize returns, at least one of mapredRR and mapreduceRR is non-null, because
     * it throws otherwise; the methods below test which one is set.
     */
    protected org.apache.hadoop.mapreduce.RecordReader mapreduceRR;
    protected ObjectMapper mapper = new ObjectMapper();
    protected StringBuilder record = new StringBuilder();
    // column offset -> read schema
    protected Map<Integer, Map> readColumnIds;

    @Override
    public String getOutputDataFormat() {
        return "json";
    }

    // buf to hold one row's data
    private ByteArrayOutputStream buf = new ByteArrayOutputStream(1024) {
        // override this so that we don't need to clone the data
        @Override
        public synchronized byte[] toByteArray() {
            // Returns the backing array itself, which is usually longer than the data written, so
            // callers must pair it with size(). Inside this subclass, buf names the inherited
            // array, not the outer field.
            return buf;
        }
    };

    @Override
    public Text getCurrentValue() throws IOException, InterruptedException {
        // Clears the count but keeps the array, so one buffer serves every row. Passing size()
        // below limits the Text to this row's bytes.
        buf.reset();
        serializeCurrentValueTo(buf);
        Text v = new Text();
        // Text.set copies the bytes, so the next reset of buf does not disturb the returned value.
        v.set(buf.toByteArray(), 0, buf.size());
        return v;
    }

    @Override
    public void serializeCurrentValueTo(OutputStream out) throws IOException, InterruptedException {
        // The new-API reader hands out its current value on request, while the old-API reader has
        // already filled rrValue in place during next().
        if (mapreduceRR != null) {
            rrValue = mapreduceRR.getCurrentValue();
        }

        Writable curValue = (Writable) rrValue;
        Object row;
        StructObjectInspector oi;

        try {
            // The serde's object inspector describes the structure of the row it returns; both are
            // needed to walk the row.
            row = serDe.deserialize(curValue);
            oi = (StructObjectInspector) serDe.getObjectInspector();
        } catch (SerDeException e) {
            throw new IOException("Failed to deserialize value using serDe, curValue=" + curValue + ":" + e.getMessage(), e);
        }

        // A fresh generator per row writes UTF-8 straight into out. The flush below pushes its
        // buffered JSON into out before the method returns.
        JsonGenerator jg = mapper.getJsonFactory().createJsonGenerator(out,
                JsonEncoding.UTF8);
        // readColumnIds is null when the schema gave no read-column list or when that list failed
        // to convert in vixInitialize.
        SerDeUtil.buildJSONString(jg, oi, row, readColumnIds);
        jg.flush();
    }

    /* convert json representation => pojo representation */
    private void convertStringKeyToInt(Map<String, Map> src, Map<Integer, Map> dest) {
        // Recursion bottom: a null or empty map adds nothing to dest.
        if (src == null || src.isEmpty()) {
            return;
        }

        // Each key is a column offset held as a JSON string, and each value is a nested map
        // converted the same way. Example: {"3": {"0": {}}} gives {3: {0: {}}}, because the
        // innermost {} converts to an empty map, so the original empty map is kept as the value.
        for (Map.Entry<String, Map> e : src.entrySet()) {
            Map<Integer, Map> map = new HashMap<Integer, Map>();
            convertStringKeyToInt(e.getValue(), map);
            if (map.isEmpty()) {
                map = e.getValue();
            }
            if (dest != null) {
                // A key that is not a decimal integer makes parseInt throw NumberFormatException;
                // vixInitialize catches it and falls back to reading all columns.
                dest.put(Integer.parseInt(e.getKey()), map);
            }
        }
    }

    @Override
    public void vixInitialize(VixInputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {

        InputSplit realSplit = split.getSplit();

        // JSON text placed there by HiveSplitGenerator.sendSplitToAcceptor under the shared key.
        String schema = split.getExtra(HiveSplitGenerator.HIVE_TABLE_SCHEMA);

        TableSchema ts = mapper.readValue(schema, TableSchema.class);

        // Projection is written to _conf before serDe.initialize(_conf, ...) below, which receives
        // the same configuration.
        try {
            if (ts.readColIds != null) {
                // json construct integer keys as strings, convert them back to integer
                readColumnIds = new HashMap<Integer, Map>();
                convertStringKeyToInt(ts.readColIds, readColumnIds);

                // set read colums ids so the underline hive serde's
                // deserialization format is aligned with it.
                // if readColumnIds is an empty map, we should pass a fake ids
                // list to get all the columns,
                // passing an empty list generates wrong query plan.
                ColumnProjectionUtils.setReadColumnIDs(_conf,
                        readColumnIds.isEmpty() ? Arrays.asList(Integer.MAX_VALUE)
                                : new ArrayList<Integer>(readColumnIds.keySet()));
            } else {
                // no read column ids: read all columns
                ColumnProjectionUtils.setFullyReadColumns(_conf);
            }
        } catch (Exception e) {
            // At debug level the full stack trace is logged; otherwise only the exception message.
            if (gLogger.isDebugEnabled()) {
                gLogger.error("Failed to normalize the list of read column ids, return all columns.", e);
            } else {
                gLogger.error("Failed to normalize the list of read column ids, return all columns." + e.getMessage());
            }
            // Dropping a partly built map matches the full-column projection set on the next line.
            readColumnIds = null;
            ColumnProjectionUtils.setFullyReadColumns(_conf);
        }
        // A serde that is already assigned is reused; only a missing one is created from the class
        // name in the schema.
        if (serDe == null) {
            serDe = (SerDe) ReflectionUtil.newInstance(ts.serdeInfo.serializationLib);
        }
        try {
            // The parameters carry the column names and types set by HiveSplitGenerator. A failure
            // here becomes an IllegalArgumentException naming the serde class.
            serDe.initialize(_conf, ts.serdeInfo.parameters);
        } catch (SerDeException e) {
            gLogger.error("Failed to initialize hive serDe", e);
            throw new IllegalArgumentException(
                    "Failed to initialize hive serDe, serDeClass="
                            + ts.serdeInfo.serializationLib + ":" + e.getMessage(),
                    e);
        }

        // text file with a custom line delimiter that hadoop's LineReader can't handle: use our own LineRecordReader
        if (ts.fileFormat == HiveSplitGenerator.FileFormat.textfile && !hadoopSupportCustomDelimiter() &&
                ts.serdeInfo.parameters.containsKey(serdeConstants.LINE_DELIM)) {
            // The delimiter string from the serde parameters is handed to the reader as its UTF-8
            // bytes.
            mapreduceRR = new LineRecordReader(ts.serdeInfo.parameters.getProperty(serdeConstants.LINE_DELIM).getBytes(Charset.forName("UTF-8")));
        } else if (mapredRR == null && mapreduceRR == null) {
            Object inputFormat = ReflectionUtil.newInstance(ts.inputFormat);
            if (inputFormat instanceof parquet.hadoop.ParquetInputFormat) {
                // get read support class name
                String readSupportClass = _index.getSplitterConf(split.getInputId(), "hive", "parquet.read.support.class");
                if (StringUtils.isEmpty(readSupportClass)) {
                    readSupportClass = DataWritableReadSupport.class.getName();
                }
                Configuration conf = context.getConfiguration();
                conf.set("parquet.read.support.class", readSupportClass);

                // A new context is built from the modified configuration so the Parquet reader
                // sees the read-support setting.
                context = SplunkMR.getNewTaskAttemptContext(conf, context.getTaskAttemptID());

                parquet.hadoop.ParquetInputFormat in = (parquet.hadoop.ParquetInputFormat) inputFormat;
                realSplit = split.getSplit();
                mapreduceRR = in.createRecordReader(realSplit, context);
            } else {
                // Input formats other than Parquet get a FileSplit rebuilt from the split's path,
                // offset, length and hosts.
                FileSplit fileSplit = new FileSplit(split.getPath(),
                        split.getStart(), split.getLength(), split.getLocations());

                if (inputFormat instanceof InputFormat) {
                    InputFormat in = (InputFormat) inputFormat;
                    // Old-API readers get a JobConf built from _conf, which carries the column
                    // projection set above.
                    mapredRR = in.getRecordReader(fileSplit, new JobConf(_conf),
                            Reporter.NULL);
                } else if (inputFormat instanceof org.apache.hadoop.mapreduce.InputFormat) {
                    org.apache.hadoop.mapreduce.InputFormat in = (org.apache.hadoop.mapreduce.InputFormat) inputFormat;
                    mapreduceRR = in.createRecordReader(fileSplit, context);
                } else {
                    // A class that is neither kind of InputFormat is rejected.
                    throw new IllegalArgumentException(
                            "Invalid Hive recordreader property fileformat.inputformat: not a valid hadoop InputFormat");
                }
            }
        }

        if (mapredRR != null) {

            // Key and value holders are created once here and refilled by every next() call.
            rrKey = mapredRR.createKey();
            rrValue = mapredRR.createValue();
        } else if (mapreduceRR != null) {
            // The new-API reader is initialized with the split wrapped by the VixInputSplit and
            // with the context, which the Parquet branch may have replaced.
            mapreduceRR.initialize(realSplit, context);
        } else {
            // Reached only when neither reader could be set up.
            throw new RuntimeException("Failed to initialize HiveRecordReader: one and only one flavor of RecordReader must be initialized.");
        }

    }


    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        if (mapredRR != null) {
            // The old API fills rrKey and rrValue in place; the new API keeps the current pair
            // inside the reader.
            return mapredRR.next(rrKey, rrValue);
        } else {
            return mapreduceRR.nextKeyValue();
        }
    }

    @Override
    public void close() throws IOException {
        // Only one reader is closed, the old-API one when set. Any exception from closing is
        // discarded.
        try {
            if (mapredRR != null) {
                mapredRR.close();
            } else if (mapreduceRR != null) {
                mapreduceRR.close();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public float getProgress() throws IOException, InterruptedException {
        // Progress comes from whichever reader vixInitialize set, the old-API one first.
        if (mapredRR != null) {
            return mapredRR.getProgress();
        } else {
            return mapreduceRR.getProgress();
        }

    }


    @Override
    public Text getCurrentKey() throws IOException, InterruptedException {
        if (mapreduceRR != null) {
            // Same split as in serializeCurrentValueTo: only the new-API reader needs the key
            // fetched here.
            rrKey = mapreduceRR.getCurrentKey();
        }
        // String.valueOf turns a null key into "null". A numeric key such as a LongWritable of
        // 1024 becomes "1024".
        key.set(String.valueOf(rrKey));
        return key;
    }


    @Override
    public String getName() {
        return "hive";
    }

    @Override
    public Pattern getFilePattern() {
        return SplunkMR.ACCEPT_ALL_PATTERN;
    }

    private boolean hadoopSupportCustomDelimiter() {
        // Reflection probes the runtime LineReader for a declared readCustomLine method, which
        // this code takes as the sign that custom line delimiters are handled natively. The check
        // runs on each vixInitialize.
        for (Method m : LineReader.class.getDeclaredMethods()) {
            if ("readCustomLine".equals(m.getName())) {
                return true;
            }
        }
        return false;
    }
}
