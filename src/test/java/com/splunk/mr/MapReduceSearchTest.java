/*
 * Runs end-to-end searches through the request handler on a one-node in-process YARN MapReduce
 * cluster, and also drives the output processor, job info and dispatch reaper directly.
 * startCluster packages the search executable as a tgz, writes two small log files and starts the
 * cluster; the temp dir, data dir and cluster are static state shared by the tests. Each search
 * builds a JSON request, empties the file system cache, runs the request through
 * StreamTestData.run and splits the chunked output into (stream_type, body) records that the
 * assertions compare per stream type. The output processor tests feed it completion events and
 * gzip result files directly.
 */
package com.splunk.mr;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.cache.MapCaches;
import com.splunk.mr.cache.integration.CacheEvent;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.cache.integration.CacheSplitListener;
import com.splunk.mr.input.VixInputSplit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Searches in MapReduce mode on one in-process mini YARN cluster, with the stand-in search process
 * (stubs/splunk-home/bin/splunk) as the data nodes' search, and the rules these searches rest on.
 */
public class MapReduceSearchTest {
    /**
     * Started once in startCluster and stopped in stopCluster, so the search tests all share one
     * cluster.
     */
    private static MiniMRYarnCluster cluster;
    /**
     * Root temp dir for the package, data, dispatch, cache and staging dirs; stopCluster deletes
     * it.
     */
    private static File dir;
    private static File data;

    @BeforeClass
    public static void startCluster() throws Exception {
        dir = Files.createTempDirectory("mr-search").toFile();

        // the stand-in home packaged as setup expects it: <product>/bin/splunk in <product>-<version>.tgz
        File bin = new File(dir, "pkg/splunk/bin");
        // Builds pkg/splunk/bin so that the archive root below is splunk/.
        bin.mkdirs();
        FileUtils.copyFileToDirectory(new File("stubs/splunk-home/bin/splunk"), bin);
        // The execute bit is set explicitly on the copy because the tasks run this file as the
        // search process.
        new File(bin, "splunk").setExecutable(true);
        // -C pkg with the entry splunk gives splunk/bin/splunk inside splunk-0.0.0-test.tgz, the
        // file each request names as splunk.setup.package; inheritIO shows tar's errors in the
        // test output.
        Process tar = new ProcessBuilder("tar", "-czf", new File(dir, "splunk-0.0.0-test.tgz").getPath(),
                "-C", new File(dir, "pkg").getPath(), "splunk").inheritIO().start();
        assertEquals(0, tar.waitFor());

        data = new File(dir, "data");
        writeEvents("web-1.log", "GET /a status=200", "GET /b status=404", "GET /c status=200");
        writeEvents("web-2.log", "GET /d status=200", "GET /e status=500");
        // The two files get modification times one hour apart (3600 * 1000 ms); in the mixed-mode
        // test web-1.log, the newer one, is the split that gets streamed.
        new File(data, "web-1.log").setLastModified(System.currentTimeMillis());
        new File(data, "web-2.log").setLastModified(System.currentTimeMillis() - 3600 * 1000L);

        Configuration conf = new Configuration();
        // Jobs read the data dir and write their results on the local file system instead of HDFS.
        conf.set("fs.defaultFS", "file:///");
        conf.set("yarn.app.mapreduce.am.staging-dir", new File(dir, "staging").getAbsolutePath());
        // The JVMs the node manager starts get --add-opens for java.lang through JDK_JAVA_OPTIONS,
        // which newer JDKs need for reflective access into that package.
        conf.set("yarn.nodemanager.admin-env", "JDK_JAVA_OPTIONS=--add-opens=java.base/java.lang=ALL-UNNAMED");
        // One node manager, so the cleanup test expects exactly one row.
        cluster = new MiniMRYarnCluster("mr-search", 1);
        cluster.init(conf);
        cluster.start();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        // The null check covers a startCluster that failed before the cluster was built;
        // deleteQuietly ignores deletion errors.
        if (cluster != null) cluster.stop();
        FileUtils.deleteQuietly(dir);
    }

    private static void writeEvents(String name, String... events) throws Exception {
        // Each event becomes one line ending in "\n"; commons-io creates the data dir on the first
        // write.
        FileUtils.writeLines(new File(data, name), java.util.Arrays.asList(events), "\n");
    }

    /**
     * Uses the sid as the summary id, so each such search has its own summary and shares no cache
     * with other searches.
     */
    private static List<String[]> search(String sid, String mode, String remoteSearch, String reduceSearch,
                                         String extraProvider) throws Exception {
        return search(sid, sid, mode, remoteSearch, reduceSearch, extraProvider);
    }

    /**
     * Runs one search request and returns its chunked output as records; callers share a summaryId
     * to make a later search read an earlier one's cache.
     */
    private static List<String[]> search(String sid, String summaryId, String mode, String remoteSearch,
                                         String reduceSearch, String extraProvider) throws Exception {
        // Search head dispatch dir, passed as splunk.search.dispatch.path; the failed-search test
        // reads remote logs back from it.
        File shDispatch = new File(dir, "shdispatch/" + sid);
        shDispatch.mkdirs();
        new File(shDispatch, "alive.token").createNewFile();

        // Values are concatenated without JSON escaping, so the searches must not contain quotes
        // or backslashes. A null reduceSearch leaves _reduce_search out. extraProvider is appended
        // after the fixed provider keys, so it must start with a comma, for example
        // ",\"splunk.search.mr.poll\":\"0\"".
        String request = "{\"action\":\"search\",\"args\":{\"search\":{\"mode\":\"" + mode + "\",\"info\":[{"
                + "\"_sid\":\"" + sid + "\",\"_remote_search\":\"" + remoteSearch + "\","
                + (reduceSearch == null ? "" : "\"_reduce_search\":\"" + reduceSearch + "\",")
                + "\"summary_id\":\"" + summaryId + "\",\"_ppc.user\":\"admin\",\"_ppc.app\":\"search\"}]}},"
                + "\"conf\":{\"provider\":{\"family\":\"hadoop\",\"splunk.search.provider\":\"mini\","
                + "\"splunk.home.hdfs\":\"" + new File(dir, "hdfs-home").getAbsolutePath() + "\","
                + "\"splunk.home.datanode\":\"" + new File(dir, "dn-home").getAbsolutePath() + "\","
                + "\"splunk.setup.package\":\"" + new File(dir, "splunk-0.0.0-test.tgz").getAbsolutePath() + "\","
                + "\"splunk.setup.onsearch\":\"true\",\"splunk.search.mr.poll\":\"200\","
                + "\"splunk.search.dispatch.path\":\"" + shDispatch.getAbsolutePath() + "\"" + extraProvider + "},"
                + "\"indexes\":[{\"name\":\"web\",\"input.1.path\":\"" + data.getAbsolutePath() + "/...\"}]}}";

        // a search head runs each search in a new process, and the search reads its settings back
        // from the cached file system's conf (fs.getConf()): start each one with an empty cache
        FileSystem.closeAll();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A copy of the cluster's config, so settings from this run never change the cluster's own
        // conf.
        StreamTestData.run(new Configuration(cluster.getConfig()), request, out);
        return records(out.toByteArray());
    }

    /**
     * The chunked records as {stream_type, body}; a record without header keeps the last type.
     */
    private static List<String[]> records(byte[] out) throws Exception {
        // Chunks before any stream_type header get the type "". For example, headers report, none,
        // raw give the types report, report, raw.
        List<String[]> result = new ArrayList<String[]>();
        String type = "";
        for (StreamTestData.Chunk c : StreamTestData.readChunks(out)) {
            if (c.header != null && c.header.get("stream_type") != null)
                type = c.header.get("stream_type").toString();
            result.add(new String[] {type, c.body});
        }
        return result;
    }

    /**
     * Concatenates, in order, the bodies of all records of one type; it returns "" when there are
     * none, which tests use to assert that a stream was absent.
     */
    private static String body(List<String[]> records, String type) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : records) {
            if (r[0].equals(type)) sb.append(r[1]);
        }
        return sb.toString();
    }

    @Test(timeout = 300000)
    public void reportSearchReturnsTheReducedRowsOfTheSearchProcess() throws Exception {
        // Five events: status 200 on /a, /c and /d, 404 on /b and 500 on /e. The map tasks give
        // 200,2 and 404,1 for web-1.log and 200,1 and 500,1 for web-2.log, and the reduce adds 2 +
        // 1 to get 200,3.
        List<String[]> records = search("report_1", "report", "search * | stats count by status",
                "stats count by status", "");

        // map tasks count per file, the reduce task merges the counts
        assertEquals("status,count\n200,3\n404,1\n500,1\n", body(records, "report"));
        assertEquals("", body(records, "raw"));
    }

    @Test(timeout = 300000)
    public void zeroPollIntervalAndSplitCountTakeTheDefaults() throws Exception {
        // There is no reduce search, and poll and maxsplits are both 0.
        List<String[]> records = search("zero_1", "report", "search * | stats count by status", null,
                ",\"splunk.search.mr.poll\":\"0\",\"splunk.search.mr.maxsplits\":\"0\"");

        // one job over both files, each map task counting its own file
        assertEquals(java.util.Arrays.asList("200,1", "200,2", "404,1", "500,1", "status,count", "status,count"),
                lines(body(records, "report")));
    }

    @Test(timeout = 300000)
    public void mixedSearchStreamsFirstThenReturnsRowsOfTheOtherSplitsOnce() throws Exception {
        // after the first split no raw data is streamed, so the second one comes from its map task
        List<String[]> records = search("mixed_1", "mixed", "search status=200", null,
                ",\"splunk.search.mixedmode.maxstream\":\"1\"");

        // The raw stream carries all three events of web-1.log, including the 404 one, unfiltered
        // by status=200.
        assertEquals("GET /a status=200\nGET /b status=404\nGET /c status=200\n", body(records, "raw"));
        String report = body(records, "report");
        assertTrue(report, report.startsWith("_raw,"));
        assertTrue(report, report.contains("GET /d status=200,"));
        // Only web-2.log's matching event is in the report: /e fails the filter, and /a shows that
        // the streamed split is not reported a second time.
        assertFalse(report, report.contains("/a") || report.contains("/e"));
    }

    @Test(timeout = 300000)
    public void repeatedSearchIsAnsweredFromTheCache() throws Exception {
        // the cache is in its default place, <splunk.home.hdfs>/cache: the search head's caches take
        // their settings from the file system's configuration, the first search's in this JVM
        String cache = ",\"splunk.search.cache.write\":\"true\"";
        // Different sids with the same summary id: the second search finds the summary that the
        // first search wrote.
        List<String[]> first = search("cached_1", "summary_1", "report", "search * | stats count by status", null, cache);
        List<String[]> second = search("cached_2", "summary_1", "report", "search * | stats count by status", null, cache);

        // the first search stages and compacts each split's result; the second runs no map task
        assertEquals("", body(first, "report_cache"));
        // The second search answers only from the cache, with no report stream at all.
        assertEquals("", body(second, "report"));
        assertEquals(lines(body(first, "report")), lines(body(second, "report_cache")));
        assertTrue(body(first, "report"), body(first, "report").contains("404,1"));

        // results that cannot be read from the cache are searched by MapReduce again
        for (File results : FileUtils.listFiles(new File(dir, "hdfs-home/cache"), new String[] {"gz"}, true)) {
            assertTrue(results.delete());
        }
        List<String[]> third = search("cached_3", "summary_1", "report", "search * | stats count by status", null, cache);
        assertEquals(lines(body(first, "report")), lines(body(third, "report")));
    }

    private static List<String> lines(String body) {
        // Sorted so that comparisons ignore row order; split drops trailing empty strings, so a
        // final newline adds no line.
        List<String> lines = new ArrayList<String>(java.util.Arrays.asList(body.split("\n")));
        java.util.Collections.sort(lines);
        return lines;
    }

    @Test(timeout = 300000)
    public void failedSearchProcessFailsTheSearchAndItsErrorReachesTheDispatchDir() throws Exception {
        try {
            // With one map attempt the failing task is not retried, so the job fails after its
            // first failure.
            search("failed_1", "report", "search * | nosuchcommand", null,
                    ",\"mapreduce.map.maxattempts\":\"1\"");
            fail("the search should fail");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("state=FAILED"));
        }
        // The search process's log is copied into remote_logs under the search head dispatch dir
        // that the request passed.
        File log = new File(dir, "shdispatch/failed_1/remote_logs/erp_mini_splunk.search.log");
        assertTrue(FileUtils.readFileToString(log, "UTF-8").contains("Unknown search command 'nosuchcommand'"));
    }

    @Test(timeout = 300000)
    public void erpadminCleanupDeletesTheDataNodeHomeOnEachNode() throws Exception {
        // A data node home in the state an installed package leaves it: a splunk/bin dir and a
        // .installed marker named after the package.
        File dn = new File(dir, "erpadmin/dn");
        new File(dn, "splunk/bin").mkdirs();
        new File(dn, "splunk-0.0.0-test.tgz.installed").createNewFile();
        // A searchpipe request whose pipeline is the single erpadmin processor with action=cleanup
        // and location=tasktrackers; it has no indexes and needs no data.
        String request = "{\"action\":\"searchpipe\",\"args\":{\"search\":{\"mode\":\"report\",\"info\":[{"
                + "\"_sid\":\"erpadmin_1\",\"_remote_search\":\"| erpadmin action=cleanup location=tasktrackers\"}],"
                + "\"search_pipeline\":[{\"type\":\"processor\",\"name\":\"erpadmin\","
                + "\"search_string\":\"action=cleanup location=tasktrackers\",\"args\":["
                + "{\"type\":\"option\",\"raw\":\"action=cleanup\",\"name\":\"action\",\"value\":\"cleanup\"},"
                + "{\"type\":\"option\",\"raw\":\"location=tasktrackers\",\"name\":\"location\",\"value\":\"tasktrackers\"}]}]}},"
                + "\"conf\":{\"provider\":{\"family\":\"hadoop\",\"splunk.search.provider\":\"mini\","
                + "\"splunk.home.hdfs\":\"" + new File(dir, "erpadmin/hdfs-home").getAbsolutePath() + "\","
                + "\"splunk.home.datanode\":\"" + dn.getAbsolutePath() + "\","
                + "\"splunk.setup.package\":\"" + new File(dir, "splunk-0.0.0-test.tgz").getAbsolutePath() + "\"},"
                + "\"indexes\":[]}}";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamTestData.run(new Configuration(cluster.getConfig()), request, out);

        // one row per node, from the cleanup job's task completion events
        String report = body(records(out.toByteArray()), "report");
        // One row for the single node: location is any comma-free value, the status is SUCCEEDED,
        // the provider is mini and the task is the job's first map task.
        assertTrue(report, report.matches("action,directory,location,status,provider,taskId\n"
                + "delete," + dn.getAbsolutePath() + ",[^,]+,SUCCEEDED,mini,task_\\w+_m_000000\n"));
        assertFalse(dn.exists());
    }

    @Test(timeout = 30000)
    public void completionEventIsReadOnceWhenItsResultFileAppears() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passes the output processor package-private _conf and _fs fields that the test reuses to
        // build the result paths.
        OutputProcessor op = startOutputProcessor("op-dispatch", out);
        Configuration conf = op._conf;
        FileSystem fs = op._fs;

        AsyncMRJob job = new AsyncMRJob(conf, "op");
        // Task 3 succeeds and task 4 fails; only task 3 should produce output.
        op.accept(new JobSubmitter.CompletionEvent(job, event(3, TaskCompletionEvent.Status.SUCCEEDED), true));
        op.accept(new JobSubmitter.CompletionEvent(job, event(4, TaskCompletionEvent.Status.FAILED), true));
        // Gives the processor time to take the event while the result file is still absent.
        Thread.sleep(300);

        // the result file appears after its completion event
        Path result = new Path(SplunkMR.getHDFSDispatchHome(conf), SplunkMR.getJobFilename("m", 3));
        Path part = new Path(SplunkMR.getHDFSDispatchHome(conf), "part-m-00003");
        // The result is written to a .0.tmp name and then renamed, so the final file appears
        // complete at once; an empty part-m-00003 sits beside it.
        Path tmp = new Path(result.getParent(), result.getName() + ".0.tmp");
        OutputStream gz = new GZIPOutputStream(fs.create(tmp));
        gz.write("split-3\ncount\n5\n".getBytes(StandardCharsets.UTF_8));
        gz.close();
        fs.create(part).close();
        fs.rename(tmp, result);

        // NoMoreEvents ends the event stream, so waitForCompletion can return once task 3's file
        // has been read.
        op.accept(new CacheEvent.NoMoreEvents());
        op.waitForCompletion();

        assertEquals(null, op.getError());
        // The file held "split-3\ncount\n5\n", and its first line does not reach the report
        // stream.
        assertEquals("count\n5\n", body(records(out.toByteArray()), "report"));
        // After reading, both the result file and its part file are deleted.
        assertFalse(fs.exists(result));
        assertFalse(fs.exists(part));
    }

    @Test(timeout = 30000)
    public void stopWhileWaitingForReportsIsNoError() throws Exception {
        OutputProcessor op = startOutputProcessor("op-stopped", new ByteArrayOutputStream());
        Thread.sleep(300);

        // a job submitter whose job fails to start stops the output processor
        assertFalse(op.accept(null));
        op.waitForCompletion();

        assertEquals(null, op.getError());
    }

    @Test(timeout = 30000)
    public void resultWorkerFailingDuringWaitForCompletionEndsItWithTheError() throws Exception {
        // the output fails a moment after the result was handed to a worker
        OutputProcessor op = startOutputProcessor("op-failing", new ByteArrayOutputStream() {
            // flush waits one second and then throws, so the failure happens while the worker is
            // writing and waitForCompletion is already waiting.
            @Override
            public void flush() throws IOException {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                throw new IOException("output closed");
            }
        });
        // Here the result file is in place before its completion event arrives, so no waiting for
        // the file is involved.
        Path result = new Path(SplunkMR.getHDFSDispatchHome(op._conf), SplunkMR.getJobFilename("m", 3));
        OutputStream gz = new GZIPOutputStream(op._fs.create(result));
        gz.write("split-3\ncount\n5\n".getBytes(StandardCharsets.UTF_8));
        gz.close();

        op.accept(new JobSubmitter.CompletionEvent(new AsyncMRJob(op._conf, "op"), event(3, TaskCompletionEvent.Status.SUCCEEDED), true));
        op.waitForCompletion();

        // getError() is wrapped in String.valueOf so that a null error fails the assertion with
        // the message "null" instead of throwing.
        assertTrue(String.valueOf(op.getError()), String.valueOf(op.getError()).contains("output closed"));
    }

    /** A started report mode output processor over the dispatch dir dispatch, writing to out. */
    private static OutputProcessor startOutputProcessor(String dispatch, OutputStream out) throws Exception {
        Configuration conf = new Configuration();
        conf.set("fs.defaultFS", "file:///");
        conf.set(SplunkMR.CONF_DISPATCH_DIR, new File(dir, dispatch).getAbsolutePath());
        // FileSystem.get returns the cached local instance for this conf.
        FileSystem fs = FileSystem.get(conf);
        OutputProcessor op = new OutputProcessor(fs, new SearchOutputStream(out), conf, "report", MapCaches.create(fs));
        // A listener that does nothing, since these tests never read from the cache.
        op.setCacheSplitListener(new CacheSplitListener() {
            public void gotCachedSplit(VixInputSplit split, CacheKey cacheKey) {}
            public void onCacheReadSuccess(CacheKey cacheKey) {}
            public void onCacheReadFailure(CacheKey cacheKey) {}
            public void doneCacheReading() {}
        });
        // Started before being returned, so callers only have to hand it events.
        op.start();
        return op;
    }

    @Test
    public void jobInfoReadsTheCompletionEventsOfItsJob() throws Exception {
        final TaskCompletionEvent[] events = {event(3, TaskCompletionEvent.Status.SUCCEEDED)};
        JobInfo info = new JobInfo();
        // The overridden method returns the one event for startFrom 0 and none after it, which
        // shows that JobInfo passes startFrom through to its job.
        info._job = new AsyncMRJob(new Configuration(), "events") {
            @Override
            public TaskCompletionEvent[] getTaskCompletionEvents(int startFrom) {
                return startFrom == 0 ? events : new TaskCompletionEvent[0];
            }
        };

        assertEquals(1, info.getTaskCompletionEvents(0).length);
        assertEquals(0, info.getTaskCompletionEvents(1).length);
    }

    private static TaskCompletionEvent event(int task, TaskCompletionEvent.Status status) {
        // The task number fills the last digit of the six-digit task field, so only 0 to 9 give
        // valid IDs; for example, 3 gives attempt_1_0001_m_000003_0.
        TaskAttemptID id = TaskAttemptID.forName("attempt_1_0001_m_00000" + task + "_0");
        // The event ID and the index within the job are both the task number; the event is a map
        // event with a fixed tracker URL.
        return new TaskCompletionEvent(task, id, task, true, status, "http://localhost/");
    }

    @Test
    public void dispatchReapingKeepsRunningSearchesAndDeletesFinishedOnes() throws Exception {
        File local = new File(dir, "reaper/local");
        File hdfs = new File(dir, "reaper/hdfs");
        // Twice the reaper's default maximum age, so anything with this time counts as old.
        long old = System.currentTimeMillis() - 2 * DispatchReaper.DEFAULT_MAX_AGE_MS;
        for (String sid : new String[] {"current", "finished", "active_elsewhere"}) {
            new File(hdfs, sid).mkdirs();
        }
        new File(local, "current").mkdirs();
        // current and finished are old and active_elsewhere is recent; only current also has a
        // local dispatch dir.
        new File(hdfs, "current").setLastModified(old);
        new File(hdfs, "finished").setLastModified(old);

        new DispatchReaper(FileSystem.getLocal(new Configuration()), new Path(hdfs.getAbsolutePath()), local).run();

        // current is kept because of its local dir, active_elsewhere because it is recent, and
        // finished goes because it is old with no local dir.
        assertTrue(new File(hdfs, "current").exists());
        assertTrue(new File(hdfs, "active_elsewhere").exists());
        assertFalse(new File(hdfs, "finished").exists());

        // on a data node only the search process dirs of tasks that ended long ago go
        File dnDispatch = new File(dir, "reaper/dn");
        new File(dnDispatch, "SplunkMR_attempt_running").mkdirs();
        new File(dnDispatch, "SplunkMR_attempt_old").mkdirs();
        new File(dnDispatch, "other").mkdirs();
        // Both are old, but only the SplunkMR_attempt_ prefixed one is a search process dir that
        // the cleanup may remove; the recent prefixed one stays.
        new File(dnDispatch, "SplunkMR_attempt_old").setLastModified(old);
        new File(dnDispatch, "other").setLastModified(old);

        DispatchReaper.cleanupLocalDispatchDir(dnDispatch, 0);

        assertTrue(new File(dnDispatch, "SplunkMR_attempt_running").exists());
        assertFalse(new File(dnDispatch, "SplunkMR_attempt_old").exists());
        assertTrue(new File(dnDispatch, "other").exists());
    }
}
