/*
 * Streams CSV-like files of a local virtual index through SimpleCSVRecordReader with
 * StreamTestData and compares each file's output. The output is one JSON object per row, with only
 * the fields that match the given pattern. The first test covers comma and tab files, quoted
 * separators, a backslash-escaped comma and the excel dialect's doubled quotes. The second spreads
 * one file over several small blocks and expects every data row exactly once and the header row
 * never.
 */
package com.splunk.mr.input;

import static org.junit.Assert.assertEquals;

import com.splunk.mr.StreamTestData;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleCSVRecordReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String index(File dir) {
        // The path ends in "/..." so that every file under the directory belongs to the index.
        return "{\"name\":\"csv\",\"input.1.path\":\"" + dir.getAbsolutePath() + "/...\",\"recordreader\":\"SimpleCSVRecordReader\"}";
    }

    @Test
    public void dialectsQuotesAndShortRows() throws Exception {
        File dir = tmp.newFolder("d");
        FileUtils.writeStringToFile(new File(dir, "a.csv"), "id,text,extra\n1,\"a, b\",x\n2,back\\,slash\n", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "b.tsv"), "id\ttext\n3\t\"tab\tinside\"\n", "UTF-8");
        File excel = tmp.newFolder("excel");
        FileUtils.writeStringToFile(new File(excel, "c.csv"), "id,text\n4,\"say \"\"hi\"\"\"\n", "UTF-8");

        // The pattern "id,te*" keeps id and text but drops extra. That is why row 1's third value
        // "x" is absent, and row 2, which has no third value, looks the same.
        Map<String, String> bodies = StreamTestData.stream(new Configuration(), index(dir), "id,te*");
        assertEquals("{\"id\":\"1\",\"text\":\"a, b\"}\n{\"id\":\"2\",\"text\":\"back,slash\"}\n", bodies.get("a.csv"));
        assertEquals("{\"id\":\"3\",\"text\":\"tab\\tinside\"}\n", bodies.get("b.tsv"));

        // The index JSON has a single closing brace, so this inserts the dialect setting as its
        // last property.
        String excelIndex = index(excel).replace("}", ",\"recordreader.csv.dialect\":\"excel\"}");
        assertEquals("{\"id\":\"4\",\"text\":\"say \\\"hi\\\"\"}\n", StreamTestData.stream(new Configuration(), excelIndex, "*").get("c.csv"));
    }

    @Test
    public void headerIsSkippedOnlyInTheFirstSplit() throws Exception {
        File dir = tmp.newFolder("split");
        StringBuilder csv = new StringBuilder("n,sq\n");
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            csv.append(i).append(',').append(i * i).append('\n');
            expected.append("{\"n\":\"").append(i).append("\",\"sq\":\"").append(i * i).append("\"}\n");
        }
        FileUtils.writeStringToFile(new File(dir, "big.csv"), csv.toString(), "UTF-8");
        Configuration conf = new Configuration();
        // Disabling the file system cache makes the 1024-byte block size below take effect on a
        // new instance rather than on a cached one.
        conf.setBoolean("fs.file.impl.disable.cache", true);
        conf.setLong("fs.local.block.size", 1024);

        // The 300 rows take about 2.5 KB, so the file spans several blocks. Matching the exact
        // expected text shows that "n,sq" is not emitted again by later splits.
        assertEquals(expected.toString(), StreamTestData.stream(conf, index(dir), "*").get("big.csv"));
    }
}
