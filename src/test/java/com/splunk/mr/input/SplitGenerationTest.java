/*
 * Builds a virtual index over local files from JSON search arguments, runs VixSplitGenerator, and
 * gathers every split it offers. The first test checks which files survive the accept and ignore
 * patterns and the times read from their paths, tested against the search's time range. The second
 * test checks how many splits one large file yields with 1024-byte blocks, and that raising the
 * minimum split size to Long.MAX_VALUE brings this down to one.
 */
package com.splunk.mr.input;

import static org.junit.Assert.assertEquals;

import com.splunk.io.SearchOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Which files of a virtual index become splits, and how many splits each gives. */
public class SplitGenerationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<VixInputSplit> generate(Configuration conf, String index, String searchInfo) throws Exception {
        conf.set("fs.defaultFS", "file:///");
        // The args hold the search info, which carries _search_et and _search_lt when given,
        // together with the index definitions. Both are embedded into one JSON document stored in
        // the configuration.
        VirtualIndex.setSplunkArgs(conf, "{\"action\":\"search\",\"args\":{\"search\":{\"info\":[" + searchInfo + "]}},"
                + "\"conf\":{\"provider\":{},\"indexes\":[" + index + "]}}");
        final List<VixInputSplit> splits = new ArrayList<VixInputSplit>();
        // Messages written while generating go into a discarded byte buffer.
        new VixSplitGenerator(new SearchOutputStream(new ByteArrayOutputStream())).generateSplits(Job.getInstance(conf),
                new ObjectAcceptor<VixInputSplit>() {
                    @Override
                    public <T extends VixInputSplit> boolean accept(T split) {
                        splits.add(split);
                        return true;
                    }
                });
        return splits;
    }

    @Test
    public void prunesByPathTimeAndAcceptIgnoreRules() throws Exception {
        File root = tmp.getRoot();
        for (String f : new String[] {"2014/01/01/a.csv", "2014/01/02/b.csv", "2014/01/02/old.csv", "2014/01/02/b.tmp", "misc/c.csv"}) {
            FileUtils.writeStringToFile(new File(root, f), "x\n1\n", "UTF-8");
        }
        // Each "\\\\d" in the Java source is "\\d" in the JSON and \d in the regex. The three
        // groups capture the year, month and day directories, matching the yyyyMMdd format.
        String timeRegex = "/(\\\\d{4})/(\\\\d{2})/(\\\\d{2})/";
        String index = "{\"name\":\"t\",\"input.1.path\":\"" + root.getAbsolutePath() + "/...\","
                + "\"input.1.accept\":\"\\\\.csv$\",\"input.1.ignore\":\"old\","
                + "\"input.1.et.regex\":\"" + timeRegex + "\",\"input.1.et.format\":\"yyyyMMdd\",\"input.1.et.timezone\":\"UTC\","
                + "\"input.1.lt.regex\":\"" + timeRegex + "\",\"input.1.lt.format\":\"yyyyMMdd\",\"input.1.lt.timezone\":\"UTC\","
                + "\"input.1.lt.offset\":\"86400\"}";
        // 2014-01-02 12:00 UTC to 2014-01-02 13:00 UTC
        List<VixInputSplit> splits = generate(new Configuration(), index, "{\"_search_et\":\"1388664000\",\"_search_lt\":\"1388667600.5\"}");

        // A TreeMap keyed by file name makes the comparison independent of the order in which
        // splits are generated.
        Map<String, String> found = new TreeMap<String, String>();
        for (VixInputSplit s : splits) {
            found.put(s.getPath().getName(), s.getEarliestTime() + "-" + s.getLatestTime());
        }
        // a.csv lies outside the search range, old.csv is ignored, b.tmp not accepted; c.csv has no
        // time in its path and so is kept for any range.
        Map<String, String> expected = new TreeMap<String, String>();
        expected.put("b.csv", "1388620800-1388707200");
        // A path without a date keeps the full range from 0 to Long.MAX_VALUE.
        expected.put("c.csv", "0-" + Long.MAX_VALUE);
        assertEquals(expected, found);
    }

    @Test
    public void streamingKeepsOneSplitPerFile() throws Exception {
        File data = tmp.newFolder("big");
        StringBuilder sb = new StringBuilder("n\n");
        while (sb.length() < 5000) sb.append("0123456789\n");
        FileUtils.writeStringToFile(new File(data, "big.csv"), sb.toString(), "UTF-8");
        String index = "{\"name\":\"big\",\"input.1.path\":\"" + data.getAbsolutePath() + "/...\"}";

        Configuration conf = new Configuration();
        conf.setBoolean("fs.file.impl.disable.cache", true);
        conf.setLong("fs.local.block.size", 1024);
        assertEquals(5, generate(conf, index, "{}").size());

        // what SplunkMR's streaming search sets
        conf.setLong("mapreduce.input.fileinputformat.split.minsize", Long.MAX_VALUE);
        assertEquals(1, generate(conf, index, "{}").size());
    }
}
