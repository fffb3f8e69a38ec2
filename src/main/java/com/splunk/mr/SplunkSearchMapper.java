/*
 * Runs one Hadoop map task by piping the split's records into a local splunkd search process and
 * storing what it prints in the filesystem. setup prepares the Splunk installation and bundle once
 * per JVM. runImpl opens gzip result and plain error files, starts the process, streams input to
 * its stdin through the base mapper, and waits for it to exit. On success it renames the temporary
 * files, may write to the cache, and emits the split id with the result path. cleanup destroys the
 * process and may copy the dispatch directory to HDFS.
 */
package com.splunk.mr;

import com.splunk.fs.FSUtil;
import com.splunk.io.SearchOutputStream;
import com.splunk.mr.cache.MapCache;
import com.splunk.mr.input.TimeRange;
import com.splunk.mr.input.VirtualIndex;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.util.StrUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SplunkSearchMapper extends SplunkBaseMapper {
    private static Logger gLogger = Logger.getLogger(SplunkSearchMapper.class);

    /**
     * Static, so it is shared by every mapper in the JVM and guarded by the synchronized
     * ensureSplunkdEnv.
     */
    protected static boolean _setupDone = false;
    /**
     * Null until startSplunkProcess runs; cleanup and the stderr handling in runImpl use null to
     * mean no process was started.
     */
    protected SplunkdProcess _splunkProcess = null;
    protected String _searchId = null;

    /**
     * If either setup step throws, _setupDone stays false, so the next mapper in this JVM retries
     * the whole setup.
     */
    private synchronized static void ensureSplunkdEnv(Configuration conf) throws IOException, InterruptedException {

        if (_setupDone)
            return;

        // Set up splunk and the bundle only once per JVM.
        SetupCommandHandler.setupSplunk(conf);
        BundleReplicationCommandHandler.setupBundle(conf);

        _setupDone = true;
    }

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);

        gLogger.setLevel(Level.INFO);
        long startTime = System.currentTimeMillis();
        Configuration conf = context.getConfiguration();

        // CONF_DN_HOME must be set before ensureSplunkdEnv, so the setup steps install into the
        // job-local hunk directory.
        if (SplunkMR.useProxy(conf)) {
            // SPLUNK_HOME lives under the local job dir.
            File localJobDir = SplunkMR.getLocalJobDir(context);
            File splunkHome = new File(localJobDir, "hunk");
            gLogger.info("local job dir=" + localJobDir.getAbsolutePath() + " SPLUNK_HOME=" + splunkHome.getAbsolutePath());
            conf.set(SplunkMR.CONF_DN_HOME, splunkHome.getAbsolutePath());
        }

        ensureSplunkdEnv(conf);

        gLogger.info("Ensuring Hunk is setup correctly took elapsed_ms=" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Uses the virtual index's own search when the split names an index that defines one, and
     * otherwise the job's map search. Example: "search * | stats count" is trimmed, its first 10
     * characters are dropped, and it becomes "stdin |  stats count".
     */
    public static String getSearchToRun(Configuration conf, InputSplit inputSplit) {
        String search2run = conf.get(SplunkMR.CONF_SEARCH_MAP);

        if (!(inputSplit instanceof VixInputSplit)) {
            return search2run;
        }

        VixInputSplit vixSplit = (VixInputSplit) inputSplit;

        if (vixSplit.getFields().containsKey("index")) {
            String vixName = vixSplit.getFields().get("index");

            VirtualIndex vix = VirtualIndex.parseIndex(conf, vixName);

            if (vix != null && vix.getSearch() != null) {
                search2run = vix.getSearch();
            }
        }

        // Get rid of leading 'search * |' if one is provided.
        search2run = search2run.trim();
        if (search2run.startsWith("search * |")) {
            search2run = search2run.substring(10);
        }

        // provide a data source for the search.
        search2run = "stdin | " + search2run;

        return search2run;
    }

    /**
     * Quotes a value only when it contains a comma or double quote, doubling inner quotes, so a"b
     * becomes "a""b".
     */
    private static String csvEscape(String str) {
        if (str.indexOf(',') > -1 || str.indexOf('"') > -1) {
            return "\"" + str.replaceAll("\"", "\"\"") + "\"";
        }
        return str;
    }

    /**
     * Must run after _searchId is set, since it is written as _sid. Removes connection and auth
     * keys and adds the sid, search text and bundle path. It then writes one header row of keys
     * and one row of values. Both loops walk the same unmodified map, so the columns line up. A
     * missing file is only logged, and the map is still returned.
     */
    protected Map<String, Object> writeInfoCsv(Configuration conf, File path, String search) {
        Map<String, Object> search_info = VirtualIndex.getSearchInfo(conf);
        if (search_info == null) {
            return null;
        }

        path.getParentFile().mkdirs();

        search_info.remove("_splunkd_port");
        search_info.remove("_splunkd_protocol");
        search_info.remove("_splunkd_uri");
        search_info.remove("_query_finished");
        search_info.remove("_auth_token");
        search_info.remove("_remote_search");
        search_info.remove("_timestamp");
        search_info.put("_sid", _searchId);
        search_info.put("_search", search);
        search_info.put("_ppc.bs", BundleReplicationCommandHandler.getDNBundlePath(conf));

        PrintStream bos = null;
        try {
            bos = new PrintStream(new FileOutputStream(path));
            boolean first = true;
            for (String key : search_info.keySet()) {
                if (!first) bos.print(",");
                bos.print(csvEscape(key));
                first = false;
            }
            bos.println();
            
            first = true;
            for (Object val : search_info.values()) {
                if (!first) bos.print(",");
                bos.print(csvEscape(val.toString()));
                first = false;
            }
        } catch (FileNotFoundException e) {
            gLogger.error(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(bos);
        }

        return search_info;
    }

    protected void startSplunkProcess(Context context, Writer stdout, Writer stderr) throws IOException {
        // The id is built from the task attempt, so each attempt gets its own dispatch directory.
        _searchId = "SplunkMR_" + context.getTaskAttemptID().toString();
        Configuration conf = context.getConfiguration();
        String search2run = getSearchToRun(conf, (VixInputSplit) context.getInputSplit());
        String reduceSearch = conf.get(SplunkMR.CONF_SEARCH_REDUCE);
        String splunk_home = SplunkMR.getDNSplunkHome(conf).toString();

        // The search text reaches the process here, through info.csv's _search column. Unlike
        // createProcess, no --search argument is passed. The _ppc.user and _ppc.app values read
        // below also come from this map.
        Map<String, Object> info = writeInfoCsv(conf,
                new File(SplunkdProcess.getDispatchDir(splunk_home, _searchId), "info.csv"), search2run);

        ArrayList<String> args = new ArrayList<String>(10);

        args.add("search");
        args.add("--streaming");
        // Reduce mode is enabled only when the job defines a reduce search.
        if (reduceSearch != null) {
            args.add("--runReduce=true");
        }
        args.add("--annotateMessages=true");
        args.add("--outCsv");
        args.add("--pro");
        args.add("--user=" + info.get("_ppc.user"));
        args.add("--app=" + info.get("_ppc.app"));
        args.add("--roles=admin");
        args.add("--maxout=0");
        args.add("--maxbuckets=0");
        args.add("--id=" + _searchId);

        // Cleanup dispatch entries and unused explored apps.
        if (new Random().nextDouble() < 0.05) {
            DispatchReaper.cleanupLocalDispatchDir(SplunkdProcess.getDispatchDir(splunk_home, ""), 0);
            SetupCommandHandler.cleanupToDeleteDnHomeDirs(SplunkMR.getDNSplunkHome(conf).getParentFile());
        }

        // The process starts at once, and its output threads begin copying into the given writers.
        this._splunkProcess = new SplunkdProcess(splunk_home, stdout, stderr, args.toArray(new String[0]));
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        // Nothing to collect if runImpl failed before the process was started.
        if (_splunkProcess == null) {
            return;
        }
        
        Configuration conf = context.getConfiguration();

        // close descriptors, and destroy splunk process
        _splunkProcess.destroy();

        // getExitCode is still Integer.MIN_VALUE if waitFor never completed, which is not 0, so an
        // interrupted run is also collected.
        boolean collect = (_splunkProcess.getExitCode() != 0) ||
                          (StrUtil.parseBoolean(conf.get(SplunkMR.CONF_SEARCH_DEBUG), false));

        // copy dispatch dir to hdfs if required.
        if (collect) {
            FileSystem fs = FileSystem.get(conf);
            Path dispatchDirs = new Path(SplunkMR.getHDFSDispatchHome(conf), "dispatch_dirs");

            if (!fs.exists(dispatchDirs)) {
                fs.mkdirs(dispatchDirs);
            }

            try {
                // Copy failures are only logged, so the local dispatch directory is still removed
                // below.
                FSUtil.copy(_splunkProcess.getDispatchDir(_searchId), fs, dispatchDirs, conf, true);
            } catch (Exception e) {
                gLogger.error(e.getMessage(), e);
            }
        }

        // always cleanup locally to save space.
        _splunkProcess.cleanupDispatchDir(_searchId);

        super.cleanup(context);
    }

    /**
     * Applied to stream errors while feeding splunkd stdin. It waits for the process, and if it
     * exited with 0 the write error is treated as a normal end of input. Any other exit code
     * rethrows the original exception.
     */
    private class AbsorbExceptionIfGracefulSplunkdTermination implements SplunkBaseMapper.StreamExceptionHandler {
        @Override
        public void handle(IOException e) throws InterruptedException, IOException {
            int exitCode = _splunkProcess.waitFor();

            boolean gracefulTermination = (exitCode == 0);
            if (!gracefulTermination) {
                throw e;
            }
        }
    }

    @Override
    protected void runImpl(Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();

        VixInputSplit inputsplit = (VixInputSplit) context.getInputSplit();
        FileSystem fs = FileSystem.get(conf);
        MapCache cache = MapCache.create(SplunkMR.getCacheFs(fs, conf, SplunkMR.getTopLevelCacheDir(conf)),
                                         SplunkMR.getHDFSCacheDir(conf, inputsplit));

        Path outputPath = SplunkMR.getHDFSDispatchHome(conf);
        int tid = context.getTaskAttemptID().getTaskID().getId();
        Path resultPath = new Path(outputPath, SplunkMR.getJobFilename("m", tid));
        Path errorPath = new Path(outputPath, SplunkMR.getJobFilename("err-m", tid));
        // The attempt id in the temporary names keeps concurrent attempts of the same task apart,
        // e.g. attempt 1 writes <name>.1.tmp. Only a successful attempt renames its file to the
        // final name.
        Path resultPathTmp = new Path(resultPath.getParent(), resultPath.getName() + "." + context.getTaskAttemptID().getId() + ".tmp");
        Path errorPathTmp = new Path(errorPath.getParent(), errorPath.getName() + "." + context.getTaskAttemptID().getId() + ".tmp");
        boolean writeToCache = SplunkMR.writeToCache(conf);
        boolean readFromCache = false;
        if (!readFromCache) {
            long time = System.currentTimeMillis();
            // Values outside 1 to 100 fall back to 3.
            short replication = (short) conf.getInt("splunk.search.mr.mapper.output.replication", 3);
            if (replication < 1 || replication > 100) {
                replication = 3;
            }
            {
                // Values outside 0 to 9, the valid deflate levels, fall back to 2.
                int tmp = conf.getInt("splunk.search.mr.mapper.output.gzlevel", 2);
                if (tmp < 0 || tmp > 9) {
                    tmp = 2;
                }
                final int compressionLevel = tmp;
                // The instance initializer sets the level on the protected Deflater, because
                // GZIPOutputStream has no level constructor. The buffer is 65535 bytes.
                DeflaterOutputStream gzOut = new GZIPOutputStream(fs.create(resultPathTmp, replication), 0xffff) {{
                    def.setLevel(compressionLevel);
                }};

                Writer searchStdout = new OutputStreamWriter(gzOut);
                Writer searchStderr = new OutputStreamWriter(fs.create(errorPathTmp, replication));

                try {
                    // The first line of every result file is the split id, ahead of the search
                    // output.
                    searchStdout.write(inputsplit.getSplitId() + "\n");
                    startSplunkProcess(context, searchStdout, searchStderr);

                    gLogger.info("_splunkProcess.getStdin()=" + _splunkProcess.getStdin());
                    SearchOutputStream chunkedOut = new SearchOutputStream(_splunkProcess.getStdin());
                    // The output stream and handler must be installed before super.runImpl, which
                    // writes each record to splunkd stdin through them.
                    setOutputStream(chunkedOut);
                    setStreamExceptionHandler(new AbsorbExceptionIfGracefulSplunkdTermination());
                    super.runImpl(context);

                    // waitFor closes stdin and joins both copy threads, so all output is in the
                    // writers before they are closed.
                    int rv = _splunkProcess.waitFor();
                    gLogger.info(String.format("Processed records=%d, bytes=%d, return_code=%d, elapsed_ms=%d",
                                               _stats.records, _stats.bytes, rv, System.currentTimeMillis() - time));

                    searchStdout.close();
                    searchStderr.close();
                    
                    if (rv != 0) {
                        throw new IOException(String.format("Search process failed to exit cleanly. Return code=%d", rv) + ".");
                    }

                    if (_splunkProcess.hasStdoutError()) {
                        // An exit code of 0 is not enough: a failed copy of stdout into the result
                        // file also fails the task before the rename.
                        throw _splunkProcess.getStdoutError();
                    }

                    fs.rename(resultPathTmp, resultPath);

                    TimeRange searchTimeRange = TimeRange.createSearchTimeRange(conf);
                    // Results are cached only for splits inside the search's time range.
                    if (writeToCache && inputsplit.isWithinTimeRange(searchTimeRange)) {
                        long now = System.currentTimeMillis();
                        SplunkMR.writeCacheResult(cache, inputsplit, conf, resultPath);
                        chunkedOut.addMetric("cache.write.bytes", System.currentTimeMillis() - now, 1);
                        chunkedOut.addCountMetric("cache.write.bytes", _stats.bytes, _stats.bytes);
                    }
                } finally {
                    // Repeats the closes for failure paths; closing an already closed writer has
                    // no effect.
                    searchStdout.close();
                    searchStderr.close();

                    // The stderr file is kept only if splunkd was started and wrote something or
                    // the copy failed.
                    if (_splunkProcess == null || _splunkProcess.getStderrBytesCopied() == 0L && !_splunkProcess.hasStderrError()) {
                        // delete empty err file.
                        fs.delete(errorPathTmp, false);
                    } else {
                        // Note that && binds tighter than ||. The file is kept when splunkd wrote
                        // to stderr or the stderr copy failed, and deleted when no process
                        // started.
                        fs.rename(errorPathTmp, errorPath);
                    }
                }
            }
        } else {
            InputStream in = null;
            FSDataOutputStream created = null;
            try {
                created = fs.create(resultPathTmp, true);
                IOUtils.copyLarge(in, created);
                fs.rename(resultPathTmp, resultPath);
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(created);
            }
            gLogger.info("Cache HIT, for split=" + inputsplit);
        }

        Text val = new Text(resultPath.toString());
        Text key = new Text(inputsplit.getSplitId());

        // Emits the split id and the final result path, not the results themselves.
        context.write(key, val);
    }
}
