package com.splunk.mr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How a split's record reader is chosen when streaming. */
public class RecordReaderChoiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstMatchingReaderWinsElseLineReader() throws Exception {
        File in1 = tmp.newFolder("in1");
        File in2 = tmp.newFolder("in2");
        File in3 = tmp.newFolder("in3");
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

        Map<String, String> bodies = StreamTestData.stream(new Configuration(), index, "*");

        assertEquals("{\"name\":\"alice\",\"age\":\"30\"}\n", bodies.get("rows.txt"));
        assertEquals("{\"name\":\"bob\",\"age\":\"25\"}\n", bodies.get("rows.csv"));
        assertEquals("line one\nline two\n", bodies.get("notes.log"));
        assertEquals("erin 33 Oslo\n", bodies.get("s.seq"));
        assertEquals("{\"name\":\"dave\",\"age\":52}\n", bodies.get("p.data"));
        assertEquals("erin 33 Oslo\n", bodies.get("s.dat"));
        assertEquals(6, bodies.size());
    }
}
