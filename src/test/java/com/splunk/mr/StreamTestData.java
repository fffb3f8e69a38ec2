/*
 * Holds helpers shared by the SplunkMR tests. Three writers each produce a one-record file in
 * Avro, Parquet or SequenceFile form. readChunks splits chunked output into JSON header and text
 * body pairs. The two drivers, stream and run, both write through a SearchOutputStream over a byte
 * array. stream pushes every split of one index through SplunkBaseMapper.stream in-process and
 * parses its bytes with readChunks, grouping bodies by source file name. run feeds a single
 * request to SplunkMR.runImpl and returns the raw output text.
 */
package com.splunk.mr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.VirtualIndex;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.mr.input.VixSplitGenerator;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.codehaus.jackson.map.ObjectMapper;

import parquet.example.data.Group;
import parquet.example.data.simple.SimpleGroupFactory;
import parquet.hadoop.ParquetWriter;
import parquet.hadoop.example.GroupWriteSupport;
import parquet.hadoop.metadata.CompressionCodecName;
import parquet.schema.MessageType;
import parquet.schema.MessageTypeParser;

/** Writes small files of each streamed format and reads chunked output back. */
public class StreamTestData {

    /**
     * A Person record with a nested Address record, so that tests can request the dotted field
     * addr.city.
     */
    public static final String AVRO_SCHEMA = "{\"type\":\"record\",\"name\":\"Person\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"},"
            + "{\"name\":\"addr\",\"type\":{\"type\":\"record\",\"name\":\"Address\",\"fields\":["
            + "{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"zip\",\"type\":\"string\"}]}}]}";

    /** One record: name carol, age 41, addr {city Rome, zip 00100}. */
    public static void writeAvro(File f) throws IOException {
        Schema s = new Schema.Parser().parse(AVRO_SCHEMA);
        DataFileWriter<GenericRecord> w = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(s));
        // create writes the file header; records can be appended only after it and before close.
        w.create(s, f);
        // The nested record must be built from the addr field's own schema, not from the outer
        // Person schema.
        GenericRecord addr = new GenericData.Record(s.getField("addr").schema());
        addr.put("city", "Rome");
        addr.put("zip", "00100");
        GenericRecord r = new GenericData.Record(s);
        r.put("name", "carol");
        r.put("age", 41);
        r.put("addr", addr);
        w.append(r);
        w.close();
    }

    /** One row: name dave, age 52. */
    public static void writeParquet(File f) throws IOException {
        Configuration conf = new Configuration();
        MessageType schema = MessageTypeParser.parseMessageType("message p { required binary name (UTF8); required int32 age; }");
        // GroupWriteSupport reads the schema back from this conf, and the same conf is handed to
        // the writer below.
        GroupWriteSupport.setSchema(schema, conf);
        // Writes uncompressed, with default block, page and dictionary page sizes, and with both
        // dictionary encoding and validation off.
        ParquetWriter<Group> w = new ParquetWriter<Group>(new Path(f.getAbsolutePath()), new GroupWriteSupport(),
                CompressionCodecName.UNCOMPRESSED, ParquetWriter.DEFAULT_BLOCK_SIZE, ParquetWriter.DEFAULT_PAGE_SIZE,
                ParquetWriter.DEFAULT_PAGE_SIZE, false, false, ParquetWriter.DEFAULT_WRITER_VERSION, conf);
        w.write(new SimpleGroupFactory(schema).newGroup().append("name", "dave").append("age", 52));
        w.close();
    }

    /** One record, key "k1", value "erin 33 Oslo". */
    public static void writeSequence(File f) throws IOException {
        // Key and value are both Text, and the file is written through Hadoop paths on the default
        // file system.
        SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(new Path(f.getAbsolutePath())),
                SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(Text.class));
        w.append(new Text("k1"), new Text("erin 33 Oslo"));
        w.close();
    }

    /**
     * Streams every split of one index as SplunkMR's streaming search does, and returns the
     * bodies by file name.
     */
    public static Map<String, String> stream(final Configuration conf, String index, String requiredFields) throws Exception {
        // Forces the local file system, whatever the caller's conf said.
        conf.set("fs.defaultFS", "file:///");
        conf.set(SplunkMR.CONF_REQUIRED_FIELDS, requiredFields);
        // Wraps the index JSON in a minimal search request with one empty info object and an empty
        // provider, stored in conf for the split generator.
        VirtualIndex.setSplunkArgs(conf, "{\"action\":\"search\",\"args\":{\"search\":{\"info\":[{}]}},"
                + "\"conf\":{\"provider\":{},\"indexes\":[" + index + "]}}");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final SearchOutputStream out = new SearchOutputStream(bytes);
        // Each split is streamed synchronously as the generator hands it over. accept declares no
        // checked exceptions, so any failure is rethrown unchecked.
        new VixSplitGenerator(out).generateSplits(Job.getInstance(conf), new ObjectAcceptor<VixInputSplit>() {
            @Override
            public <T extends VixInputSplit> boolean accept(T split) {
                try {
                    SplunkBaseMapper.stream(out, split, conf, new TaskAttemptID());
                    return true;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // A TreeMap keeps the returned bodies ordered by file name.
        Map<String, String> bodies = new TreeMap<String, String>();
        String name = null;
        for (Chunk c : readChunks(bytes.toByteArray())) {
            // a chunk without a header continues the previous one
            if (c.header != null) name = new Path(String.valueOf(c.header.get("field.source"))).getName();
            bodies.put(name, (bodies.containsKey(name) ? bodies.get(name) : "") + c.body);
        }
        return bodies;
    }

    /** A chunk of output: its JSON header and its body. */
    public static class Chunk {
        /**
         * Null when the chunk's header length is zero.
         */
        public Map<String, Object> header;
        public String body;
    }

    /** Splits "chunked 1.0,<hlen>,<blen>\n<header><body>" records. */
    public static List<Chunk> readChunks(byte[] data) throws IOException {
        List<Chunk> result = new ArrayList<Chunk>();
        ObjectMapper mapper = new ObjectMapper();
        int pos = 0;
        while (pos < data.length) {
            int nl = pos;
            while (data[nl] != '\n') nl++;
            // parts[0] is the literal tag, parts[1] the header byte length and parts[2] the body
            // byte length.
            String[] parts = new String(data, pos, nl - pos, "UTF-8").split(",");
            if (!parts[0].equals("chunked 1.0")) throw new IOException("Not a chunk at " + pos + ": " + parts[0]);
            int hlen = Integer.parseInt(parts[1]);
            int blen = Integer.parseInt(parts[2]);
            Chunk c = new Chunk();
            // A zero header length yields a null header, which stream treats as continuing the
            // previous chunk's source.
            c.header = hlen == 0 ? null : mapper.readValue(new String(data, nl + 1, hlen, "UTF-8"), Map.class);
            c.body = new String(data, nl + 1 + hlen, blen, "UTF-8");
            result.add(c);
            pos = nl + 1 + hlen + blen;
        }
        return result;
    }

    /** Runs one request through SplunkMR.runImpl; what it writes goes to buf and comes back as text. */
    public static String run(Configuration conf, String request, ByteArrayOutputStream buf) throws Exception {
        // The caller owns buf, so it can inspect whatever was written even when runImpl throws.
        SearchOutputStream out = new SearchOutputStream(buf);
        try {
            // Runs with no command-line arguments, and the request is read from a byte stream in
            // place of stdin.
            new SplunkMR(conf).runImpl(new String[0], new ByteArrayInputStream(request.getBytes("UTF-8")), out);
        } finally {
            // Flushing in finally pushes buffered output into buf on both success and failure.
            out.flush();
        }
        return buf.toString("UTF-8");
    }
}
