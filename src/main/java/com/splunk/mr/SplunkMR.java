/*
 * Entry point for an external search provider that reads one JSON request from standard input and
 * answers on the real standard output as a chunked result stream. runImpl copies the provider
 * settings into a Hadoop Configuration, validates and extends it (custom jars, Kerberos login),
 * then hands the request to the CommandHandler registered for its action, optionally as a proxy
 * user. SearchHandler either streams input splits straight back, runs a search pipeline in
 * process, or drives a MapReduce job while serving per-split results from an HDFS cache. The
 * static helpers turn that shared Configuration into HDFS and local paths, cache flags and file
 * systems, so every handler sees the same settings. System.out is pointed at standard error before
 * any work starts, so that only the result stream reaches the real output.
 */
package com.splunk.mr;

import com.splunk.io.ChunkedOutputStream;
import com.splunk.io.SearchOutputStream;
import com.splunk.mr.cache.MapCache;
import com.splunk.mr.cache.MapCaches;
import com.splunk.mr.cache.compact.CompactionListener;
import com.splunk.mr.cache.integration.CacheEvent;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.cache.reporting.CacheReporting;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.TimeRange;
import com.splunk.mr.input.VirtualIndex;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.mr.input.VixSplitGenerator;
import com.splunk.mr.packaging.SplunkManifestPackager;
import com.splunk.mr.search.processors.ERPAdminProcessor;
import com.splunk.mr.search.processors.MetadataProcessor;
import com.splunk.mr.search.processors.SummarizeProcessor;
import com.splunk.search.SearchPipeline;
import com.splunk.search.SearchProcessor;
import com.splunk.search.SearchResults;
import com.splunk.util.StrUtil;
import com.splunk.util.WildcardList;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Configured is built with the caller's configuration, and the Tool contract lets ToolRunner call
 * run after generic Hadoop options have been parsed into it.
 */
public class SplunkMR extends Configured implements Tool {
    /**
     * Value of CONF_SETUP_PACKAGE that, like an unset value, makes setSetupPackagePath build the
     * package from the local installation instead of using a given file.
     */
    private static final String USE_INSTALLED_SPLUNK_PACKAGE = "current";
    private static Logger gLogger = Logger.getLogger(SplunkMR.class);

    /**
     * Reported in each split header as field.tasktracker; it keeps the value "unknown" when the
     * local host name cannot be resolved.
     */
    public static String HOSTNAME = "unknown";

    static {
        try {
            HOSTNAME = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ignore) {
        }
    }

    /**
     * Configuration keys shared across the provider; most are read back from the same Hadoop
     * Configuration that runImpl fills from the request's provider section.
     */
    public static String CONF_BUNDLE_PATH = "splunk.search.bundle.path";
    public static String CONF_SETUP_ONSEARCH = "splunk.setup.onsearch";
    public static String CONF_DN_HOME = "splunk.home.datanode";
    public static String CONF_HDFS_HOME = "splunk.home.hdfs";
    public static String CONF_SEARCH_ID = "splunk.search.id";
    public static String CONF_SEARCH_REDUCE = "splunk.search.reduce";
    public static String CONF_SEARCH_MAP = "splunk.search.map";
    public static String CONF_SEARCH_DEBUG = "splunk.search.debug";
    public static String CONF_SEARCH_PREPROC = "splunk.search.recordreader";
    public static String CONF_SEARCH_SPLITTER = "splunk.search.splitter";
    public static String CONF_SETUP_PACKAGE = "splunk.setup.package";
    public static String CONF_DISPATCH_DIR = "splunk.dispatch.dir.hdfs";
    public static String CONF_COLLECT_THREADS = "splunk.search.mr.threads";
    public static String CONF_MAX_SPLITS = "splunk.search.mr.maxsplits";
    public static String CONF_MR_POLL_MS = "splunk.search.mr.poll";
    public static String CONF_MAX_STREAM = "splunk.search.mixedmode.maxstream";
    public static String CONF_MIXED_MODE = "splunk.search.mixedmode";
    public static String CONF_SEARCH_MODE = "splunk.search.mode";
    public static String CONF_JARS = "splunk.jars";
    public static String CONF_PROVIDER = "splunk.search.provider";
    public static String CONF_CACHE_READ = "splunk.search.cache.read";
    public static String CONF_CACHE_WRITE = "splunk.search.cache.write";
    public static String CONF_CACHE_MERGE = "splunk.search.cache.merge";
    public static String CONF_CACHE_COMPACT = "splunk.search.cache.compact";
    public static String CONF_CACHE_PATH = "splunk.search.cache.path";
    public static String CONF_BUNDLE_MAX_INACTIVE_WAIT = "splunk.setup.bundle.max.inactive.wait";
    public static String CONF_BUNDLE_POLL_INTERVAL = "splunk.setup.bundle.poll.interval";
    public static String CONF_BUNDLE_SETUP_TIME_LIMIT = "splunk.setup.bundle.setup.timelimit";
    public static String CONF_PKG_MAX_INACTIVE_WAIT = "splunk.setup.package.max.inactive.wait";
    public static String CONF_PKG_POLL_INTERVAL = "splunk.setup.package.poll.interval";
    public static String CONF_PKG_SETUP_TIME_LIMIT = "splunk.setup.package.setup.timelimit";
    public static String CONF_BUNDLE_REPLICATION = "splunk.setup.bundle.replication";
    public static String CONF_PKG_REPLICATION = "splunk.setup.package.replication";
    public static String CONF_SPLITS_PER_COMPACTION = "splunk.search.cache.splits.per.compaction";
    /**
     * Read by useProxy; when true, handlers run as a proxy user and cache, dispatch and admin file
     * systems are opened as the real login user.
     */
    public static String CONF_IMPERSONATION = "splunk.impersonation"; //  Admin config for enabling impersonation
    public static String CONF_REQUIRED_FIELDS = "splunk.required.fields"; // Required fields will be set here
    public static String CONF_SPLUNK_ARGS = "splunk.args"; // stores the original splunk args
    public static String CONF_SH_DISPATCH_DIR = "splunk.search.dispatch.path";
    /**
     * The next two keys have no common prefix, so they are used exactly as written in provider
     * settings.
     */
    public static String CONF_IDX_PRUNE_SEARCH = "prune.partitions.search";
    public static String CONF_IDX_PRUNE_TIME = "prune.partitions.time";

    //kerberos based config option
    public static String CONF_KERBEROS_PRINCIPAL = "kerberos.principal";
    /**
     * Principal and keytab are only passed to the keytab login in runImpl and are never copied
     * into the Configuration.
     */
    public static String CONF_KERBEROS_KEYTAB = "kerberos.keytab";
    /**
     * The KDC and realm keys are copied both into the Configuration and into Java system
     * properties by runImpl.
     */
    public static String CONF_KERBEROS_KDC = "java.security.krb5.kdc";
    public static String CONF_KERBEROS_REALM = "java.security.krb5.realm";
    public static String CONF_KERBEROS_CONFFILE = "java.security.krb5.conf";

    // Hack to enable setting arbitrary java system properties
    public static String CONF_JAVA_SYSTEM_PROPERTIES_PREFIX = "javaprops.";

    /**
     * Heartbeat keys: setupMREnv sets the path to the HDFS dispatch directory before starting the
     * heartbeat, and CONF_HEARTBEAT turns it off when parsed as false.
     */
    public static final String CONF_HEARTBEAT_PATH = "splunk.heartbeat.path";
    public static final String CONF_HEARTBEAT_INTERVAL = "splunk.heartbeat.interval";
    public static final String CONF_HEARTBEAT_THRESHOLD = "splunk.heartbeat.threshold";
    public static final String CONF_HEARTBEAT = "splunk.heartbeat";
    public static final String CONF_SH_SPLUNK_HOME = "splunk.searchhead.home";

    /**
     * When true this marks a cache population search, which implies cache writing and reading
     * through writeToCache and readFromCache.
     */
    public static final String CONF_SUMMARY_CREATE = "splunk.search.summarize.create";
    public static final String CONF_MR_FRAMEWORK_NAME = "mapreduce.framework.name";
    public static final String CONF_JOB_LOCAL_DIR = "job.local.dir";

    /**
     * Short, unprefixed keys for table and file format settings; they are read wherever record
     * readers consume them, not in this class.
     */
    public static final String CONF_HIVE_TABLENAME = "tablename";
    public static final String CONF_HIVE_DBNAME = "dbname";
    public static final String CONF_HIVE_COLUMN_NAMES = "columnnames";
    public static final String CONF_HIVE_COLUMN_TYPES = "columntypes";
    public static final String CONF_HIVE_SERDE = "serde";
    public static final String CONF_HIVE_SERDE_PROPERTIES = "serde.properties";
    public static final String CONF_HIVE_FILEFORMAT = "fileformat";
    public static final String CONF_HIVE_FILEFORMAT_INPUTFORMAT = "fileformat.inputformat";
    public static final String CONF_HIVE_ROWFORMAT_FIELDS_TERMINATED = "rowformat.fields.terminated";
    public static final String CONF_HIVE_ROWFORMAT_ESCAPTED = "rowformat.escapted";
    public static final String CONF_HIVE_ROWFORMAT_LINES_TERMINATED = "rowformat.lines.terminated";
    public static final String CONF_HIVE_ROWFORMAT_MAPKEYS_TERMINATED = "rowformat.mapkeys.terminated";
    public static final String CONF_HIVE_ROWFORMAT_COLLECTIONITEMS_TERMINATED = "rowformat.collectionitems.terminated";
    public static final String CONF_SEQUENCE_IGNORE_KEY = "ignore.key";
    public static final String CONF_SPLITTER_PARQUET_READ_SUPPORT_CLASS = "parquet.read.support.class";
    public static final String CONF_SPLITTER_PARQUET_READ_STYLE = "parquet.read.style";
    public static final String CONF_SPLITTER_PARQUET_SIMPLIFY_RESULT = "simplifyresult";
    public static final String CONF_FIELD_FILTER = "splunk.search.column.filter";
    public static final String CONF_DATASOURCE_FORMAT = "splunk.datasource.format";
    public static final String CONF_DATAMODEL_COMPRESSION_CODEC = "splunk.datamodel.compression.codec";
    public static final String CONF_DATAMODEL_BLOOMFILTER_COLUMNS = "splunk.datamodel.bloomfilter.columns";


    /**
     * Defaults that pair with the CONF_ keys above when those keys are missing.
     */
    public static final long DEFAULT_HEARTBEAT_INTERVAL = 6000L;
    public static final int DEFAULT_HEARTBEAT_THRESHOLD = 10;
    public static final boolean DEFAULT_HEARTBEAT = true;
    public static final boolean DEFAULT_USE_FIELD_FILTER = true;
    public static final boolean DEFAULT_PARQUET_SIMPLIFY_RESULT = true;
    public static final boolean DEFAULT_SEQUENCE_IGNORE_KEY = true;
    public static final String DEFAULT_SEQUENCE_KV_DELIMITER = "\t";
    /**
     * Match-everything filters, one as a wildcard list holding "*" and one as the regex ".*", for
     * callers that need a filter that rejects nothing.
     */
    public static final WildcardList ACCEPT_ALL_WCL = new WildcardList(Arrays.asList("*"));
    public static final Pattern ACCEPT_ALL_PATTERN = Pattern.compile(".*");
    public static final boolean USE_CACHE_READ = false;
    /**
     * Shared charset instance so callers do not look up UTF-8 by name each time.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");


    /**
     * Set to true only by main, so code running inside map tasks sees false; getCacheFs uses it to
     * decide whether to open the cache as the real user.
     */
    public static boolean IS_SEARCH_HEAD = false;
    public static final long START_TIME = System.currentTimeMillis();

    /**
     * Sends all logging to standard error at INFO, because standard output carries the result
     * stream and must not receive log lines.
     */
    static void setupSearchHeadLogger() {
        ConsoleAppender console = new ConsoleAppender(); //create appender
        console.setTarget("System.err");
        // Layout prints level, simple class name and message, for example "INFO SplunkMR - text".
        String PATTERN = "%p %C{1} - %m%n";
        console.setLayout(new PatternLayout(PATTERN));
        console.activateOptions();
        // The appender lets DEBUG through so that setLoggerInDebug only has to lower the root
        // level.
        console.setThreshold(Level.DEBUG);
        Logger.getRootLogger().removeAllAppenders();
        Logger.getRootLogger().addAppender(console);
        Logger.getRootLogger().setLevel(Level.INFO);
    }

    /**
     * Raises the root logger to DEBUG for debug searches, while keeping two noisy Hadoop loggers
     * at INFO.
     */
    static void setLoggerInDebug() {
        Logger.getRootLogger().setLevel(Level.DEBUG);
        Logger.getLogger(Configuration.class).setLevel(Level.INFO); // This one is verbose at DEBUG as well.
        Logger.getLogger("org.apache.hadoop.fs.FSInputChecker").setLevel(Level.INFO); // This one prints checksums
    }

    /**
     * May be null, because setSHSplunkHome stores it only when the SPLUNK_HOME environment
     * variable is set.
     */
    public static String getSHSplunkHome(Configuration conf) {
        return conf.get(CONF_SH_SPLUNK_HOME);
    }

    /**
     * Keeps the text before the first dash, for example "hunk-pkg.tgz" gives "hunk"; a name
     * without a dash is returned whole.
     */
    public static String getProductName(String packageName) {
        String result = packageName;
        int dash = result.indexOf('-');
        if (dash > -1) {
            result = result.substring(0, dash);
        }
        return result;
    }

    /**
     * Only the four names listed are accepted, and they are compared case-sensitively.
     */
    public static boolean isSupportedProductName(String prodName) {
        return prodName.equals("splunk")
                || prodName.equals("splunkbeta")
                || prodName.equals("hunk")
                || prodName.equals("hunkbeta");
    }

    // Splunk home on the data node, ending in the product name of the setup package
    public static File getDNSplunkHome(Configuration conf) {
        // Example: data node home "/opt/dn" with package "/tmp/splunk-pkg.tgz" gives
        // "/opt/dn/splunk", while a home already named "splunk" is returned unchanged; any other
        // product prefix throws IllegalArgumentException.
        File result = new File(conf.get(CONF_DN_HOME));
        String prodName = getProductName(new File(conf.get(CONF_SETUP_PACKAGE)).getName());
        if (!isSupportedProductName(prodName)) {
            throw new IllegalArgumentException("Invalid package name=" + prodName + ". Package name must start with \"splunk-\" or \"hunk-\".");
        }
        if (!result.getName().equals(prodName)) {
            result = new File(result, prodName);
        }
        return result;
    }

    /**
     * Under YARN the job directory is the parent of job.local.dir; otherwise it is two levels
     * above the job jar path.
     */
    public static File getLocalJobDir(Mapper.Context context) {
        Configuration conf = context.getConfiguration();
        if (isYarn(conf)) {
            return new File(conf.get(CONF_JOB_LOCAL_DIR)).getParentFile();
        } else {
            return new File(context.getJar()).getParentFile().getParentFile();
        }
    }

    /**
     * A null or "current" package setting is replaced by the absolute path of a package file
     * derived from the search head home, so it has to run after setSHSplunkHome.
     */
    private static void setSetupPackagePath(Configuration conf) {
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

    /**
     * Parent of the configured search head dispatch path, so it names the directory that holds all
     * dispatch directories, not this search's own.
     */
    public static File getLocalDispatchDir(Configuration conf) {
        return new File(conf.get(CONF_SH_DISPATCH_DIR)).getParentFile();
    }

    public static Path getHDFSSplunkHome(Configuration conf) {
        return new Path(conf.get(CONF_HDFS_HOME));
    }

    /**
     * Without an explicit dispatch directory the path is <hdfs home>/dispatch/<search id>, which
     * relies on CONF_SEARCH_ID having been set first.
     */
    public static Path getHDFSDispatchHome(Configuration conf) {
        String dir = conf.get(SplunkMR.CONF_DISPATCH_DIR, null);
        if (dir == null) {
            return new Path(new Path(SplunkMR.getHDFSSplunkHome(conf), "dispatch"), conf.get(SplunkMR.CONF_SEARCH_ID));
        } else {
            return new Path(dir);
        }
    }

    /**
     * Takes the index and bucket id from the split and the summary id from the search info in the
     * configuration.
     */
    public static Path getHDFSCacheDir(Configuration conf, VixInputSplit split) {
        return getHDFSCacheDir(conf, split.getIndex(), split.getBucketId());
    }

    /**
     * Unlike the split variant, the summary id comes from the cache key, not from the
     * configuration.
     */
    public static Path getHDFSCacheDir(Configuration conf, CacheKey cacheKey) {
        return getHDFSCacheDir(conf, cacheKey.getIndex(), cacheKey.getSummaryId(), cacheKey.getBucketId());
    }

    /**
     * Throws through getSummaryId when the search info has no summary_id.
     */
    private static Path getHDFSCacheDir(Configuration conf, String index, String bucketId) {
        String summaryId = SplunkMR.getSummaryId(conf);
        return getHDFSCacheDir(conf, index, summaryId, bucketId);
     }

    /**
     * @param conf The configuration
     * @param index The virtual index name
     * @param summaryId The summary id
     * @param bucketId The bucket id
     * @return path like &lt;top level cache dir&gt;/&lt;index&gt;/&lt;md5 of summaryId&gt;/&lt;bucketId&gt;
     */
    public static Path getHDFSCacheDir(Configuration conf, String index, String summaryId, String bucketId) {
        // Hashing keeps arbitrary summary ids usable as one directory name; MD5Hash.toString gives
        // lowercase hex, so index "main" and bucket "b1" give <cache>/main/<hex>/b1.
        String searchHash = MD5Hash.digest(summaryId).toString();
        String cachePath = index + "/" + searchHash + "/" + bucketId;
        return new Path(getTopLevelCacheDir(conf), cachePath);
    }

    /**
     * @return path like &lt;top level cache dir&gt;/&lt;index&gt;/&lt;md5 of summaryId&gt;
     */
    public static Path getHDFSCacheDirAtSummaryIdLevel(Path cachePath) {
        // Works because getHDFSCacheDir always puts the bucket id as the last path element.
        return cachePath.getParent();
    }

    /**
     * Fails loudly rather than return null, since a null id would otherwise end up inside cache
     * paths and keys.
     */
    private static String getSummaryId(Configuration conf) {
        Map<String, Object> searchInfo = VirtualIndex.getSearchInfo(conf);
        String summaryId = (String) searchInfo.get("summary_id");

        if (summaryId == null) {
            throw new RuntimeException("summary_id did not exist in search info: " + searchInfo);
        }

        return summaryId;
    }

    /**
     * "cache" is appended in both cases, so a configured path "/data" yields "/data/cache".
     */
    public static Path getTopLevelCacheDir(Configuration conf) {
        String configuredPath = conf.get(CONF_CACHE_PATH, null);

        // If no cache path is specified, use the default: <hdfs splunk home>/cache
        if (configuredPath == null) {
            return new Path(SplunkMR.getHDFSSplunkHome(conf), "cache");
        } else {
            return new Path(configuredPath, "cache");
        }
    }

    /**
     * Returns the file system that the cache dir resides in.
     *
     * On the search head with impersonation enabled, the file system is obtained as the current user's real user.
     * Otherwise {@code fs} is returned if the cache dir has no scheme or the same scheme as the home directory
     * of {@code fs}, and a file system for the cache dir URI if not.
     */
    public static FileSystem getCacheFs(FileSystem fs, Configuration conf, Path topLevelCacheDir) throws IOException, InterruptedException {
        // A URI without a scheme, such as a plain absolute path, is treated as living on the
        // default file system.
        URI cacheDirUri = topLevelCacheDir.toUri();
        String scheme = cacheDirUri.getScheme();

        // Impersonation only changes the cache file system on the search head, because
        // IS_SEARCH_HEAD is false inside tasks.
        if (IS_SEARCH_HEAD && SplunkMR.useProxy(conf)) {
            // Must use "realUser" to get the cache path file system
            gLogger.debug("Using file system with currentUser's realUser as cache fs");
            return getProxyUserFileSystem(cacheDirUri, conf);
        }
        else {
            // Only return the original file system if the cache dir URI is on the same file system as returned by Hadoop
            if (scheme == null || scheme.equals(fs.getHomeDirectory().toUri().getScheme())) {
                return fs;
            } else {
                return FileSystem.get(cacheDirUri, conf);
            }
        }

    }

    /**
     * Looks up the real user behind the current proxy user and opens the file system inside its
     * doAs, so the returned instance carries the real user's credentials rather than the
     * impersonated user's.
     */
    private static FileSystem getProxyUserFileSystem(final URI cacheDirUri, final Configuration conf) throws IOException, InterruptedException {
        UserGroupInformation currentUgi = UserGroupInformation.getCurrentUser();
        return currentUgi.getRealUser().doAs(new PrivilegedExceptionAction<FileSystem>() {
            @Override
            public FileSystem run() throws Exception {
                return FileSystem.get(cacheDirUri, conf);
            }
        });
    }

    /**
     * With impersonation on, the directory is opened as the real login user; otherwise as whatever
     * user the process currently runs as.
     */
    public static FileSystem getAdminFileSystem(final URI dirUri, final Configuration conf) throws IOException, InterruptedException {
        if(SplunkMR.useProxy(conf)) {
            return getProxyUserFileSystem(dirUri, conf);
        } else {
            return FileSystem.get(dirUri, conf);
        }
    }

    /**
     * Only cache population searches create or check the cache root; other searches leave it alone
     * and only read from it.
     */
    private static void setupTopLevelCacheDir(FileSystem cacheFs, Path cacheDir) throws IOException, InterruptedException {
        if (isCachePopulationSearch(cacheFs.getConf())) {
            if (!cacheFs.exists(cacheDir)) {
                // The short 457 is the decimal form of octal 0711 (7*64 + 1*8 + 1).
                cacheFs.mkdirs(cacheDir, new FsPermission((short) 457)); // 0711: owner full access, others traverse only
            } else {
                // An existing directory may belong to another user or have narrower permissions,
                // so it is probed by writing a file rather than trusted.
                verifyPathIsWritableOrThrow(cacheFs, cacheDir);
            }
        }
    }

    private static void verifyPathIsWritableOrThrow(FileSystem cacheFs, Path cacheDir) throws IOException {
        // A random UUID in the name keeps concurrent searches probing the same directory from
        // colliding on one test file.
        Path writeTestFile = new Path(cacheDir, "write-test." + UUID.randomUUID().toString() + ".file");

        try {
            // createNewFile returns false when the file already exists or could not be made, and
            // either case is reported as unwritable.
            boolean created = cacheFs.createNewFile(writeTestFile);
            if (!created) {
                throw new IOException("Did not pass cache path write test." +
                        "Could not write to the cache path: " + cacheDir + ". Please make sure that Hunk can write to the cache path");
            }
            gLogger.info("Passed cache path write test.");
        } finally {
            // The probe file is removed on success and on failure, so the test leaves nothing
            // behind in the cache directory.
            cacheFs.delete(writeTestFile, false);
        }
    }


    /**
     * Compares with the framework name exactly, so an unset key means non-YARN.
     */
    public static boolean isYarn(Configuration conf) {
        return "yarn".equals(conf.get(CONF_MR_FRAMEWORK_NAME));
    }

    /**
     * Impersonation is off unless the setting parses as true.
     */
    public static boolean useProxy(Configuration conf) {
        return StrUtil.parseBoolean(conf.get(SplunkMR.CONF_IMPERSONATION), false);
    }


    /**
     * In local non-YARN mode, the JobClient's private "cluster" field is set by reflection to the
     * Job's cluster, whose job runner knows the job. It returns null if that fails; in all other
     * modes a new JobClient is created.
     */
    public static JobClient getJobClient(Configuration conf, Job job) throws IOException {
        // Both conditions must hold: the old local job tracker setting and a framework that is not
        // YARN.
        if ("local".equals(conf.get("mapred.job.tracker"))
                && !isYarn(conf)) {
            try {
                // The reflective assignment replaces the cluster the constructor made with the
                // Job's own cluster, which is the one that knows about the submitted job.
                JobClient jc = new JobClient(new JobConf(conf));
                Field f = JobClient.class.getDeclaredField("cluster");
                f.setAccessible(true);
                f.set(jc, job.getCluster());
                return jc;
            } catch (Exception e) {
                gLogger.error(e.getMessage(), e);
                return null;
            }
        } else {
            return getJobClient(conf);
        }
    }

    /**
     * Always builds a fresh client from a JobConf copy of the configuration.
     */
    public static JobClient getJobClient(Configuration conf) throws IOException {
        return new JobClient(new JobConf(conf));
    }

    /**
     * Builds the per-split header: optional file metadata, the split hash, this host, then every
     * split field.
     */
    public static void addSplitFieldsToHeader(VixInputSplit vis, Map<String, Object> header, FileStatus fstat) {
        if (fstat != null) {
            VirtualIndex.addFileMetaFields(header, "field.", fstat);
        }
        // Add the input split id
        header.put("field.input_split_hash", vis.getSplitId());
        // add the host from which the split was originated...
        header.put("field.tasktracker", HOSTNAME);

        // Split fields are written last, so a split field that maps to the same header key as a
        // file metadata field wins.
        for (Map.Entry<String, String> me : vis.getFields().entrySet()) {
            String key = me.getKey();
            // Keys starting with "props." are kept as they are; others get "field.", so "year"
            // becomes "field.year".
            if (!key.startsWith("props.")) {
                key = "field." + key;
            }
            header.put(key, me.getValue());
        }
    }

    /**
     * TaskAttemptContext is a class in MR1 but an interface in MR2, so it is created via reflection:
     * first through the MR2 implementation class, then through the MR1 class.
     */
    public static TaskAttemptContext getNewTaskAttemptContext(Configuration conf, TaskAttemptID id) {
        // Returns null when neither constructor can be found or invoked, so callers need to handle
        // that.
        TaskAttemptContext result = null;
        try {
            // 1st try to load as MR2
            Class k = Class.forName("org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl");
            Constructor c = k.getConstructor(Configuration.class, TaskAttemptID.class);
            result = (TaskAttemptContext) c.newInstance(conf, id);
        } catch (Throwable ex) {
            // all errors captured and moving to do it the old school
            try {
                // The fallback catches Throwable as well, so link errors from a missing class
                // cannot escape here.
                Class k = Class.forName("org.apache.hadoop.mapreduce.TaskAttemptContext");
                Constructor c = k.getConstructor(Configuration.class, TaskAttemptID.class);
                result = (TaskAttemptContext) c.newInstance(conf, id);
            } catch (Throwable ignore) {
            }
        }

        return result;
    }

    /**
     * Returns null only for a missing class; an unknown constant name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    protected static Enum<?> getEnumViaReflection(String klass, String constant) {
        try {
            Class<? extends Enum> cl = (Class<? extends Enum>) Class.forName(klass);
            return Enum.valueOf(cl, constant);
        } catch (ClassNotFoundException ignore) {
        }
        return null;
    }

    /**
     * The task id is zero-padded to seven digits, so type "map" with tid 42 gives
     * "splunk-map-0000042".
     */
    public static String getJobFilename(String type, int tid) {
        return String.format("splunk-%s-%07d", type, tid);
    }

    public static boolean isCachePopulationSearch(Configuration conf) {
        return StrUtil.parseBoolean(conf.get(CONF_SUMMARY_CREATE), false);
    }

    /**
     * A cache population search always writes to the cache, whatever the write flag says.
     */
    public static boolean writeToCache(Configuration conf) {
        return StrUtil.parseBoolean(conf.get(CONF_CACHE_WRITE), false) || isCachePopulationSearch(conf);
    }

    /**
     * Reading is enabled whenever writing is, so a population search both reads and writes the
     * cache.
     */
    public static boolean readFromCache(Configuration conf) {
        return StrUtil.parseBoolean(conf.get(CONF_CACHE_READ), false) || writeToCache(conf);
    }

    /**
     * Keeps the configuration in the instance field that runImpl fills; the Configured base class
     * still holds its own reference to the same object.
     */
    public SplunkMR(Configuration conf) throws IOException {
        _conf = conf;
    }

    /**
     * Copies every "splunk.search.field.*" setting into the header under the name without the
     * "splunk.search." prefix, so "splunk.search.field.x" becomes "field.x".
     */
    public static void appendChunkFields(Configuration conf, Map<String, Object> header) throws UnsupportedEncodingException {
        for(Map.Entry<String, String> kv : conf.getValByRegex("splunk\\.search\\.field\\..*").entrySet()) {
            header.put(kv.getKey().substring("splunk.search.".length()).trim(), kv.getValue());
        }
    }

    /**
     * The configuration that runImpl fills and passes to every handler.
     */
    private Configuration _conf;
    private FileSystem _fs;

    /**
     * Checks only that the key exists; a key whose value is null still passes.
     */
    public static void checkArgPresence(Map<String, Object> args, String key) {
        if (!args.containsKey(key)) {
            throw new IllegalArgumentException("Could not find \"" + key + "\" in the provided config arguments.");
        }
    }

    /**
     * Threads are daemons so an unfinished pool never keeps the JVM alive, and they are named
     * prefix-1, prefix-2 and so on in creation order.
     */
    public static ExecutorService getDaemonThreadPool(final String prefix, int size) {
        return Executors.newFixedThreadPool(size, new ThreadFactory() {
            int i = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName(prefix + "-" + (++i));
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Group 1 is the host and group 3 the optional digits after a colon, so "nn:8020" gives "nn"
     * and "8020", while "nn" leaves group 3 null.
     */
    static final Pattern HOST_COLON_PORT = Pattern.compile("^([^:]+)(:(\\d+))?$");


    /**
     * "skeleton" handler for the search command. Handles the data streaming back to splunk,
     * saving of the file being sent to mappers, and keep alive loop.
     *
     */
    public static class SearchHandler implements CommandHandler, SearchProcessor.Factory {
        private static Logger gLogger = Logger.getLogger(SearchHandler.class);
        /**
         * Handler state is filled by execute and executeImpl, so a handler is meant for one
         * request at a time.
         */
        Configuration _conf = null;
        FileSystem _fs = null;
        MapCaches _mapCaches = null;
        SearchOutputStream _out = null;
        /**
         * Class handed to JobSubmitter.get when building _jc; the class itself is not instantiated
         * here.
         */
        Class<? extends JobSubmitter> _jcClass = JobSubmitter.class;
        JobSubmitter _jc = null;
        OutputProcessor _op = null;
        Class<? extends Mapper> _mapperClass = SplunkSearchMapper.class;
        /**
         * Only created by setupMREnv when heartbeating is on; execute stops it at the end if it
         * exists.
         */
        FileBasedHeartBeat _heartBeat = null;
        /**
         * Set at the start of executeMapReduce; setupMREnv relies on it already being set.
         */
        Path _hdfsDispatchDir = null;
        Map<String, Object> _args = null;
        List<Map<String, Object>> _indexes = null;
        boolean _pipemode = false;
        /**
         * Also used by createProcessor for the metadata and presummarize processors, so it has to
         * exist before pipe mode runs.
         */
        VixSplitGenerator _tif = null;

        /**
         * True for the "searchpipe" action, which makes executeImpl run the search pipeline
         * instead of streaming or MapReduce.
         */
        public SearchHandler(boolean pipemode) {
            _pipemode = pipemode;
        }

        /**
         * Called when we don't use MR and just stream directly
         *
         * @throws IOException
         */
        public StreamStats streamData(VixInputSplit split, Configuration conf) throws IOException, InterruptedException {
            // A fresh, empty task attempt id stands in for a real task when a split is streamed in
            // this process.
            TaskAttemptID taskAttemptId = new TaskAttemptID();
            return SplunkBaseMapper.stream(_out, split, conf, taskAttemptId);
        }

        /**
         * Streams every split in this process and returns the total byte count reported by the
         * per-split streaming.
         */
        public long streamData() throws IOException {
            // A one-element array is used because the anonymous acceptor cannot reassign a
            // captured local variable.
            final long[] bytes = {0};
            ObjectAcceptor<VixInputSplit> acceptor = new ObjectAcceptor<VixInputSplit>() {
                @Override
                public <T extends VixInputSplit> boolean accept(T split) {
                    try {
                        bytes[0] += streamData(split, _conf).bytes;
                        return true;
                    } catch (Exception e) {
                        gLogger.error(e.getMessage(), e);
                        // Returning false asks the split generator to stop producing further
                        // splits.
                        return false; // abort
                    }
                }
            };
            // Single threaded mode
            _conf.setLong("mapred.min.split.size", Long.MAX_VALUE);
            // Hadoop sizes input splits as max(minimum size, min(maximum size, block size)), so a
            // minimum of Long.MAX_VALUE makes each input file one split; both the old and new key
            // names are set.
            _conf.setLong("mapreduce.input.fileinputformat.split.minsize", Long.MAX_VALUE);

            // The job object is built with the search id and only passed to the split generator,
            // which needs a job to enumerate inputs.
            AsyncMRJob dummy = new AsyncMRJob(_conf, _conf.get(SplunkMR.CONF_SEARCH_ID));
            try {
                // Normally already created by executeImpl; the check lets this method also be
                // called on a handler that skipped that step.
                if (_tif == null) {
                    _tif = new VixSplitGenerator(_out);
                }
                _tif.generateSplits(dummy, acceptor);
            } catch (IOException e) {
                gLogger.error(e.getMessage(), e);
            }
            // After an IOException the bytes streamed so far are still returned, so zero means
            // nothing was streamed before the failure.
            return bytes[0];
        }

        /**
         * Guards setupMREnv, so repeated calls after the first return immediately.
         */
        boolean _setupDone = false;

        /**
         * Synchronized so concurrent callers cannot both pass the _setupDone check; the flag is
         * set before the work, so a failed setup is not retried.
         */
        public synchronized void setupMREnv(Configuration conf) throws IOException, InterruptedException {
            if (_setupDone) {
                return;
            }
            _setupDone = true;
            gLogger.info("state=start, set up the required env in HDFS for MR spawning search");
            long st = System.currentTimeMillis();
            // Installs the package first and then the bundles, and reports each step's elapsed
            // milliseconds as its own metric.
            SetupCommandHandler.handleSetupOnSearch(conf, _args);
            _out.addMetric("setup.splunk", System.currentTimeMillis() - st, 1);

            long bst = System.currentTimeMillis();
            BundleReplicationCommandHandler.handleSetupOnSearch(conf, _args);
            _out.addMetric("setup.bundles", System.currentTimeMillis() - bst, 1);

            // clean up the dispatch dir if it already exists
            if (_fs.exists(_hdfsDispatchDir)) {
                // Leftovers from an earlier run with the same search id are removed recursively
                // before the heartbeat writes into the directory.
                gLogger.info("HDFS dispatch directory=" + _hdfsDispatchDir.toString() + " already exists, deleting it.");
                _fs.delete(_hdfsDispatchDir, true);
            }
            // The dispatch directory is created as the real login user when impersonating, because
            // the proxy user may not be allowed to create it.
            if (SplunkMR.useProxy(conf)) {
                UserGroupInformation realUser = UserGroupInformation.getCurrentUser().getRealUser();
                realUser.doAs(new PrivilegedCommandHandlerAction(conf, PrivilegedCommandHandlerAction.CREATE_DISPATCH_DIR));
            }
            // if heart beating
            if (StrUtil.parseBoolean(conf.get(CONF_HEARTBEAT), DEFAULT_HEARTBEAT)) {
                // The heartbeat path is the HDFS dispatch directory, which is why the directory
                // cleanup above has to come first.
                conf.set(CONF_HEARTBEAT_PATH, _hdfsDispatchDir.toString());
                _heartBeat = new FileBasedHeartBeat(conf, true);
                _heartBeat.start();
            }
            _out.addMetric("setup", System.currentTimeMillis() - st, 1);
            gLogger.info("state=done, set up the required env in HDFS for MR spawning search");
        }

        @Override
        public void execute(Configuration conf, Map<String, Object> args, SearchOutputStream out) throws Exception {
            // Stores the request in fields before executeImpl, which reads them instead of taking
            // parameters.
            try {
                _conf = conf;
                _out = out;
                _args = args;
                executeImpl();
            } catch(Exception ex) {
                throw ex;
            } finally {
                // Cleanup runs whether or not executeImpl failed; its own errors are only logged,
                // so the original exception still reaches the caller.
                try {
                    if (_jc != null) {
                        _jc.shutdown();
                    }
                } catch (Exception e) {
                    gLogger.warn("Failed to shutdown jobSubmitter", e);
                }
                // terminate then join waits for the heartbeat thread to finish before execute
                // returns.
                if (_heartBeat != null) {
                    try {
                        _heartBeat.terminate();
                        _heartBeat.join();
                    } catch (Exception e) {
                        gLogger.warn("Failed to stop heartBeat", e);
                    }
                }
            }
        }

        /**
         * Uses String.valueOf, so a present key with a null value yields the string "null", not
         * the default.
         */
        private static String getValue(Map<String, Object> map, String key, String defaultVal) {
            if (map.containsKey(key)) {
                return String.valueOf(map.get(key));
            } else {
                return defaultVal;
            }
        }

        /**
         * Returns the required fields as a comma list such as ["a ", " b"] giving "a,b", or "*" to
         * ask for all fields; a missing or malformed list also gives "*", while an empty list
         * gives an empty string.
         */
        public static String getRequiredFields(Map<String, Object> args_search, Map<String, Object> args_search_info) {
           String rf = null;

            try {
                StringBuilder sb = new StringBuilder();
                List requiredFields = (List)args_search.get("required_fields");
                for (String f : (List<String>)requiredFields) {
                    sb.append(f.trim()).append(",");
                }

                //remove last ","
                if (sb.length() > 0) {
                    // Drops the trailing comma left by the loop.
                    sb.deleteCharAt(sb.length() - 1);
                }

                rf = sb.toString();
            }
           catch (Exception e) {
               gLogger.warn("Failed to populate required_fields, return all fields.", e);
               rf = null;
           }

            // Check whether any term or phrase is contained in the search
            if (rf != null) {
                // _keySet is split on spaces, honouring double quotes and backslash escapes, into
                // the search's indexed terms.
                String keySet = getValue(args_search_info, "_keySet", "");
                String[] tokens = StrUtil.parseCSVLine(keySet, 0, ' ', '"', '\\');

                gLogger.debug("parsed _keySet=" + Arrays.toString(tokens));

                for (String t : tokens) {
                    // A token without "::", such as "error" in "host::web01 error", is a bare term
                    // or phrase that can match anywhere in the raw event, so the field list is
                    // dropped and every field is returned.
                    if (!t.trim().isEmpty() && !t.contains("::")) {
                        gLogger.debug("Search contains a term or a phrase, returning all fields");
                        rf = null;
                        break;
                    }
                }
            }

            return rf == null ? "*" : rf;
        }

        /**
         * Validates the request, copies search settings into the configuration, prepares file
         * systems and the cache root, then chooses pipe mode, direct streaming or MapReduce.
         */
        public void executeImpl() throws Exception {
            Map<String, Object> args_conf = (Map<String, Object>) _args.get("conf");
            Map<String, Object> args_args = (Map<String, Object>) _args.get("args");
            checkArgPresence(args_conf, "provider");
            checkArgPresence(args_conf, "indexes");
            checkArgPresence(args_args, "search");

            _indexes = (List<Map<String, Object>>) args_conf.get("indexes");

            Map<String, Object> args_search = (Map<String, Object>) args_args.get("search");
            // Only the first element of the search "info" list is used.
            Map<String, Object> args_search_info = (Map<String, Object>) ((List<Map<String, Object>>) args_search.get("info")).get(0);
            String searchMode = String.valueOf(args_search.get("mode"));

            // The remote search is what mappers run; the reduce search is optional and only set
            // when present.
            _conf.set(CONF_SEARCH_MAP, args_search_info.get("_remote_search").toString());

            if (args_search_info.containsKey("_reduce_search")) {
                _conf.set(CONF_SEARCH_REDUCE, String.valueOf(args_search_info.get("_reduce_search")));
            }

            _conf.set(CONF_SEARCH_ID, String.valueOf(args_search_info.get("_sid")));
            _conf.set(CONF_SEARCH_DEBUG, String.valueOf(args_search.get("debug")));
            // Debug logging is switched on before the rest of the setup so that the setup steps
            // are logged too.
            if (_conf.getBoolean(CONF_SEARCH_DEBUG, false)) {
                setLoggerInDebug();
            }
            if (_conf.get(CONF_SEARCH_MAP) == null) {
                throw new Exception("Failed to read splunk.search.map from stdin.");
            }
            if (_conf.get(CONF_SEARCH_ID) == null) {
                throw new Exception("Failed to read splunk.search.id from stdin.");
            }
            if (StrUtil.parseBoolean(String.valueOf(args_search_info.get("realtime")), false)) {
                throw new Exception("Real time search is not supported by this external result provider.");
            }

            _conf.set(CONF_SEARCH_MODE, searchMode);
            // Only "mixed" and "report" modes, compared without case, go through MapReduce; any
            // other mode streams directly.
            boolean mixedMode = searchMode.equalsIgnoreCase("mixed");
            boolean mapReduce = mixedMode || searchMode.equalsIgnoreCase("report");
            gLogger.info("Reduce search: " + _conf.get(CONF_SEARCH_REDUCE));
            gLogger.info("Search mode: " + searchMode);

            // Stored in the configuration so map-side readers can limit which fields they extract.
            String rf = getRequiredFields(args_search, args_search_info);
            gLogger.info("setting requiredFields=" + rf);
            _conf.set(CONF_REQUIRED_FIELDS, rf);

            long fsStart = System.currentTimeMillis();
            try {
                // The default file system comes from the provider settings copied into the
                // configuration by runImpl.
                _fs = FileSystem.get(_conf);
            } catch (Exception e) {
                throw new RuntimeException("Failed to create a virtual index filesystem connection: " + e.getMessage() + ". Advice: Verify that your vix.fs.default.name is correct and available.");
            }
            gLogger.info("Created filesystem object, elapsed_ms=" + (System.currentTimeMillis() - fsStart));
            // The cache file system may differ from _fs, through another URI scheme or the real
            // user under impersonation.
            Path topLevelCacheDir = SplunkMR.getTopLevelCacheDir(_conf);
            FileSystem cacheFs = SplunkMR.getCacheFs(_fs, _conf, topLevelCacheDir);
            // The cache object is created in every mode because createProcessor and
            // executeMapReduce both use it.
            _mapCaches = MapCaches.create(cacheFs);

            // Runs before any splits are generated, so an unwritable cache fails the search early
            // instead of during map output.
            SplunkMR.setupTopLevelCacheDir(cacheFs, topLevelCacheDir);

            new ClusterInfoLogger(_conf, args_search_info, true);

            // Replaced here even if streamData or createProcessor would otherwise create one, so
            // every path uses a generator bound to this output stream.
            _tif = new VixSplitGenerator(_out);

            // Pipe mode takes priority over the search mode.
            if (_pipemode) {
                executePipeMode(args_search);
            } else if (!mapReduce) {
                // If the search can be finalized on SH then stream directly to SH
                long bytes = streamData();

                if (bytes == 0) {
                    gLogger.info("The search couldn't find any matching data");
                }
            } else {
                // Two separate two-thread pools: one reads cache keys and runs compactions, the
                // other feeds cache reporting; executeMapReduce rejects the same pool for both.
                ExecutorService cacheWorkerPool = getDaemonThreadPool("cache-worker-pool", 2);
                _mapCaches.setReadKeysPool(cacheWorkerPool);

                ExecutorService cacheReportingPool = getDaemonThreadPool("cache-reporting-pool", 2);
                try {
                    executeMapReduce(searchMode, _tif, cacheWorkerPool, cacheReportingPool);
                } finally {
                    // Pools are shut down in the finally block so their threads stop even when the
                    // MapReduce run throws.
                    shutdownPool(cacheWorkerPool);
                    shutdownPool(cacheReportingPool);
                }
            }
        }

        /**
         * shutdown stops new tasks, then shutdownNow also interrupts running ones and drops queued
         * tasks, so the pool does not wait for work to drain.
         */
        private static void shutdownPool(ExecutorService pool) {
            pool.shutdown();
            pool.shutdownNow();
        }

        /**
         * Registered with SearchPipeline in pipe mode; returns null for any name other than the
         * three handled here.
         */
        @Override
        public SearchProcessor createProcessor(String name) {
            if ("metadata".equals(name)) {
                return new MetadataProcessor(_conf, _tif);
            } else if ("erpadmin".equals(name)) {
                return new ERPAdminProcessor(_conf);
            } else if ("presummarize".equals(name)) {
                // The presummarize processor receives the names of every index in the request.
                Set<String> indexNames = new HashSet<String>();
                for (Map<String, Object> index: _indexes) {
                    indexNames.add(index.get("name").toString());
                }
                return SummarizeProcessor.create(_mapCaches, _tif, indexNames);
            }
            return null;
        }

        /**
         * Runs the given search pipeline directly and writes its results as a report.
         * Any part of the pipeline that is not implemented here is handed back
         * as the report post process search.
         * @param args_search
         * @throws IOException
         */
        private void executePipeMode(Map<String, Object> args_search) throws IOException {
            // Results are sent as a report because the pipeline produces final rows rather than
            // raw events.
            _out.setStreamType("report");
            // Registration must come before the pipeline is built, so the pipeline can ask this
            // handler for the processors it names.
            SearchPipeline.registerFactory(this);

            List<Map<String, Object>> sp_arg = (List<Map<String, Object>>) args_search.get("search_pipeline");
            SearchPipeline sp = new SearchPipeline(sp_arg);

            gLogger.info("need to run the given search in pipe mode: " + sp.toString());

            // execute streaming phase, then post process commands
            if (!sp.isImplemented()) {
                gLogger.info("don't know how to handle search pipeline: " + sp.toString());
                return;
            }


            // Whatever the pipeline cannot run here is sent back as a post-process search to be
            // applied to the report.
            String unimplementedPipe = sp.getUnimplmented();
            if (!unimplementedPipe.isEmpty()) {
                gLogger.info("unimplemented part of the pipe: " + unimplementedPipe);
                _out.setReportPostProcessSearch(unimplementedPipe);
            }

            // One results object is reused for every batch; each execute call fills it and the
            // loop writes and flushes it.
            SearchResults sr = new SearchResults();
            boolean done;
            // Runs until execute reports the pipeline done, so at least one batch is always
            // written.
            do {
                done = sp.execute(sr);
                _out.write(sr);
                _out.flush();
            } while (!done);

            _out.flush();
        }

        /**
         * Runs the MapReduce search: reaper, output processor and job submitter are wired
         * together, every split is either served from the cache or scheduled, and the method
         * blocks until both the job and the output finish.
         */
        private void executeMapReduce(String searchMode, VixSplitGenerator tif, ExecutorService cacheWorkerPool, ExecutorService cacheReportingPool) throws IOException, ClassNotFoundException, InterruptedException, InstantiationException, Exception {
            // start the actual work
            _hdfsDispatchDir = SplunkMR.getHDFSDispatchHome(_conf);
            // The reaper is started as the real user when impersonating, so it can clean the
            // parent of the dispatch directories with the real user's rights.
            if (SplunkMR.useProxy(_conf)) {
                UserGroupInformation realUser = UserGroupInformation.getCurrentUser().getRealUser();
                realUser.doAs(new PrivilegedExceptionAction<Void>() {
                    @Override
                    public Void run() throws Exception {
                        FileSystem fs = FileSystem.get(_conf);
                        DispatchReaper dr = new DispatchReaper(fs, _hdfsDispatchDir.getParent(), SplunkMR.getLocalDispatchDir(_conf));
                        dr.start();
                        return null;
                    }
                });
            } else {
                DispatchReaper dr = new DispatchReaper(_fs, _hdfsDispatchDir.getParent(), SplunkMR.getLocalDispatchDir(_conf));
                dr.start();
            }
            // kick off the output processor
            // OutputProcessor handles the "previews" and whatnot, so it's worth it to spawn it first
            _op = new OutputProcessor(_fs, _out, _conf, searchMode, _mapCaches);

            // setup jc, and configure it with output context
            _jc = JobSubmitter.get(_conf, _op, _out, _jcClass);
            // The submitter gets the mapper class and a back reference to this handler before any
            // split reaches it.
            _jc.setMapperClass(_mapperClass);
            _jc.setSearchHandler(this);

            // The output processor reports cached splits back to the submitter through this
            // listener.
            _op.setCacheSplitListener(_jc);

            // Compaction is only wired in when this search writes to the cache.
            if (SplunkMR.writeToCache(_conf)) {
                _jc.setCompactionListener(new CompactionListener(cacheWorkerPool, _out, _mapCaches));
            }

            // Separate pools keep reporting tasks from waiting behind cache reads and compactions.
            if (cacheWorkerPool == cacheReportingPool) {
                throw new IllegalArgumentException("Cache worker and cache reporting pool cannot be the same");
            }

            final CacheReporting cacheReporting = CacheReporting.create(_mapCaches, cacheReportingPool);
            // Computed once outside the acceptor; it is true for cache reads, cache writes and
            // population searches alike.
            final boolean readCache = SplunkMR.readFromCache(_conf);

            ObjectAcceptor<VixInputSplit> acceptor = new ObjectAcceptor<VixInputSplit>() {
                // Built once per search, so getPartialMapCacheKey throws here, before any split,
                // when summary_id is missing.
                final PartialCacheKey partialCacheKey = getPartialMapCacheKey(_conf);
                final TimeRange searchTimeRange = TimeRange.createSearchTimeRange(_conf);
                final boolean summaryCreationSearch = isCachePopulationSearch(_conf);
                @Override
                public <T extends VixInputSplit> boolean accept(T split) {
                    boolean hasCacheHit = false;

                    // The cache is only consulted for splits inside the search time range; others
                    // fall to the scheduling rules below.
                    if (readCache && split.isWithinTimeRange(searchTimeRange)) {
                        CacheKey cacheKey = partialCacheKey.getCacheKey(split);
                        // Population searches also make sure a cache info file exists for the key
                        // before the lookup.
                        _mapCaches.initForSplit(cacheKey);
                        if (summaryCreationSearch) {
                            _mapCaches.ensureCacheInfoFile(cacheKey);
                        }
                        hasCacheHit = true;

                        // A compacted result is preferred over a staged one; either becomes a
                        // cache hit that skips MapReduce for this split.
                        if (_mapCaches.hasCompactedResult(cacheKey)) {
                            offerCacheHit(split, cacheKey, CacheEvent.newCompacted(cacheKey));
                        } else if (_mapCaches.hasStagedResult(cacheKey)) {
                            offerCacheHit(split, cacheKey, CacheEvent.newStaged(cacheKey));
                        } else {
                            // On a miss the split is offered to reporting, its key is recorded as
                            // pending, and it is scheduled as normal.
                            hasCacheHit = false;
                            cacheReporting.offer(split);
                            cacheReporting.addPending(cacheKey);

                            // schedule the split in the MR job instead
                            _jc.gotSplit(split);
                        }

                        gLogger.debug("cache state=" + (hasCacheHit ? "HIT" : "MISS") + " for key=" + cacheKey);
                    }
                    else {
                        // If the (bundle) search time range and the (ingestion) split time range does not intersect or is we don't
                        // have time-ranges then check if we should still schedule this split.
                        // Summaries only get splits within the search time range
                        if (!summaryCreationSearch) {
                            // Non-population searches schedule every split that did not take the
                            // cache path.
                            _jc.gotSplit(split);
                        } else if(summaryCreationSearch && split.isWithinTimeRange(searchTimeRange)){
                            _jc.gotSplit(split);
                        } else if (gLogger.isDebugEnabled()) {
                            gLogger.debug("Did not use split="+split+" summaryCreationSearch="+summaryCreationSearch+" splitTimeRange="+new TimeRange(split.getEarliestTime(), split.getLatestTime())+" searchTimeRange="+searchTimeRange);
                        }
                    }

                    // Always true, so one split's outcome never stops the split generator.
                    return true; // dont abort
                }

                // The submitter learns about the cached split and the output processor gets the
                // matching cache event to emit its result.
                private <T extends VixInputSplit> void offerCacheHit(T split, CacheKey cacheKey, CacheEvent cacheEvent) {
                    _jc.gotCachedSplit(split, cacheKey);
                    _op.accept(cacheEvent);
                }
            };

            // The output processor starts before any split is generated so that cache events and
            // job output can be consumed as they arrive.
            _op.start();
            AsyncMRJob dummy = new AsyncMRJob(_conf, _conf.get(CONF_SEARCH_ID));

            // beginning and finished bracket split generation, so the submitter knows when no more
            // splits will come.
            _jc.beginning();
            tif.generateSplits(dummy, acceptor);

            // The end marker goes to the output processor before the submitter is told it is
            // finished.
            _op.accept(new CacheEvent.NoMoreEvents());
            _jc.finished();

            // The job is awaited before the output processor, which is still consuming the job's
            // output.
            _jc.waitForCompletion();
            _op.waitForCompletion();

            // An error recorded by the output processor is rethrown only after both sides have
            // stopped.
            if (_op.getError() != null) {
                throw _op.getError();
            }

            // Pending compactions are awaited first, then, when writing to the cache, all
            // remaining results are compacted synchronously.
            _mapCaches.awaitCompactions();

            if (SplunkMR.writeToCache(_conf)) {
                _mapCaches.compactAllSync(cacheWorkerPool, _out);
            }


            // Population searches end by writing a report built from the cache reporting results
            // after pending keys are offered.
            if (SplunkMR.isCachePopulationSearch(_conf)) {
                gLogger.debug("isCachePopulationSearch");
                cacheReporting.offerPending();
                _out.setStreamType("report");
                SearchResults srs = new SearchResults();
                cacheReporting.outputResults(srs);
                _out.write(srs);
                _out.flush();
            }
        }
    }

    /**
     * Holds the summary id so a full cache key can be made for each split without re-reading the
     * search info.
     */
    public static class PartialCacheKey {
        private final String summaryId;

        public PartialCacheKey(Configuration conf) {
            // Throws NullPointerException when the search info has no summary_id.
            this(VirtualIndex.getSearchInfo(conf).get("summary_id").toString());
        }

        public PartialCacheKey(String summaryId) {
            this.summaryId = summaryId;
        }

        public CacheKey getCacheKey(VixInputSplit split) {
            return getCacheKey(summaryId, split);
        }

        public static CacheKey getCacheKey(String summaryId, VixInputSplit split) {
            // The split id and summary id are concatenated, so split "abc" with summary "s1" gives
            // the id "abcs1".
            String searchSplitId = split.getSplitId() + summaryId;
            return new CacheKey(split, searchSplitId, summaryId);
        }
    }

    /**
     * Creates a new key factory each call, so every call re-reads the summary id from the
     * configuration.
     */
    public static PartialCacheKey getPartialMapCacheKey(Configuration conf) {
        return new PartialCacheKey(conf);
    }

    /**
     * The cache key is built from the split and the summary id in the configuration, as in
     * executeMapReduce.
     */
    public static void writeCacheResult(MapCache cache, VixInputSplit split, Configuration conf, Path resultPath) throws IOException {
        cache.writeResult(getPartialMapCacheKey(conf).getCacheKey(split), resultPath);
    }

    /**
     * Called by ToolRunner after generic options are parsed; returns 0 on success and -1 on any
     * exception.
     */
    public int run(String[] args) throws Exception {
        // we want to gimme the real output steam, but take care that stdout is
        // bound to err instead. Otherwise, we will get the output the 'messy'
        // way
        java.io.OutputStream stdout = new FileOutputStream(FileDescriptor.out);
        // Results go to the real standard output through a chunked stream, captured before
        // System.out is redirected.
        SearchOutputStream out = new SearchOutputStream(new ChunkedOutputStream(stdout));
        // Any later print to System.out lands on standard error instead of corrupting the result
        // stream.
        System.setOut(System.err);

        try {
            runImpl(args, System.in, out);
            return 0;
        } catch (Exception e) {
            // ok - we gotta a crash, tell the user first, then log it
            out.setStreamType("report");
            // The failure is reported to the caller as an ERROR message in a report header before
            // it is logged locally.
            out.addMessage("ERROR", e);
            out.writeHeader();
            out.flush();

            gLogger.error(e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Order matters: the search head home must be set before the package path is resolved, and the
     * data node home is computed only so that an unsupported package name throws here.
     */
    private void validateConfiguration() throws Exception {
        SplunkBaseMapper.validateRecordReaderClasses(_conf);
        Path hdfsHome = getHDFSSplunkHome(_conf);
        // A relative HDFS home would resolve against the current user's directory, so it is
        // rejected.
        if (!hdfsHome.isAbsolute()) {
            throw new IllegalArgumentException("Invalid hdfs home='" + hdfsHome + "', must be an absolute path");
        }
        setSHSplunkHome(_conf);
        setSetupPackagePath(_conf);
        getDNSplunkHome(_conf);
    }

    /**
     * Only overwrites the configured home when the SPLUNK_HOME environment variable is set.
     */
    private void setSHSplunkHome(Configuration conf) {
        String splunkHome = System.getenv("SPLUNK_HOME");

        if (splunkHome != null) {
            conf.set(SplunkMR.CONF_SH_SPLUNK_HOME, splunkHome);
        }
    }

    /**
     * Expands the comma-separated jar setting into jar URLs, adds them to tmpjars for MapReduce
     * tasks, and makes them loadable here through both the configuration's and the thread's class
     * loader.
     */
    private void addCustomJarsToClassLoaderAndMR() throws Exception {
        String jars = _conf.get(CONF_JARS);
        if (null == jars || jars.trim().isEmpty()) {
            return;
        }

        ArrayList<URL> toAdd = new ArrayList<URL>();

        // Used as a work queue so directory contents can be appended while entries are being
        // consumed.
        LinkedList<String> files = new LinkedList<String>(Arrays.asList(jars.split(",")));
        while (!files.isEmpty()) {
            String file = files.removeFirst().trim();
            if (file.isEmpty()) {
                continue;
            }

            File f = new File(file);

            if (!f.exists()) {
                throw new Exception(String.format("Path specified in %s not found, path=%s", CONF_JARS, file));
            }

            // A directory is expanded in place; its contents are queued and checked on later
            // iterations.
            if (f.isDirectory()) {
                File[] content = f.listFiles();
                for (File c : content) {
                    // Entries that are not regular files, such as subdirectories, and .jar files
                    // are queued, so nested directories are walked too.
                    if (!c.isFile() || c.getName().endsWith(".jar")) {
                        files.add(c.getAbsolutePath());
                    }
                }
            }

            // Only paths whose name ends in ".jar" are collected; a directory reaches this check
            // as well.
            if (f.getName().endsWith(".jar")) {
                toAdd.add(f.toURI().toURL());
            }
        }

        if (!toAdd.isEmpty()) {
            // New jar URLs are appended to any tmpjars already present, with a comma between
            // entries.
            StringBuilder tmpjars = new StringBuilder(_conf.get("tmpjars", ""));
            for (URL u : toAdd) {
                if (tmpjars.length() != 0) {
                    tmpjars.append(",");
                }
                tmpjars.append(u.toString());
            }

            _conf.set("tmpjars", tmpjars.toString());
            gLogger.info("Setting tmpjars=" + tmpjars);

            URL[] urls = toAdd.toArray(new URL[]{});
            // The configuration's class loader gets the jars so classes named in the configuration
            // can be loaded from them.
            _conf.setClassLoader(new URLClassLoader(urls, _conf.getClassLoader()));

            // The context class loader is updated as well, for libraries that load classes through
            // the current thread.
            ClassLoader cl = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    /**
     * Parses the request, applies provider settings, validates and authenticates, then runs the
     * handler registered for the action.
     */
    @SuppressWarnings("unchecked")
    void runImpl(String[] args, InputStream in, SearchOutputStream out) throws Exception {
        ObjectMapper jsonMapper = new ObjectMapper();
        // The whole of standard input is read as one JSON object.
        Map<String, Object> json_conf = (Map<String, Object>) jsonMapper.readValue(in, Map.class);

        checkArgPresence(json_conf, "action");
        checkArgPresence(json_conf, "args");
        checkArgPresence(json_conf, "conf");

        // action handler foo
        Map<String, CommandHandler> handlers = new HashMap<String, CommandHandler>();
        // Both search actions use SearchHandler; "searchpipe" enables pipe mode.
        handlers.put("search", new SearchHandler(false));
        handlers.put("searchpipe", new SearchHandler(true));
        handlers.put("setup", new SetupCommandHandler());
        handlers.put("bundle-replication", new BundleReplicationCommandHandler());

        // apply args to the conf

        // only inspect the provider
        Map<String, Object> args_conf = (Map<String, Object>) json_conf.get("conf");

        // The provider must name both the HDFS and the data node home, and its family must be
        // exactly "hadoop".
        checkArgPresence(args_conf, "provider");
        Map<String, Object> args_provider = (Map<String, Object>) args_conf.get("provider");
        checkArgPresence(args_provider, CONF_HDFS_HOME);
        checkArgPresence(args_provider, CONF_DN_HOME);
        String family = String.valueOf(args_provider.get("family"));
        if (!"hadoop".equals(family)) {
            throw new IllegalArgumentException("Invalid ERP family=\"" + family + "\", expected family is \"hadoop\".");
        }

        // Provider entries become configuration settings, skipping nulls, empty keys or values,
        // and the family and mode entries.
        for (Map.Entry<String, Object> me : args_provider.entrySet()) {
            if (me.getValue() == null) {
                continue;
            }

            String key = me.getKey().trim();
            String val = String.valueOf(me.getValue()).trim();

            if (!key.isEmpty() && !val.isEmpty() && key != null && !"family".equals(key) && !"mode".equals(key)) {

                // The Kerberos principal and keytab are read from the provider map directly at
                // login time.
                if (CONF_KERBEROS_PRINCIPAL.equals(key) || CONF_KERBEROS_KEYTAB.equals(key)) {
                    continue; // config property is not set, just used to login
                }
                else if (key.startsWith(CONF_JAVA_SYSTEM_PROPERTIES_PREFIX)){
                    // Keys with the "javaprops." prefix become Java system properties under the
                    // rest of the name, for example "javaprops.x" sets "x", and are not copied
                    // into the configuration.
                    try {
                        key = key.substring(CONF_JAVA_SYSTEM_PROPERTIES_PREFIX.length());
                        gLogger.info("set java system property: " + key);
                        System.setProperty(key, val);
                        continue;
                    }catch (Exception e) {
                        gLogger.error("Unable to set java system property for " + key, e);
                        throw new RuntimeException("Unable to set java system property for " + key + ": " + e.getMessage());
                    }
                }
                else if (CONF_KERBEROS_KDC.equals(key) || CONF_KERBEROS_REALM.equals(key)) {
                    // set both as java system property and in the configuration
                    gLogger.info("set java system property: " + key);
                    // These two go into both the system properties and the configuration, through
                    // the set that follows.
                    System.setProperty(key, val);
                }
                // Values were trimmed above, so settings with surrounding spaces are stored
                // without them.
                _conf.set(key, val);
            }
        }

        // Metric names are prefixed with the provider name read from the configuration just
        // filled.
        out.setMetricPrefix("erp." + _conf.get(CONF_PROVIDER) + ".");
        // Custom jars are added before validation, so record reader classes from those jars can be
        // found.
        addCustomJarsToClassLoaderAndMR();

        // The complete request is serialized back into the configuration, where the search info
        // and summary id are later read from.
        VirtualIndex.setSplunkArgs(_conf, jsonMapper.writeValueAsString(json_conf));

        validateConfiguration();

        // Kerberos login happens only when Hadoop authentication is set to "kerberos", after
        // validation and before any handler touches HDFS.
        if ("kerberos".equals(_conf.get("hadoop.security.authentication"))) {
            try {
                UserGroupInformation.setConfiguration(_conf);
                // String.valueOf turns a missing principal or keytab into "null", which then makes
                // the login fail with the message below.
                UserGroupInformation.loginUserFromKeytab(String.valueOf(args_provider.get(CONF_KERBEROS_PRINCIPAL)), String.valueOf(args_provider.get(CONF_KERBEROS_KEYTAB)));
            } catch (Exception e) {
                gLogger.error("Failed to login using keytab.", e);
                throw new IllegalArgumentException(
                        "Failed to login using keytab, please ensure "
                                + CONF_KERBEROS_PRINCIPAL + " and " + CONF_KERBEROS_KEYTAB + " are set correctly. And either set both "
                                + CONF_JAVA_SYSTEM_PROPERTIES_PREFIX + "." + CONF_KERBEROS_KDC + " and " + CONF_JAVA_SYSTEM_PROPERTIES_PREFIX + "." + CONF_KERBEROS_REALM + " or "
                                + CONF_JAVA_SYSTEM_PROPERTIES_PREFIX + "." + CONF_KERBEROS_CONFFILE + " alone, but not all three together: " + e.getMessage());
            }
        }

        String action = (String) json_conf.get("action");
        // Action names are matched without regard to case.
        CommandHandler h = handlers.get(action.toLowerCase());
        // fire of the action handler
        if (h != null) {
            // With impersonation on, the handler runs as a proxy user on behalf of the requesting
            // user; this path requires search info even for non-search actions.
            if (useProxy(_conf)) {
                Map<String, Object> args_args = (Map<String, Object>) json_conf.get("args");
                checkArgPresence(args_args, "search");
                Map<String, Object> args_search = (Map<String, Object>) args_args.get("search");
                checkArgPresence(args_search, "info");
                Map<String, Object> args_search_info = (Map<String, Object>) ((List<Map<String, Object>>) args_search.get("info")).get(0);
                String splunkUser = String.valueOf(args_search_info.get("_ppc.user"));
                String proxyUser = splunkUser;
                // A non-empty "mapping" is itself a JSON string whose "user" entry replaces the
                // proxy user and whose "queue" entry sets the job queue.
                if (args_conf.containsKey("mapping") && !"".equals(args_conf.get("mapping"))) {
                    Map<String, String> args_mapping = (Map<String, String>) jsonMapper.readValue((String) args_conf.get("mapping"), Map.class);
                    if (args_mapping.containsKey("user")) { //need to add proxy user
                        proxyUser = args_mapping.get("user");
                    }
                    if (args_mapping.containsKey("queue")) {
                        _conf.set("mapred.job.queue.name", args_mapping.get("queue"));
                    }
                }

                UserGroupInformation loginUgi = UserGroupInformation.getLoginUser();
                // The proxy user is impersonated by the keytab or login user, which Hadoop must
                // allow to act as that user.
                UserGroupInformation proxyUgi = UserGroupInformation.createProxyUser(proxyUser, loginUgi);
                proxyUgi.doAs(new PrivilegedCommandHandlerAction(h, _conf, json_conf, out));
            } else {
                h.execute(_conf, json_conf, out);
            }
        } else {
            // Unknown actions are rejected after login and settings have already been applied.
            throw new IllegalArgumentException("Unsupported action: " + action + ".");
        }
    }

    public static void main(String[] args) throws Exception {

        // Logging is set up first so that option parsing and startup messages also go to standard
        // error.
        setupSearchHeadLogger();

        Configuration conf = new Configuration();
        // GenericOptionsParser applies generic Hadoop options such as -D to conf and leaves the
        // rest for run.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Only this process counts as the search head; tasks started by MapReduce keep the default
        // of false.
        IS_SEARCH_HEAD = true;
        // The exit code is whatever run returns, 0 on success and -1 after a reported failure.
        System.exit(ToolRunner.run(new SplunkMR(conf), otherArgs));
    }
}
