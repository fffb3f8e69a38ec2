/*
 * Checks how a split's record reader is chosen when files are streamed, and how the readers render
 * records. Each test writes input folders of CSV, text, sequence and Parquet files, describes them
 * as an index JSON with per-input reader or splitter settings, streams them with
 * StreamTestData.stream and compares the output body of each file by file name. The tests also
 * cover empty and null Parquet maps and lists, and whether the sequence file reader releases its
 * file.
 */
package com.splunk.mr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parquet.example.data.Group;
import parquet.example.data.simple.SimpleGroupFactory;
import parquet.hadoop.ParquetWriter;
import parquet.hadoop.example.GroupWriteSupport;
import parquet.schema.MessageType;
import parquet.schema.MessageTypeParser;

/** How a split's record reader is chosen when streaming. */
public class RecordReaderChoiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstMatchingReaderWinsElseLineReader() throws Exception {
        File in1 = tmp.newFolder("in1");
        File in2 = tmp.newFolder("in2");
        File in3 = tmp.newFolder("in3");
        // rows.txt is CSV content under a .txt name, so only the csv regex routes it to the CSV
        // reader.
        FileUtils.writeStringToFile(new File(in1, "rows.txt"), "name,age\nalice,30\n", "UTF-8");
        FileUtils.writeStringToFile(new File(in1, "rows.csv"), "name,age\nbob,25\n", "UTF-8");
        FileUtils.writeStringToFile(new File(in1, "notes.log"), "line one\nline two\n", "UTF-8");
        StreamTestData.writeSequence(new File(in1, "s.seq"));
        StreamTestData.writeParquet(new File(in2, "p.data"));
        StreamTestData.writeSequence(new File(in3, "s.dat"));
        // Input 1 lists readers, the csv reader also takes .txt files; input 2 names no reader but
        // a splitter whose splits carry their own input format; input 3 names a plain Hadoop reader.
        String index = "{\"name\":\"rr\",\"input.1.path\":\"" + in1.getAbsolutePath() + "/...\","
                + "\"input.1.recordreader\":\"SequenceFileRecordReader, SimpleCSVRecordReader\","
                + "\"input.1.recordreader.csv.regex\":\"\\\\.(txt|csv)$\","
                + "\"input.2.path\":\"" + in2.getAbsolutePath() + "/...\",\"input.2.splitter\":\"ParquetSplitGenerator\","
                + "\"input.3.path\":\"" + in3.getAbsolutePath() + "/...\","
                + "\"input.3.recordreader\":\"org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader\"}";

        // A map from file name to streamed body, for the search "*".
        Map<String, String> bodies = StreamTestData.stream(new Configuration(), index, "*");

        // The CSV header row supplies the keys, and the values stay JSON strings.
        assertEquals("{\"name\":\"alice\",\"age\":\"30\"}\n", bodies.get("rows.txt"));
        assertEquals("{\"name\":\"bob\",\"age\":\"25\"}\n", bodies.get("rows.csv"));
        assertEquals("line one\nline two\n", bodies.get("notes.log"));
        assertEquals("erin 33 Oslo\n", bodies.get("s.seq"));
        // The Parquet int column comes out as the JSON number 52, unlike the quoted CSV ages.
        assertEquals("{\"name\":\"dave\",\"age\":52}\n", bodies.get("p.data"));
        // Read through the plain Hadoop reader, the same sequence content gives the same line as
        // through the listed reader.
        assertEquals("erin 33 Oslo\n", bodies.get("s.dat"));
        // Six bodies for six files: no file is skipped and none is emitted twice.
        assertEquals(6, bodies.size());
    }

    @Test
    public void parquetMapsAndListsMayBeEmptyOrHoldNulls() throws Exception {
        File in = tmp.newFolder("in");
        Configuration conf = new Configuration();
        // A map whose values are optional and a list whose elements are optional.
        MessageType schema = MessageTypeParser.parseMessageType("message p { required binary name (UTF8);"
                + " optional group m (MAP) { repeated group map (MAP_KEY_VALUE) { required binary key (UTF8); optional binary value (UTF8); } }"
                + " optional group l (LIST) { repeated group bag { optional binary array_element (UTF8); } } }");
        GroupWriteSupport.setSchema(schema, conf);
        ParquetWriter<Group> w = new ParquetWriter<Group>(new Path(new File(in, "p.parquet").getAbsolutePath()), conf, new GroupWriteSupport());
        // Row a has both groups present but empty.
        Group empty = new SimpleGroupFactory(schema).newGroup().append("name", "a");
        empty.addGroup("m");
        empty.addGroup("l");
        Group nulls = new SimpleGroupFactory(schema).newGroup().append("name", "b");
        // Row b has a map entry with key k and no value, and a list bag with no element.
        nulls.addGroup("m").addGroup("map").append("key", "k");
        nulls.addGroup("l").addGroup("bag");
        w.write(empty);
        w.write(nulls);
        w.close();
        String index = "{\"name\":\"pq\",\"input.1.path\":\"" + in.getAbsolutePath() + "/...\",\"input.1.splitter\":\"ParquetSplitGenerator\"}";

        // Empty groups give {} and [], while a missing value or element gives null; each row is
        // one JSON line.
        assertEquals("{\"name\":\"a\",\"m\":{},\"l\":[]}\n{\"name\":\"b\",\"m\":{\"k\":null},\"l\":[null]}\n",
                StreamTestData.stream(new Configuration(), index, "*").get("p.parquet"));
    }

    @Test
    public void sequenceFileReaderClosesItsFile() throws Exception {
        File in = tmp.newFolder("in");
        File seq = new File(in, "s.seq");
        StreamTestData.writeSequence(seq);
        String index = "{\"name\":\"sq\",\"input.1.path\":\"" + in.getAbsolutePath() + "/...\",\"input.1.recordreader\":\"SequenceFileRecordReader\"}";

        assertEquals("erin 33 Oslo\n", StreamTestData.stream(new Configuration(), index, "*").get("s.seq"));
        int open = 0;
        // On Linux, each /proc/self/fd entry resolves through getCanonicalPath to the file it has
        // open, so a count above 0 means the reader left s.seq open.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().equals(seq.getCanonicalPath())) open++;
        assertEquals(0, open);
    }
}
