package com.splunk.mr;

import com.splunk.io.ChunkedOutputStream;
import com.splunk.io.SearchOutputStream;
import com.splunk.mr.input.BaseSplunkRecordReader;
import com.splunk.mr.input.FileStatusExt;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.SplunkInputFormat;
import com.splunk.mr.input.SplunkLineRecordReader;
import com.splunk.mr.input.VirtualIndex;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.mr.packaging.SplunkManifestPackager;
import com.splunk.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TaskID;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SplunkMR extends Configured implements Tool {

    public static String HOSTNAME;

    static {
        HOSTNAME = "unknown";
        try {
            HOSTNAME = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ignore) {

        }
    }

    // Input conf from Splunk
    public static String CONF_BUNDLE_PATH = "splunk.search.bundle.path";
    public static String CONF_SETUP_ONSEARCH = "splunk.setup.onsearch";
    public static String CONF_DN_HOME = "splunk.home.datanode";
    public static String CONF_HDFS_HOME = "splunk.home.hdfs";
    public static String CONF_SEARCH_ID = "splunk.search.id";
    public static String CONF_SEARCH_REDUCE = "splunk.search.reduce";
    public static String CONF_SEARCH_MAP = "splunk.search.map";
    public static String CONF_SEARCH_DEBUG = "splunk.search.debug";
    public static String CONF_SEARCH_PREPROC = "splunk.search.recordreader";
    public static String CONF_SETUP_PACKAGE = "splunk.setup.package";
    public static String CONF_DISPATCH_DIR = "splunk.dispatch.dir.hdfs";

    // Provider could specify number of threads to use for collecting for cluster mode
    public static String CONF_COLLECT_THREADS = "splunk.search.mr.threads";
    public static String CONF_MAX_SPLITS = "splunk.search.mr.maxsplits";

    // Config to control status polling frequency for MR
    public static String CONF_MR_POLL_MS = "splunk.search.mr.poll";

    // Max stream data from HDFS in map stage in LRR
    public static String CONF_MAX_STREAM = "splunk.search.mixedmode.maxstream";

    // Config to control mixed mode enable/disable
    public static String CONF_MIXED_MODE = "splunk.search.mixedmode";

    // custom jars specified in streaming mode
    public static String CONF_JARS = "splunk.jars";

    // external result provider stanza name
    public static String CONF_PROVIDER = "splunk.search.provider";

    // splunk.args
    public static String CONF_SPLUNK_ARGS = "splunk.args";

    // path of search dispatch directory relative to SPLUNK_HOME on SH
    public static String CONF_SH_DISPATCH_DIR = "splunk.search.dispatch.path";

    public static String CONF_IDX_PRUNE_SEARCH = "prune.partitions.search";
    public static String CONF_IDX_PRUNE_TIME = "prune.partitions.time";

    public static String CONF_KERBEROS_PRINCIPAL = "kerberos.principal";
    public static String CONF_KERBEROS_KEYTAB = "kerberos.keytab";
    public static String CONF_KERBEROS_KDC = "java.security.krb5.kdc";
    public static String CONF_KERBEROS_REALM = "java.security.krb5.realm";

    private static Logger gLogger = Logger.getLogger(SplunkMR.class);

    public static final String CONF_HEARTBEAT_PATH = "splunk.heartbeat.path";
    public static final String CONF_HEARTBEAT_INTERVAL = "splunk.heartbeat.interval";
    public static final String CONF_HEARTBEAT_THRESHOLD = "splunk.heartbeat.threshold";
    public static final String CONF_HEARTBEAT = "splunk.heartbeat";

    public static final String CONF_SH_SPLUNK_HOME = "splunk.searchhead.home";

    public static final String CONF_MR_FRAMEWORK_NAME = "mapreduce.framework.name";

    public static final long DEFAULT_HEARTBEAT_INTERVAL = 1000L; // every sec.
    public static final int DEFAULT_HEARTBEAT_THRESHOLD = 5;
    public static final boolean DEFAULT_HEARTBEAT = true;

    public static final boolean USE_CACHE_READ = false;

    public static final Charset UTF8 = Charset.forName("UTF-8");

    static final Pattern HOST_COLON_PORT = Pattern.compile("^([^:]+)(:(\\d+))?$");

    public static class SplunkBaseMapper extends Mapper<LongWritable, Text, Text, Text> {

        private static Logger gLogger = Logger.getLogger(SplunkBaseMapper.class);

        protected BaseSplunkRecordReader _preproc = null;
        protected Context _context = null;
        protected SearchOutputStream _out = null;

        protected StreamStats _stats = new StreamStats();

        protected final static int BUFFER_SIZE = 64 * 1024;

        /**
         * Fails fast when any listed record reader class cannot be loaded or is not a
         * BaseSplunkRecordReader. The instances are discarded, since only construction is checked
         * here; initialize is not called.
         */
        public static void validateRecordReaderClasses(Configuration conf) throws Exception {
            String preProcClasses = conf.get(CONF_SEARCH_PREPROC);
            if(preProcClasses != null) {
                String[] classes = preProcClasses.split(",");
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                String currentKlass = null;
                try {
                    for(String klass : classes) {
                        // currentKlass is kept so the error message names the class that failed,
                        // not the last one in the list.
                        currentKlass = klass = klass.trim();
                        BaseSplunkRecordReader result = (BaseSplunkRecordReader) cl.loadClass(klass).newInstance();
                    }
                } catch (Exception ex) {
                    String msg = String.format("Failed to create a valid RecordReader from %s=%s", CONF_SEARCH_PREPROC, currentKlass);
                    throw new Exception(msg, ex);
                }
            }
        }

        /**
         * Tries each comma separated class name in order and returns the first one that both
         * instantiates and initializes against the split. Failures are logged and skipped. Returns
         * null when the setting is absent or every class fails, and callers treat null as "use the
         * default line reader".
         */
        public static BaseSplunkRecordReader initPreprocessor(Configuration conf, InputSplit split, TaskAttemptID taskAttemptId) {
            String preProcClasses = conf.get(CONF_SEARCH_PREPROC);
            BaseSplunkRecordReader result = null;
            if(preProcClasses != null) {
                String[] classes = preProcClasses.split(",");
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                for(String klass : classes) {
                    klass = klass.trim();
                    try {
                        result = (BaseSplunkRecordReader)cl.loadClass(klass).newInstance();
                        TaskAttemptContext taskContext = getNewTaskAttemptContext(conf, taskAttemptId);
                        result.initialize(split, taskContext);
                        break;
                    } catch(Exception e) {
                        gLogger.warn("Could not create preprocessor object, will try the next one ... class=" + klass + ", message=" + e.getMessage());
                        result = null;
                    }
                }
            }
            return result;
        }

        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            gLogger.setLevel(Level.INFO);
            _preproc = initPreprocessor(context.getConfiguration(), context.getInputSplit(), context.getTaskAttemptID());
        }

        protected void cleanup(Context context) throws IOException, InterruptedException {
            if(_preproc != null)
                _preproc.close();
        }

        /**
         * Overrides Mapper.run so the heartbeat check runs after cleanup. If no heartbeat from the
         * search process was seen while the map ran, the whole MR job is killed, not just this
         * task, so a search that was abandoned stops consuming the cluster.
         */
        public void run(Context context) throws IOException, InterruptedException {
            long mapStartTime = System.currentTimeMillis();
            Configuration conf = context.getConfiguration();
            FileBasedHeartBeat heartBeat = null;
            if(StrUtil.parseBoolean(conf.get(CONF_HEARTBEAT), DEFAULT_HEARTBEAT)) {
                heartBeat = new FileBasedHeartBeat(conf, false);
            }

            _context = context;

            // setup is called here rather than by super.run; runImpl replaces the usual per record
            // map loop.
            setup(context);
            try {
                runImpl(context);
            } finally {
                cleanup(context);

                if(heartBeat != null) {
                    long mapRuntime = System.currentTimeMillis() - mapStartTime;

                    if(!heartBeat.alive(mapRuntime)) {
                        JobID jid = JobID.forName(context.getJobID().toString());
                        JobClient jc = getJobClient(conf);
                        RunningJob rj = jc.getJob(jid);
                        rj.killJob();

                        gLogger.info("No heart beat received from Splunk, killing the MR job id=" + jid);
                    }
                }
            }

        }

        public void setOutputStream(SearchOutputStream out) {
            _out = out;
        }

        /**
         * Adapts the task's own input, or the configured preprocessor when there is one, to
         * BaseSplunkRecordReader so both paths can share stream(). It must be built after run has
         * set _context, since the constructor reads counters from it.
         */
        class RecReader extends BaseSplunkRecordReader {
            Counter _mapInput = null;
            public RecReader() {
                // The MAP_INPUT_RECORDS counter enum is looked up by name because its class
                // differs across Hadoop versions. When neither class is present, no input count is
                // kept.
                Enum<?> mapInputCntr = getEnumViaReflection("org.apache.hadoop.mapreduce.TaskCounter", "MAP_INPUT_RECORDS");
                if(mapInputCntr == null) {
                    mapInputCntr = getEnumViaReflection("org.apache.hadoop.mapred.Task$Counter", "MAP_INPUT_RECORDS");
                }
                if(mapInputCntr != null) {
                    _mapInput = _context.getCounter(mapInputCntr);
                }
            }

            @Override
            public void vixInitialize(VixInputSplit split, TaskAttemptContext context) throws IOException {
            }

            @Override
            public void close() throws IOException {
                if(_preproc != null)
                    _preproc.close();
            }

            @Override
            public Text getCurrentKey() throws IOException, InterruptedException {
                // Without a preprocessor the key comes from the context and is turned into Text
                // through its string form; with one, the preprocessor's key is assumed to be Text.
                return _preproc != null ? (Text) _preproc.getCurrentKey() : new Text(String.valueOf(_context.getCurrentKey()));
            }

            @Override
            public Text getCurrentValue() throws IOException, InterruptedException {
                return _preproc != null ? (Text) _preproc.getCurrentValue() : (Text) _context.getCurrentValue();
            }

            @Override
            public float getProgress() throws IOException, InterruptedException {
                if(_preproc != null)
                    return _preproc.getProgress();
                return 0.0f;
            }

            @Override
            public boolean nextKeyValue() throws IOException, InterruptedException {
                // The counter is only bumped on the preprocessor path, and it counts calls rather
                // than successes, so the final call that returns false is counted too. The
                // framework reader counts its own records.
                if(_preproc != null) {
                    if(_mapInput != null) {
                        _mapInput.increment(1);
                    }
                    return _preproc.nextKeyValue();
                } else {
                    return _context.nextKeyValue();
                }
            }

            @Override
            public String getName() {
                return null;
            }

            @Override
            public Pattern getFilePattern() {
                return null;
            }
        }

        protected static Map<String, Object> getOutputStreamHeader(VixInputSplit inputsplit, Configuration conf) throws IOException {
            Map<String, Object> header = new HashMap<String, Object>();
            FileSystem fs = FileSystem.get(conf);
            FileStatus fstat = fs.getFileStatus(inputsplit.getPath());
            addSplitFieldsToHeader(inputsplit, header, fstat);
            appendChunkFields(conf, header);
            return header;
        }

        protected void runImpl(Context context) throws IOException, InterruptedException {
            VixInputSplit inputsplit      = (VixInputSplit) context.getInputSplit();
            Configuration conf            = context.getConfiguration();

            Map<String, Object> header = getOutputStreamHeader(inputsplit, conf);

            gLogger.info(String.format("using class=%s to process split=%s", _preproc == null ? SplunkLineRecordReader.class.getName() : _preproc.getClass().getName(), inputsplit.toString()));
            _stats = stream(new RecReader(), _out, header);
            gLogger.info(String.format("Pushed records=%d, bytes=%d to search process ...", _stats.records, _stats.bytes));
        }

        /**
         * Streams one split to out outside of a map task. The first working class listed in
         * CONF_SEARCH_PREPROC is used, and SplunkLineRecordReader is used when none of them load.
         * The reader is always closed and out is always flushed, even on failure.
         */
        public static StreamStats stream(SearchOutputStream out, VixInputSplit split, Configuration conf, TaskAttemptID taskAttemptId) throws IOException, InterruptedException {

            BaseSplunkRecordReader in = SplunkBaseMapper.initPreprocessor(conf, split, taskAttemptId);
            if(in == null) {
                in = new SplunkLineRecordReader();
                in.initialize(split, getNewTaskAttemptContext(conf, taskAttemptId));
            }
            gLogger.info(String.format("using class=%s to process split=%s", in.getClass().getName(), split.toString()));

            Map<String, Object> header = SplunkBaseMapper.getOutputStreamHeader(split, conf);

            try {

                try {
                    long start = System.currentTimeMillis();
                    StreamStats ss = SplunkBaseMapper.stream(in, out, header);
                    // Metrics are added only when running on the search head, where main has set
                    // IS_SEARCH_HEAD; in map tasks the flag keeps its default of false.
                    if(IS_SEARCH_HEAD) {
                        out.addMetric("stream.bytes", System.currentTimeMillis() - start, 1);
                        out.addCountMetric("stream.bytes", split.getLength(), ss.bytes);
                    }

                    return ss;

                } catch (IOException e) {
                    if(IS_SEARCH_HEAD) {
                        out.addMessage("WARN", e);
                        try {
                            out.writeHeader();
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                    // rethrow to notify parent
                    throw e;
                }
            } finally {
                out.flush();
                try {
                    in.close();
                } catch(Exception ignore) {}
            }

        }

        /**
         * Buffers each record plus a trailing newline and pushes the buffer to the output once it
         * passes 90% of BUFFER_SIZE; with BUFFER_SIZE = 65536 the threshold is 58982 bytes, so a
         * write usually happens just under the initial capacity. A single record larger than the
         * buffer still goes out whole, because the ByteArrayOutputStream grows as needed.
         */
        private static StreamStats stream(BaseSplunkRecordReader in, SearchOutputStream out, Map<String, Object> header) throws JsonGenerationException, JsonMappingException, IOException, InterruptedException {
            StreamStats ss = new StreamStats();
            // 64 * 1024 * 9 / 10 = 58982 in integer arithmetic.
            final int bufFlushSize = (BUFFER_SIZE * 9) / 10;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

            out.setStreamType("raw");
            out.addHeader(header);

            while(true) {
                if(!in.nextKeyValue())
                    break;

                Text value = (Text) in.getCurrentValue();
                baos.write(value.getBytes(), 0, value.getLength());
                baos.write('\n');

                // flush buffer to out stream whenever buffer is almost full
                if(baos.size() > bufFlushSize) {
                    // The byte count is taken before reset, so ss.bytes counts the newlines too;
                    // records is counted separately and is not raised by a flush.
                    ss.bytes += baos.size();
                    out.write(baos);
                    baos.reset();
                }
                ss.records++;
            }
            // flush the rest
            ss.bytes += baos.size();
            out.write(baos);
            out.flush();
            return ss;
        }

    }

    public static class SplunkSearchMapper extends SplunkBaseMapper {

        private static Logger gLogger = Logger.getLogger(SplunkSearchMapper.class);
        protected static boolean _setupDone = false;

        protected SplunkdProcess _splunkProcess = null;

        protected String _searchId = null;

        protected Context _context = null;

        /**
         * Runs the splunk setup and bundle replication at most once per JVM; _setupDone is static
         * and the method is synchronized, so JVMs that run several tasks skip the repeat. The
         * shutdown hook removes replicated bundles only when setupBundle reported true.
         */
        private static synchronized void ensureSplunkdEnv(final Configuration conf) throws IOException, InterruptedException {
            if(_setupDone) {
                return;
            }
            SetupCommandHandler.setupSplunk(conf);
            if(BundleReplicationCommandHandler.setupBundle(conf)){
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        try {
                            BundleReplicationCommandHandler.reapDNBundles(conf);
                        } catch (Exception e) {
                            gLogger.error(e.getMessage(), e);
                        }
                    }
                });
            }

            _setupDone = true;
        }

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);

            gLogger.setLevel(Level.INFO);

            long startTime = System.currentTimeMillis();
            Configuration conf = context.getConfiguration();
            ensureSplunkdEnv(conf);
            gLogger.info("Ensuring Splunk is setup correctly took elapsed_ms=" + (System.currentTimeMillis() - startTime));

        }

        /**
         * The map search is the virtual index's own search when the split names an index that
         * defines one, and CONF_SEARCH_MAP otherwise. A leading "search * |" is removed and the
         * result is made to read from stdin. For example, "search * | stats count" becomes "stdin
         * |  stats count".
         */
        public static String getSearchToRun(Configuration conf, InputSplit inputSplit) {
            String search2run = conf.get(CONF_SEARCH_MAP);
            if(!(inputSplit instanceof VixInputSplit)) {
                return search2run;
            }

            VixInputSplit vixSplit = (VixInputSplit)inputSplit;
            if(vixSplit.getFields().containsKey("index")) {
                String vixName = vixSplit.getFields().get("index");
                VirtualIndex vix = VirtualIndex.parseIndex(conf, vixName);
                if(vix != null && vix.getSearch() != null) {
                    search2run = vix.getSearch();
                }
            }
            // This throws when CONF_SEARCH_MAP is unset and no index search replaced it.
            search2run = search2run.trim();
            if(search2run.startsWith("search * |"))
                search2run = search2run.substring("search * |".length());

            search2run = "stdin | " + search2run;
            return search2run;
        }

        /**
         * A value is quoted only when it holds a comma or a double quote, and inner quotes are
         * doubled: a"b becomes "a""b". Newlines do not trigger quoting.
         */
        private static String csvEscape(String str) {
            if(str.indexOf(',') > -1 || str.indexOf('"') > -1) {
                return '"' + str.replaceAll("\"", "\"\"") + '"';
            }
            return str;
        }

        /**
         * Writes a two line CSV (header row, then value row) for the splunkd search to read. Both
         * rows iterate the same map with no change in between, so the columns line up. The removed
         * keys are the ones splunkd is not expecting. Returns null when there is no search info,
         * and startSplunkProcess would then fail reading user and app.
         */
        protected Map<String, Object> writeInfoCsv(Configuration conf, File path, String search) {

            Map<String, Object> search_info = VirtualIndex.getSearchInfo(conf);
            if(search_info == null)
                return null;

            path.getParentFile().mkdirs();

            // Clean the info.csv object to only keep the fields Splunkd is expecting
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

            try {
                PrintStream bos = new PrintStream(new FileOutputStream(path));

                boolean first = true;
                for(String key : search_info.keySet()) {
                    if(!first)
                        bos.print(',');
                    bos.print(csvEscape(key));
                    first = false;
                }
                bos.println();

                first = true;
                for(Object val : search_info.values()) {
                    if(!first)
                        bos.print(',');
                    bos.print(csvEscape(val.toString()));
                    first = false;
                }

                bos.close();
            } catch (FileNotFoundException e) {
                gLogger.error(e.getMessage(), e);
            }

            return search_info;
        }

        /**
         * The search id is based on the task attempt id, so speculative attempts of one task get
         * separate dispatch directories.
         */
        protected void startSplunkProcess(Context context, Writer stdout, Writer stderr) throws IOException {
            _searchId = "SplunkMR_" + context.getTaskAttemptID().toString();
            Configuration conf = context.getConfiguration();

            String search2run = getSearchToRun(conf, (VixInputSplit) context.getInputSplit());
            String reduceSearch = conf.get(CONF_SEARCH_REDUCE);

            String splunk_home = getDNSplunkHome(conf).toString();

            Map<String, Object> info = writeInfoCsv(conf, new File(SplunkdProcess.getDispatchDir(splunk_home, _searchId), "info.csv"), search2run);

            ArrayList<String> args = new ArrayList<String>(10);

            args.add("search");
            args.add("--streaming");
            if(reduceSearch != null) {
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

            // Make sure dispatch dirs don't accumulate due to unexpected errors.
            if(new Random().nextDouble() < 0.05)
                DispatchReaper.cleanupLocalDispatchDir(SplunkdProcess.getDispatchDir(splunk_home, ""), 0);

            _splunkProcess = new SplunkdProcess(
                    splunk_home,
                    stdout,
                    stderr,
                    args.toArray(new String[0])
            );
        }

        /**
         * Does nothing when no splunkd process was started, for example on a cache hit. The base
         * cleanup, which closes the preprocessor, runs last.
         */
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            if(_splunkProcess == null) {
                return;
            }

            Configuration conf = context.getConfiguration();

            _splunkProcess.destroy();

            // The dispatch directory is copied to HDFS only when the search failed or debug is on.
            // A copy failure is logged and does not stop cleanup of the local directory.
            boolean collect = _splunkProcess.getExitCode() != 0 || StrUtil.parseBoolean(conf.get(CONF_SEARCH_DEBUG), false);
            if(collect) {
                FileSystem fs = FileSystem.get(conf);
                Path dispatchDirs = new Path(getHDFSDispatchHome(conf), "dispatch_dirs");
                if(!fs.exists(dispatchDirs)) {
                    fs.mkdirs(dispatchDirs);
                }

				try {
					FileUtil.copy( _splunkProcess.getDispatchDir( _searchId ), fs, dispatchDirs, false, conf );
				}
				catch( Exception e ) {
					gLogger.error(e.getMessage(), e);
				}
            }

            _splunkProcess.cleanupDispatchDir(_searchId);

            super.cleanup(context);
        }

        /**
         * Feeds the split to a local splunkd search and writes its gzipped stdout to a per task
         * file under the HDFS dispatch directory. Results go to a temp name first and are renamed
         * only after the process exits cleanly, so readers never see a partial result file.
         */
        @Override
        protected void runImpl(Context context) throws IOException, InterruptedException {
            Configuration conf            = context.getConfiguration();

            MapperCache cache = new MapperCache(conf);

            VixInputSplit inputsplit      = (VixInputSplit) context.getInputSplit();

            FileSystem fs = FileSystem.get(conf);

            Path outputPath = getHDFSDispatchHome(conf);
            int tid = context.getTaskAttemptID().getTaskID().getId();

            Path resultPath    = new Path(outputPath, getJobFilename("m", tid));
            Path errorPath     = new Path(outputPath, getJobFilename("err", tid));

            // append attempt id to help with speculative execution
            Path resultPathTmp = new Path(resultPath.getParent(),  resultPath.getName() + "." + context.getTaskAttemptID().getId() + ".tmp");
            Path errorPathTmp  = new Path(errorPath.getParent(),  errorPath.getName() + "." + context.getTaskAttemptID().getId() + ".tmp");

            // when enabled, will write the splunkd result to the cache ...
            final boolean WRITE_TO_CACHE = false;

            if(USE_CACHE_READ && cache.hasCache(inputsplit)) {
                Path cacheDataFile = cache.getCacheDataFile(inputsplit);
                FileUtil.copy(fs, cacheDataFile, fs, resultPathTmp, false, conf);
                gLogger.info("Cache HIT, using cache path=" + cacheDataFile.toUri().toString());
            } else {
                long time = System.currentTimeMillis();
                // since we're writing to HDFS with lots of small file, having a large buffer size helps
                Writer searchStdout = new OutputStreamWriter(new GZIPOutputStream(fs.create(resultPathTmp), 64 * 1024 - 1));
                Writer searchStderr = new OutputStreamWriter(fs.create(errorPathTmp));
                try {
                    searchStdout.write(inputsplit.toString() + '\n');

                    startSplunkProcess(context, searchStdout, searchStderr);
                    gLogger.info("_splunkProcess.getStdin()=" + _splunkProcess.getStdin());
                    SearchOutputStream chunkedOut = new SearchOutputStream(_splunkProcess.getStdin());
                    setOutputStream(chunkedOut);
                    super.runImpl(context);

                    int rv = _splunkProcess.waitFor();

                    gLogger.info(String.format("Processed records=%d, bytes=%d, return_code=%d, elapsed_ms=%d", _stats.records, _stats.bytes, rv, System.currentTimeMillis() - time));

                    // flush and close before renaming!
                    searchStdout.close();
                    searchStderr.close();

                    // A non-zero exit or a stdout copy error leaves the result under its temp
                    // name, so a failed attempt never publishes a result.
                    if(rv != 0) {
                        throw new IOException(String.format("Search process failed to exit cleanly. Return code=%d", rv) + ".");
                    }

                    if(_splunkProcess.hasStdoutError()) {
                        throw _splunkProcess.getStdoutError();
                    }

                    fs.rename(resultPathTmp, resultPath);

                    if(WRITE_TO_CACHE) {
                        Path tmpDataFile = cache.getCacheDataTmpFile(inputsplit);
                        Path cacheDataFile = cache.getCacheDataFile(inputsplit);

                        try {
                            FileUtil.copy(fs, resultPath, fs, tmpDataFile, false, conf);
                        } catch(Exception ignore) {
                            // no-op
                        } finally {
                            fs.rename(tmpDataFile, cacheDataFile);
                        }
                    }
                } finally {
                    searchStdout.close(); // called twice, but it's ok ...
                    searchStderr.close();

                    // only keep stderr file when necessary, which is
                    // when log4j has error/warn messages or process fails, which is either checked
                    // by caller or by the above exceptions. So, in case of error case,
                    // just keep the error files
                    if(_splunkProcess.getStderrBytesCopied() == 0 && !_splunkProcess.hasStderrError()) {
                        fs.delete(errorPathTmp, false);
                    } else {
                        fs.rename(errorPathTmp, errorPath);
                    }
                }

            }

            // Each processed split emits one "done" record keyed by the split, so the job output
            // lists the splits that finished.
            Text val = new Text("done");
            Text key = new Text(inputsplit.toString());
            context.write(key, val);

        }

    }

    public static class SplunkSearchReducer extends Reducer<Text, Text, Text, Text> {
    }

    private Configuration _conf;
    private FileSystem    _fs;

    public SplunkMR(Configuration conf ) throws IOException {
        _conf = conf;
    }

    static void setupSearchHeadLogger() {
        ConsoleAppender console = new ConsoleAppender();
        console.setTarget(ConsoleAppender.SYSTEM_ERR);
        String PATTERN = "%p %C{1} - %m%n";
        console.setLayout(new PatternLayout(PATTERN));
        console.activateOptions();
        console.setThreshold(Level.DEBUG);
        Logger.getRootLogger().removeAllAppenders();
        Logger.getRootLogger().addAppender(console);
        Logger.getRootLogger().setLevel(Level.INFO);
    }

    static void setLoggerInDebug() {
        Logger.getRootLogger().setLevel(Level.DEBUG);
        Logger.getLogger(Configuration.class).setLevel(Level.INFO);
        Logger.getLogger("org.apache.hadoop.fs.FSInputChecker").setLevel(Level.INFO);
    }

    public static String getSHSplunkHome( Configuration conf ) {
        return conf.get(CONF_SH_SPLUNK_HOME);
    }

    /**
     * The datanode home always ends in a directory named after the package type. For example, with
     * the package splunkbeta-x.tgz and home /opt/a, the result is /opt/a/splunkbeta. A home
     * already ending in that name is not nested again. The package file name must start with
     * "splunk-" or "splunkbeta-".
     */
    public static File getDNSplunkHome( Configuration conf ) {
        File result = new File(conf.get(CONF_DN_HOME));
        String packageName = (new File(conf.get(SplunkMR.CONF_SETUP_PACKAGE))).getName();
        if( !packageName.startsWith("splunk-") && !packageName.startsWith("splunkbeta-") ) {
            throw new IllegalArgumentException("Invalid package name=" + packageName +
                    ". Package name must start with \"splunk-\" or \"splunkbeta-\".");
        }
        String packageType = "splunk";
        if( packageName.startsWith("splunkbeta-") ) {
            packageType = "splunkbeta";
        }
        if( !result.getName().equals(packageType) ) {
            result = new File(result, packageType);
        }
        return result;
    }

    private static final String USE_INSTALLED_SPLUNK_PACKAGE = "current";

    /**
     * An unset package path, or the value "current", is replaced by the absolute path of the
     * package built from the search head's SPLUNK_HOME. This depends on setSHSplunkHome having run
     * first.
     */
    private static void setSetupPackagePath(Configuration conf) {
        // Resolves the path of the splunk package that will be used during setup.

        String packagePath = conf.get(CONF_SETUP_PACKAGE);

        boolean isConfiguredToUseInstalledSplunk = packagePath == null || packagePath.equals(USE_INSTALLED_SPLUNK_PACKAGE);
        if (isConfiguredToUseInstalledSplunk) {
            gLogger.info("Configured to use installed splunk package. Ensuring package exists");
            String splunkHome = getSHSplunkHome(conf);
            File packageFile = SplunkManifestPackager.getPackageFile(splunkHome);

            gLogger.info("Setting configuration to use local Splunk package: " + packageFile.getAbsolutePath());
            conf.set(CONF_SETUP_PACKAGE, packageFile.getAbsolutePath());
        }
    }

    public static File getLocalDispatchDir( Configuration conf ) {
        return (new File( conf.get(CONF_SH_DISPATCH_DIR))).getParentFile();
    }

    public static Path getHDFSSplunkHome( Configuration conf ) {
        return new Path(conf.get(CONF_HDFS_HOME));
    }

    /**
     * CONF_DISPATCH_DIR overrides the default of <hdfs home>/dispatch/<search id>.
     */
    public static Path getHDFSDispatchHome( Configuration conf ) {
        // allows user to specify mapred working directory
        String dir = conf.get(CONF_DISPATCH_DIR, null);
        if(dir == null) {
            return new Path(new Path(getHDFSSplunkHome(conf), "dispatch"), conf.get(CONF_SEARCH_ID));
        } else {
            return new Path(dir);
        }
    }

    public static boolean isYarn(Configuration conf) {
        return "yarn".equals(conf.get(CONF_MR_FRAMEWORK_NAME));
    }
    /**
     * In local, non YARN mode the job's own private jobClient field is read through reflection.
     * AsyncMRJob subclasses Job, so the field is looked up on the superclass. Returns null when
     * the reflection fails.
     */
    static public JobClient getJobClient(Configuration conf, Job job) throws IOException {
        if("local".equals(conf.get("mapred.job.tracker")) && !isYarn(conf)) {
            // In local mode, reuse the job's private jobClient field instead of creating a new JobClient
            try {
                Class clazz = job.getClass();
                if(job instanceof AsyncMRJob) {
                    clazz = clazz.getSuperclass();
                }
                Field f = clazz.getDeclaredField("jobClient");
                f.setAccessible(true);
                return (JobClient) f.get(job);
            } catch(Exception e) {
                gLogger.error(e.getMessage(), e);
                return null;
            }
        } else {
            return getJobClient( conf );
        }
    }

    static public JobClient getJobClient( Configuration conf ) throws IOException {
        return new JobClient(new JobConf( conf ));
    }

    /**
     * The split's fields are written under a "field." prefix, except keys starting with "props.",
     * which keep their name. For example, index becomes field.index while props.x stays props.x.
     * Split fields overwrite the file meta fields when they share a name.
     */
    public static void addSplitFieldsToHeader(VixInputSplit vis, Map<String, Object> header, FileStatus fstat) {
        VirtualIndex.addFileMetaFields(header, "field.", fstat);
        header.put("field.input_split_hash", MapperCache.getInputSplitHash(vis));
        header.put("field.tasktracker", HOSTNAME);

        for(Map.Entry<String, String> me : vis.getFields().entrySet()) {
            String key = me.getKey();
            if(!key.startsWith("props.")) {
                key = "field." + key;
            }
            header.put(key, me.getValue());
        }
    }

    /**
     * The newer context class is tried first and the older one as a fallback. Returns null when
     * neither can be constructed.
     */
    public static TaskAttemptContext getNewTaskAttemptContext(Configuration conf, TaskAttemptID id) {
        TaskAttemptContext result = null;
        // try the newer context implementation class first, then fall back to the older one
        try {
            Class k = Class.forName("org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl");
            Constructor c = k.getConstructor(Configuration.class, TaskAttemptID.class);
            result = (TaskAttemptContext) c.newInstance(conf, id);
        } catch(Exception ex) {
            try {
                Class k = Class.forName("org.apache.hadoop.mapreduce.TaskAttemptContext");
                Constructor c = k.getConstructor(Configuration.class, TaskAttemptID.class);
                result = (TaskAttemptContext) c.newInstance(conf, id);
            } catch(Exception ignore) {}
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected static Enum<?> getEnumViaReflection(String klass, String constant) {
        try {
            Class<? extends Enum> cl = (Class<? extends Enum>) Class.forName(klass);
            return Enum.valueOf(cl, constant);
        } catch(ClassNotFoundException ignore) {
            return null;
        }
    }

    /**
     * Copies one gzipped map result file to the search output, skipping the first line, which
     * holds the split id. Files whose split id is in _ignoreSplits are read for that line only.
     * Copies hold the lock on _out, so concurrent readers do not interleave output. The task is
     * marked completed even when the file was skipped.
     */
    static class ResultFileReader implements Runnable {
        Path                _resultFile      = null;
        SearchOutputStream  _out             = null;
        FileSystem          _fs              = null;
        Set<String>         _ignoreSplits    = null;
        TaskID              _tid             = null;
        Set<TaskID>         _completed       = null;
        boolean             _removeResultFile= false;

        public ResultFileReader(FileSystem fs, Path resultFile, SearchOutputStream out, Set<String> ignoreSplits) {
            _out = out;
            _fs  = fs;
            _resultFile = resultFile;
            _ignoreSplits = ignoreSplits;
        }

        public void addCompletionTo(TaskID tid, Set<TaskID> set) {
            _tid = tid;
            _completed = set;
        }

        public void setRemoveResultFile(boolean val) {
            _removeResultFile = val;
        }

        public void run() {
            GZIPInputStream in = null;
            try {
                long st = System.currentTimeMillis();
                FileStatus fstat = _fs.getFileStatus(_resultFile);
                long start = System.currentTimeMillis();

                // NOTE: setting the buffer only helps if larger than gzip default
                long bufSize = Math.min(1024*1024, fstat.getLen());
                long wb = 0;
                in = new GZIPInputStream(_fs.open(_resultFile), (int) bufSize);
                String splitId = StrUtil.readline(in, UTF8.name());
                if(_ignoreSplits == null || !_ignoreSplits.contains(splitId)) {
                    synchronized(_out) {
                        gLogger.debug("Streaming report results for: " + splitId);
                        wb = _out.copyAll(in, 64 * 1024);
                        _out.addMetric("report.bytes", System.currentTimeMillis() - st, 1);
                        _out.addCountMetric("report.bytes", fstat.getLen(), wb);
                    }
                }

                if(_completed != null && _tid != null) {
                    _completed.add(_tid);
                }

                if(_removeResultFile)
                    _fs.delete(_resultFile, false);

                gLogger.debug(String.format("streamed result file elapsed=%d, size=%d, payload=%d, file=%s", System.currentTimeMillis() - start, fstat.getLen(), wb, _resultFile));
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                // in may still be null when getFileStatus failed; the catch absorbs the resulting
                // exception.
                try { in.close(); } catch(Exception ignore) {}
            }

        }
    }

    /**
     * Copies every splunk.search.field.* setting into the header with the "splunk.search." prefix
     * dropped. For example, splunk.search.field.a becomes field.a.
     */
    public static void appendChunkFields(Configuration conf, Map<String, Object> header) throws UnsupportedEncodingException {
        for(Map.Entry<String, String> kv : conf.getValByRegex("splunk\\.search\\.field\\..*").entrySet()) {
            header.put(kv.getKey().substring("splunk.search.".length()).trim(), kv.getValue());
        }
    }

    /**
     * The task id is zero padded to seven digits. For example, ("m", 42) gives splunk-m-0000042.
     */
    public static String getJobFilename(String type, int tid) {
        return String.format("splunk-%s-%07d", type, tid);
    }

    public static class SearchHandler implements CommandHandler {

        private static Logger gLogger = Logger.getLogger(SearchHandler.class);

        Configuration _conf = null;
        FileSystem _fs      = null;
        SearchOutputStream _out = null;
        JobSubmitter _jc    = null;
        OutputProcessor _op = null;

        Class<? extends Mapper> _mapperClass = SplunkSearchMapper.class;

        FileBasedHeartBeat _heartBeat = null;

        Path _hdfsDispatchDir;

        Map<String, Object> _args = null;

        /**
         * Non-file paths give empty stats. The status must be a FileStatusExt, since its fields
         * become the split's fields.
         */
        public SplunkBaseMapper.StreamStats streamData(FileStatus fileStatus, Configuration conf) throws IOException, InterruptedException {
            Path file = fileStatus.getPath();
            FileSystem fs = file.getFileSystem(conf);

            if(!fs.isFile(file)) {
                return new SplunkBaseMapper.StreamStats();
            }

            FileStatusExt fse = (FileStatusExt)fileStatus;
            VixInputSplit split = new VixInputSplit(new FileSplit(file, 0, fse.getLen(), null), fse.getFields());

            TaskAttemptID taskAttemptId = new TaskAttemptID();

            return SplunkBaseMapper.stream(_out, split, conf, taskAttemptId);
        }

        /**
         * Streams every matching file directly from the search head, without MapReduce. A file
         * that fails is logged and ends the iteration because accept returns false. Returns the
         * total number of bytes pushed.
         */
        public long streamData() throws IOException {
            final long[] bytes = new long[] { 0 };
            ObjectAcceptor<FileStatus> acceptor = new ObjectAcceptor<FileStatus>() {
                public <T extends FileStatus> boolean accept(T fstat) {
                    try {
                        bytes[0] += streamData(fstat, _conf).bytes;
                        return true;
                    } catch(Exception e) {
                        gLogger.error(e.getMessage(), e);
                        return false;
                    }
                }
            };
            SplunkInputFormat tif = new SplunkInputFormat(_out);

            AsyncMRJob dummy = new AsyncMRJob(_conf, _conf.get(CONF_SEARCH_ID));
            try {
                tif.acceptFiles(dummy, acceptor);
            } catch(IOException e) {
                gLogger.error(e.getMessage(), e);
            }

            return bytes[0];
        }

        boolean _setupDone = false;

        /**
         * Runs at most once per handler. The flag is set before the work starts, so a failed setup
         * is not retried. The heartbeat file lives in the HDFS dispatch dir, so that must be set
         * before this is called.
         */
        synchronized public void setupMREnv(Configuration conf) throws IOException, InterruptedException {
            if(_setupDone) {
                return;
            }
            _setupDone = true;

            gLogger.info("state=start, set up the required env in HDFS for MR spawning search");
            long st = System.currentTimeMillis();

            SetupCommandHandler.handleSetupOnSearch(conf, _args);
            _out.addMetric("setup.splunk", System.currentTimeMillis() - st, 1);
            long bst = System.currentTimeMillis();
            BundleReplicationCommandHandler.handleSetupOnSearch(conf, _args);
            _out.addMetric("setup.bundles", System.currentTimeMillis() - bst, 1);

            if(StrUtil.parseBoolean(conf.get(CONF_HEARTBEAT), DEFAULT_HEARTBEAT)) {
                conf.set(CONF_HEARTBEAT_PATH, _hdfsDispatchDir.toString());
                _heartBeat = new FileBasedHeartBeat(conf, true);
                _heartBeat.start();
            }

            _out.addMetric("setup", System.currentTimeMillis() - st, 1);
            gLogger.info("state=done, set up the required env in HDFS for MR spawning search");
        }

        /**
         * The job submitter and the heartbeat thread are always stopped, whether the search
         * succeeds or fails.
         */
        public void execute(Configuration conf,  Map<String, Object> args,  SearchOutputStream out) throws Exception {

            try {

                _conf = conf;
                _out  = out;
                _args = args;

                executeImpl();

            } catch (Exception ex) {
                throw ex;

            } finally {
                try {
                    if(_jc != null) {
                        _jc.shutdown();
                    }
                } catch(Exception e) {
                    gLogger.warn("Failed to shutdown jobSubmitter", e);
                }

                if(_heartBeat != null) {
                    try {
                        _heartBeat.terminate();
                        _heartBeat.join();
                    } catch(Exception e) {
                        gLogger.warn("Failed to stop heartBeat", e);
                    }
                }
            }
        }

        public void executeImpl() throws Exception {
            @SuppressWarnings("unchecked")
            Map<String, Object> args_conf = (Map<String, Object>)_args.get("conf");
            @SuppressWarnings("unchecked")
            Map<String, Object> args_args = (Map<String, Object>)_args.get("args");

            checkArgPresence(args_conf, "provider");
            checkArgPresence(args_conf, "indexes");
            checkArgPresence(args_args, "search");
            @SuppressWarnings("unchecked")
            List args_indexes = (List) args_conf.get("indexes");
            @SuppressWarnings("unchecked")
            Map<String, Object> args_search = (Map<String, Object>)args_args.get("search");
            @SuppressWarnings("unchecked")
            Map<String, Object> args_search_info = (Map<String, Object>)((List)args_search.get("info")).get(0);
            String searchMode = String.valueOf(args_search.get("mode"));

            // This throws on a missing _remote_search before the null check below can run.
            _conf.set(CONF_SEARCH_MAP, args_search_info.get("_remote_search").toString());

            if(args_search_info.containsKey("_reduce_search")) {
                _conf.set(CONF_SEARCH_REDUCE, String.valueOf(args_search_info.get("_reduce_search")));
            }

            _conf.set(CONF_SEARCH_ID, String.valueOf(args_search_info.get("_sid")));
            _conf.set(CONF_SEARCH_DEBUG, String.valueOf(args_search.get("debug")));
            if(_conf.getBoolean(CONF_SEARCH_DEBUG, false)) {
                SplunkMR.setLoggerInDebug();
            }

            if(_conf.get(CONF_SEARCH_MAP) == null) {
                throw new Exception("Failed to read splunk.search.map from stdin.");
            }
            if(_conf.get(CONF_SEARCH_ID) == null) {
                throw new Exception("Failed to read splunk.search.id from stdin.");
            }

            if(StrUtil.parseBoolean(String.valueOf(args_search_info.get("realtime")), false)) {
                throw new Exception("Real time search is not supported by this external result provider.");
            }

            // "mixed" and "report" modes run MapReduce; any other mode streams files directly from
            // this process.
            boolean mixedMode = searchMode.equalsIgnoreCase("mixed");
            boolean mapReduce = mixedMode || searchMode.equalsIgnoreCase("report");

            gLogger.info("Reduce search: " + _conf.get(CONF_SEARCH_REDUCE));
            gLogger.info("Search mode: " + searchMode);

            long fsStart = System.currentTimeMillis();
            try {
                _fs = FileSystem.get(_conf);
            } catch(Exception e) {
                throw new RuntimeException("Failed to create a virtual index filesystem connection: " + e.getMessage() + ". Advice: Verify that your vix.fs.default.name is correct and available.");
            }
            gLogger.info("Created filesystem object, elapsed_ms=" + (System.currentTimeMillis() - fsStart));

            new ClusterInfoLogger(_conf, args_search_info, true);

            if(mapReduce) {

                SplunkInputFormat tif = new SplunkInputFormat(_out);
                executeMapReduce(searchMode, tif);

                if(tif.getFileCount() == 0) {
                    gLogger.info("The search couldn't find any matching files");
                }
            } else {
                long bytes = streamData();
                if(bytes == 0) {
                    gLogger.info("The search couldn't find any matching data");
                }
            }
        }

        /**
         * Order matters. The output processor starts before splits are submitted, the submitter is
         * told when split listing begins and ends, and the output processor is awaited last. An
         * error it recorded is rethrown.
         */
        private void executeMapReduce(String searchMode, SplunkInputFormat tif) throws IOException, ClassNotFoundException, InterruptedException, InstantiationException, Exception {
            _hdfsDispatchDir = getHDFSDispatchHome(_conf);
            DispatchReaper dr = new DispatchReaper(_fs, _hdfsDispatchDir.getParent(), getLocalDispatchDir(_conf));
            dr.start();

            _op = new OutputProcessor(_out, _conf, searchMode);
            _jc = JobSubmitter.get(_conf, _op, _out);
            _jc.setMapperClass(_mapperClass);
            _jc.setSearchHandler(this);
            ObjectAcceptor<VixInputSplit> acceptor = new ObjectAcceptor<VixInputSplit>() {
                public <T extends VixInputSplit> boolean accept(T inputSplit) {
                    _jc.gotSplit((VixInputSplit)inputSplit, null);
                    return true;
                }
            };

            _op.start();

            AsyncMRJob dummy = new AsyncMRJob(_conf, _conf.get(CONF_SEARCH_ID));

            _jc.beginning();
            tif.acceptSplits(dummy, acceptor);

            _jc.finished();
            _jc.waitForCompletion();

            _op.waitForCompletion();
            if(_op.getError() != null) {
                throw _op.getError();
            }
        }
    }

    public static void checkArgPresence(Map<String, Object> args, String key) {
        if(!args.containsKey(key)) {
            throw new IllegalArgumentException("Could not find \"" + key + "\" in the provided config arguments.");
        }
    }

    /**
     * Any failure is reported to the caller as an ERROR message in a report header on stdout, and
     * run returns -1.
     */
    public int run( String[] args ) throws Exception {

        OutputStream stdout = new FileOutputStream(FileDescriptor.out);
        SearchOutputStream out = new SearchOutputStream(new ChunkedOutputStream(stdout));

        try {

            runImpl(args, System.in, out);
            return 0;

        } catch(Exception e) {

            out.setStreamType("report");
            out.addMessage("ERROR", e);
            out.writeHeader();
            out.flush();

            gLogger.error(e.getMessage(), e);
            return -1;
        }
    }

    /**
     * The HDFS home must be absolute. The search head home is set before the package path, which
     * may be resolved from it. The datanode home is resolved only to fail early on a bad package
     * name.
     */
    private void validateConfiguration() throws Exception {
        SplunkBaseMapper.validateRecordReaderClasses(_conf);

        File hdfsHome = new File(_conf.get(CONF_HDFS_HOME));
        if(!hdfsHome.isAbsolute()) {
            throw new IllegalArgumentException("Invalid hdfs home='" + hdfsHome.getPath() + "', must be an absolute path");
        }

        setSHSplunkHome(_conf);
        setSetupPackagePath(_conf);

        // ensure we can resolve the value stored in CONF_DN_HOME
        getDNSplunkHome(_conf);
    }

    private void setSHSplunkHome(Configuration conf) {
        String splunkHome = System.getenv("SPLUNK_HOME");
        if(splunkHome != null) {
            conf.set(CONF_SH_SPLUNK_HOME, splunkHome);
        }
    }

    /**
     * Walks CONF_JARS, expanding directories breadth first. Inside a directory, subdirectories and
     * .jar files are queued. Listed paths must exist. The jars are added to tmpjars for MR tasks
     * and to both the conf and the thread class loaders for local use.
     */
    private void addCustomJarsToClassLoaderAndMR() throws Exception {
        String jars = _conf.get(CONF_JARS);
        if(jars == null || jars.trim().isEmpty()) {
            return;
        }

        ArrayList<URL> toAdd = new ArrayList<URL>();
        LinkedList<String> files = new LinkedList<String>(Arrays.asList(jars.split(",")));
        while(!files.isEmpty()) {
            String file = files.removeFirst().trim();
            if(file.isEmpty())
                continue;

            File f = new File(file);
            if(!f.exists()) {
                throw new Exception(String.format("Path specified in %s not found, path=%s", CONF_JARS, file));
            }

            if(f.isDirectory()) {
                File[] content = f.listFiles();
                for(File c : content) {
                    // A directory child that is not a plain file, meaning a subdirectory, is also
                    // queued, so nested directories are searched.
                    if(!c.isFile() || c.getName().endsWith(".jar")) {
                        files.add(c.getAbsolutePath());
                    }
                }
            }

            if(f.getName().endsWith(".jar")) {
                toAdd.add(f.toURI().toURL());
            }
        }

        if(!toAdd.isEmpty()) {

            // load them later to mapper env if specified
            StringBuilder tmpjars = new StringBuilder(_conf.get("tmpjars", ""));
            for(URL u : toAdd) {
                if(tmpjars.length() != 0) {
                    tmpjars.append(",");
                }
                tmpjars.append(u.toString());
            }
            _conf.set("tmpjars", tmpjars.toString());
            gLogger.info("Setting tmpjars=" + tmpjars);

            URL[] urls = toAdd.toArray(new URL[0]);

            // make it available for local mode
            _conf.setClassLoader(new URLClassLoader(urls, _conf.getClassLoader()));

            ClassLoader cl = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    /**
     * Reads one JSON request from in. It requires action, args and conf, with a provider whose
     * family is "hadoop". Provider settings are copied into the configuration before jars are
     * loaded and validation runs, because both read from it.
     */
    void runImpl(String[] args, InputStream in, SearchOutputStream out) throws Exception {

        ObjectMapper jsonMapper = new ObjectMapper();
        @SuppressWarnings("unchecked")
        Map<String, Object> json_conf = (Map<String, Object>)jsonMapper.readValue(in, Map.class);

        checkArgPresence(json_conf, "action");
        checkArgPresence(json_conf, "args");
        checkArgPresence(json_conf, "conf");

        Map<String, CommandHandler> handlers = new HashMap<String, CommandHandler>();
        handlers.put("search", new SearchHandler());
        handlers.put("setup",  new SetupCommandHandler());
        handlers.put("bundle-replication", new BundleReplicationCommandHandler());

        @SuppressWarnings("unchecked")
        Map<String, Object> args_conf = (Map<String, Object>)json_conf.get("conf");

        checkArgPresence(args_conf, "provider");

        @SuppressWarnings("unchecked")
        Map<String, Object> args_provider = (Map<String, Object>)args_conf.get("provider");

        checkArgPresence(args_provider, CONF_HDFS_HOME);
        checkArgPresence(args_provider, CONF_DN_HOME);

        String family = String.valueOf(args_provider.get("family"));
        if(!"hadoop".equals(family)) {
            throw new IllegalArgumentException("Invalid ERP family=\"" + family + "\", " +
                    "expected family is \"hadoop\".");
        }

        // Provider stanza parameters are copied into the configuration,
        // e.g. splunk.home.hdfs becomes accessible as CONF_HDFS_HOME
        for(Map.Entry<String, Object> me : args_provider.entrySet()) {
            String key = me.getKey();

            // we don't need to pass them to hadoop conf though setting them does no hurt
            if(!"family".equals(key) && !"mode".equals(key)) {
                _conf.set(key, String.valueOf(me.getValue()));
            }
        }

        // Set the metric prefix of SearchOutputStream to the provider name.
        out.setMetricPrefix("erp." + _conf.get(CONF_PROVIDER) + ".");

        addCustomJarsToClassLoaderAndMR();

        validateConfiguration();

        VirtualIndex.setSplunkArgs(_conf, jsonMapper.writeValueAsString(json_conf));

        // Login to secure HDFS service if security.authentication specified and is "kerberos".
        if ("kerberos".equals(_conf.get("hadoop.security.authentication"))) {
            checkArgPresence(args_provider, CONF_KERBEROS_PRINCIPAL);
            checkArgPresence(args_provider, CONF_KERBEROS_KEYTAB);
            checkArgPresence(args_provider, CONF_KERBEROS_KDC);
            checkArgPresence(args_provider, CONF_KERBEROS_REALM);

            System.setProperty(CONF_KERBEROS_KDC,   _conf.get(CONF_KERBEROS_KDC));
            System.setProperty(CONF_KERBEROS_REALM, _conf.get(CONF_KERBEROS_REALM));
            UserGroupInformation.setConfiguration(_conf);
            UserGroupInformation.loginUserFromKeytab(_conf.get(CONF_KERBEROS_PRINCIPAL),
                    _conf.get(CONF_KERBEROS_KEYTAB));
        }

        String action = (String)json_conf.get("action");

        // Action names match case-insensitively; a null action throws NullPointerException here.
        CommandHandler h = handlers.get(action.toLowerCase());
        if(h != null) {
            h.execute(_conf, json_conf, out);
        } else {
            throw new IllegalArgumentException("Unsupported action: " + action + ".");
        }
    }

    public static void main( String[] args ) throws Exception {
        setupSearchHeadLogger();
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // The flag must be set before run, since streaming code checks it to decide whether to add
        // metrics.
        IS_SEARCH_HEAD = true;
        System.exit( ToolRunner.run( new SplunkMR( conf ), otherArgs ) );
    }

    public final static long START_TIME = System.currentTimeMillis();
    public static boolean IS_SEARCH_HEAD = false;

}
