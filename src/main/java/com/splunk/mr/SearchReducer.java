/*
 * The reduce method only collects the map result paths of every key into _mapResults; the real
 * work happens in cleanup, once per task after all keys are seen. cleanup prepares the Splunk
 * install and bundle, writes info.csv for a search id derived from the task attempt, and starts a
 * search process on "stdin | " plus the reduce search. It streams the gzipped map results into the
 * process stdin and gzips the process stdout into a temporary result file. Only after the process
 * exits with 0 and no stdout error is the temp file renamed and the (task id, result path) pair
 * emitted.
 */
package com.splunk.mr;

import com.splunk.io.SearchOutputStream;
import com.splunk.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;

/**
 * Reduce phase of a report search with a reduce part. The map tasks emit (split id, result file);
 * this task feeds its map results (CSV, as "report" chunks) to the search process running the
 * reduce search and writes the process output like a map result, gzipped, to splunk-r-NNNNNNN in
 * the job's dispatch dir, where OutputProcessor picks it up on the reduce completion event.
 */
public class SearchReducer extends Reducer<Text, Text, Text, Text> {
    private static Logger gLogger = Logger.getLogger(SearchReducer.class);

    /**
     * Filled across all reduce calls of this task and read once in cleanup, in the order keys and
     * values arrived.
     */
    protected List<Path> _mapResults = new ArrayList<Path>();

    @Override
    protected void reduce(Text splitId, Iterable<Text> resultPaths, Context context) throws IOException, InterruptedException {
        for (Text p : resultPaths) {
            _mapResults.add(new Path(p.toString()));
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();
        FileSystem fs = FileSystem.get(conf);
        SetupCommandHandler.setupSplunk(conf);
        BundleReplicationCommandHandler.setupBundle(conf);

        // The SplunkMR_ prefix is what DispatchReaper.cleanupLocalDispatchDir matches, so a local
        // dir left behind by this search can be reaped later.
        String searchId = "SplunkMR_" + context.getTaskAttemptID().toString();
        String splunkHome = SplunkMR.getDNSplunkHome(conf).toString();
        String search = "stdin | " + conf.get(SplunkMR.CONF_SEARCH_REDUCE).trim();

        // the mapper's info.csv, with this task's id and the reduce search
        SplunkSearchMapper infoWriter = new SplunkSearchMapper();
        infoWriter._searchId = searchId;
        // The returned map supplies _ppc.user and _ppc.app for the process arguments below.
        Map<String, Object> info = infoWriter.writeInfoCsv(conf,
                new File(SplunkdProcess.getDispatchDir(splunkHome, searchId), "info.csv"), search);

        Path outputPath = SplunkMR.getHDFSDispatchHome(conf);
        int tid = context.getTaskAttemptID().getTaskID().getId();
        Path resultPath = new Path(outputPath, SplunkMR.getJobFilename("r", tid));
        Path errorPath = new Path(outputPath, SplunkMR.getJobFilename("err-r", tid));
        // Temp names include the attempt id, so two attempts of one task, e.g. attempts 0 and 1 of
        // task 3, write separate files and share only the final name they are renamed to.
        Path resultPathTmp = new Path(outputPath, resultPath.getName() + "." + context.getTaskAttemptID().getId() + ".tmp");
        Path errorPathTmp = new Path(outputPath, errorPath.getName() + "." + context.getTaskAttemptID().getId() + ".tmp");

        // 0xffff is the gzip buffer size in bytes.
        Writer searchStdout = new OutputStreamWriter(new GZIPOutputStream(fs.create(resultPathTmp, true), 0xffff));
        Writer searchStderr = new OutputStreamWriter(fs.create(errorPathTmp, true));
        SplunkdProcess process = null;
        try {
            // The result starts with a task id line, the same layout of id line then CSV that
            // writeMapResults expects from each map result.
            searchStdout.write(context.getTaskAttemptID().getTaskID().toString() + "\n");
            process = new SplunkdProcess(splunkHome, searchStdout, searchStderr, "search", "--streaming",
                    "--runReduce=true", "--annotateMessages=true", "--outCsv", "--pro",
                    "--user=" + info.get("_ppc.user"), "--app=" + info.get("_ppc.app"), "--roles=admin",
                    "--maxout=0", "--maxbuckets=0", "--id=" + searchId);

            try {
                writeMapResults(fs, new SearchOutputStream(process.getStdin()));
            } catch (IOException e) {
                // the process may stop reading once it is done
                if (process.waitFor() != 0) throw e;
            }

            int rv = process.waitFor();
            // Closed before the checks so the gzip trailer is complete before any rename; the
            // later closeQuietly on it has nothing left to do.
            searchStdout.close();
            gLogger.info(String.format("Reduced map results=%d, return_code=%d", _mapResults.size(), rv));
            if (rv != 0) {
                throw new IOException(String.format("Search process failed to exit cleanly. Return code=%d", rv) + ".");
            }
            if (process.hasStdoutError()) {
                throw process.getStdoutError();
            }
            // Reached only on success, so a failed attempt leaves only its .tmp file and never a
            // final result file.
            fs.rename(resultPathTmp, resultPath);
        } finally {
            IOUtils.closeQuietly(searchStdout);
            IOUtils.closeQuietly(searchStderr);
            if (process != null) {
                process.destroy();
                process.cleanupDispatchDir(searchId);
            }
            // stderr keeps its final err-r name when the process wrote any bytes to it or copying
            // it failed; otherwise the temp file is deleted.
            if (process != null && (process.getStderrBytesCopied() != 0L || process.hasStderrError())) {
                fs.rename(errorPathTmp, errorPath);
            } else {
                fs.delete(errorPathTmp, false);
            }
        }

        // Runs only when cleanup got through without an exception; the key is this task's id, not
        // a split id.
        context.write(new Text(context.getTaskAttemptID().getTaskID().toString()), new Text(resultPath.toString()));
    }

    /**
     * Each map result (split id line, then CSV) goes as one "report" stream whose first chunk
     * header names the split.
     */
    private void writeMapResults(FileSystem fs, SearchOutputStream out) throws IOException {
        out.setStreamType("report");
        for (Path p : _mapResults) {
            InputStream in = new GZIPInputStream(fs.open(p));
            try {
                Map<String, Object> header = new HashMap<String, Object>();
                // The first line of each decompressed file is the split id and becomes the header
                // value; copyAll then sends the rest of the file, the CSV, in 64 KiB reads.
                header.put("field.input_split_hash", StrUtil.readline(in, SplunkMR.UTF8.name()));
                out.addHeader(header);
                out.copyAll(in, 65536);
                out.flush();
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }
}
