package com.splunk.mr.input;

import com.splunk.io.SearchMetricsReporter;
import com.splunk.mr.SplunkMR;
import com.splunk.search.SearchContext;
import com.splunk.search.SearchEvaluator;
import com.splunk.util.StrUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.MD5Hash;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Builds the virtual index definitions from the JSON args in a job Configuration, lists their
 * input files and prunes them by time range and indexed fields.
 */
public class VirtualIndex {
    private static Logger gLogger
            = Logger.getLogger(VirtualIndex.class);

    public static final PathFilter ACCEPT_ALL = new PathFilter() {
        public boolean accept (Path path) {
            return true;
        }
    };

    /**
     * Accepts a path unless the blacklist finds a match anywhere in it, or a whitelist exists and
     * finds none. Null or empty patterns are skipped, so the default accepts everything.
     */
    public static class RegexPathFilter implements PathFilter {
        Pattern _whitelist = null;
        Pattern _blacklist = null;

        public RegexPathFilter(String whitelist, String blacklist) {
            if (whitelist != null && whitelist.length() > 0) {
                _whitelist = Pattern.compile(whitelist);
            }
            if (blacklist != null && blacklist.length() > 0) {
                _blacklist = Pattern.compile(blacklist);
            }
        }

        @Override
        public boolean accept(Path path) {
            String pathStr = path.toString();
            // The blacklist is checked first, so a path matching both lists is rejected.
            if (_blacklist != null && _blacklist.matcher(pathStr).find()) {
                return false;
            }
            if (_whitelist != null && !_whitelist.matcher(pathStr).find()) {
                return false;
            }
            return true;
        }
    }

    /**
     * One configured input path. A trailing "..." makes it recursive, and a whole segment of the
     * form ${name} captures that segment's value as an indexed field.
     */
    public static class VIXPathSpecifier {
        private String _path = null;
        private String _globpath = null;
        private String [] _parts = null;
        private String [] _fieldNames = null;
        private RegexPathFilter _filter = null;
        private boolean _recursive = false;
        private boolean _hasIndexedFields = false;
        private VixTimeSpecifier _et = null;
        private VixTimeSpecifier _lt = null;
        private VirtualIndex _parent = null;

        private static final Pattern _field_placeholder = Pattern.compile("\\$\\{([^}/]+)\\}");

        public VIXPathSpecifier(VirtualIndex parent,
                                String path,
                                String whitelist,
                                String blacklist,
                                VixTimeSpecifier et,
                                VixTimeSpecifier lt) {
            _parent = parent;
            _path = path;
            _recursive = path.endsWith("...");
            _filter = new RegexPathFilter(whitelist, blacklist);

            _globpath = (_recursive ? _path.substring(0, path.length()-3) + "*" : _path);

            int tmp = _globpath.indexOf("://");
            if (tmp < 0) {
                tmp = 0;
            } else {
                tmp = _globpath.indexOf("/", tmp + 3);
                if (tmp < 0) {
                    tmp = 0;
                }
            }
            // The leading "/" yields an empty first part. This matches FS_SEP.split on "/a/b", so
            // index i refers to the same segment on both sides.
            _parts = _globpath.substring(tmp).split("/");
            _fieldNames = new String[_parts.length];
            for (int i = 0; i < _parts.length; i++) {
                Matcher m = _field_placeholder.matcher(_parts[i]);
                _fieldNames[i] = null;
                // Only a segment that is wholly a placeholder counts. "p_${x}" names no field, but
                // it still becomes a glob "*".
                if (m.matches()) {
                    _hasIndexedFields = true;
                    _fieldNames[i] = m.group(1);
                }
            }
            _et = et;
            _lt = lt;
            // Placeholders are replaced only after field names are taken from the raw segments, so
            // every ${...} matches any single segment.
            _globpath = _field_placeholder.matcher(_globpath).replaceAll("*");
        }

        public String getGlobPath() {
            return _globpath;
        }

        public String [] getFieldNames() {
            return _fieldNames;
        }

        static final Pattern FS_SEP = Pattern.compile("/");
        static final char AUTO_KV_DELIM = '=';

        /**
         * Returns false only when the acceptor asks to stop. Files skipped by the time or search
         * filters return true, so listing continues.
         */
        protected boolean addStatus(ObjectAcceptor<FileStatus> acceptor,
                                    FileStatus status,
                                    Map<String, String> fields)
        {
            if (_parent != null && _et != null && _lt != null) {
                 if (!_parent.meetsTimeHeuristic(status, _et.getTime(status), _lt.getTime(status))) {
                     return true;
                 }
            }
            Map<String, String> flds = new HashMap<String, String>(fields);
            String path = status.getPath().toUri().getPath();
            // Any "=" in the path turns on auto key/value extraction. For "/logs/year=2014/f.gz"
            // this adds year -> "2014".
            boolean doAutokv = (path.indexOf('=') > -1);

            if (_hasIndexedFields || doAutokv) {
                String [] pathParts = FS_SEP.split(path);
                for (int i = 0; i < pathParts.length; i++) {
                    if (i < _fieldNames.length && _fieldNames[i] != null) {
                        // Placeholder values are set first, so a key=value segment with the same
                        // key overwrites them.
                        flds.put(_fieldNames[i], pathParts[i]);
                    }
                    if (doAutokv) {
                        int eqIdx = pathParts[i].indexOf('=');
                        // eqIdx > 0 skips segments that begin with "=", which would give an empty
                        // key.
                        if (eqIdx > 0) {
                            flds.put(pathParts[i].substring(0, eqIdx), pathParts[i].substring(eqIdx+1));
                        }
                    }
                }
            }
            FileStatusExt fext = new FileStatusExt(status, flds);
            if (!_parent.matchesIndexedFields(fext)) {
                return true;
            }
            // Time spent inside the acceptor is added to blocked time, so updateMetrics can leave
            // it out of the listing rate.
            long st = System.currentTimeMillis();
            boolean result = acceptor.accept(fext);
            if (_parent != null) {
                _parent.addToBlockedTime(System.currentTimeMillis() - st);
            }
            return result;
        }

        /**
         * Sorts newest mtime first, so the priority queue hands out the most recently modified
         * entries first.
         */
        static class FileStatusMTimeComparator implements Comparator<FileStatus> {
            public int compare(FileStatus o1, FileStatus o2) {
                return (o1.getModificationTime() > o2.getModificationTime()
                        ? -1 : (o1.getModificationTime() < o2.getModificationTime() ? 1 : 0));
            }
        }

        /**
         * Expands the glob, then walks it best-first by mtime through one queue shared by files
         * and directories. Stops early and returns false when the acceptor rejects a file.
         */
        protected boolean listStatus(Configuration conf,
                                     ObjectAcceptor<FileStatus> acceptor,
                                     Map<String, String> fields) throws IOException
        {
            FileStatusMTimeComparator comparator = new FileStatusMTimeComparator();
            // 500 is only an initial capacity. The queue grows as needed.
            PriorityQueue<FileStatus> pq = new PriorityQueue<FileStatus>(500, comparator);
            Path p = null;
            FileSystem fs = null;
            boolean firstTime = true;

            do {
                if (firstTime) {
                    p = new Path(_globpath);
                } else {
                    FileStatus fstat = pq.poll();
                    // A file taken from the queue is handed on. Directories go through the time
                    // heuristic before they are listed.
                    if (!fstat.isDir()) {
                        if (!addStatus(acceptor, fstat, fields)) {
                            return false;
                        }
                        continue;
                    } else {
                        if (!_parent.meetsTimeHeuristic(fstat, _et.getTime(fstat), _lt.getTime(fstat))) {
                            if (gLogger.isDebugEnabled()) {
                                gLogger.debug(String.format("dir=%s, mtime=%d does not meet the time heuristic, ignoring ...",
                                                            fstat.getPath(), fstat.getModificationTime() / 1000L));
                            }
                            continue;
                        }
                    }
                    p = fstat.getPath();
                }

                if (fs == null) {
                    fs = p.getFileSystem(conf);
                }

                FileStatus [] matches = null;
                if (firstTime) {
                    // Only the first pass globs. Later passes list one directory. Recursive mode
                    // filters files itself further down, because the regex filter would otherwise
                    // cut out intermediate directories.
                    matches = fs.globStatus(p, (_recursive ? ACCEPT_ALL : _filter));
                    firstTime = false;
                } else {
                    matches = fs.listStatus(p, (_recursive ? ACCEPT_ALL : _filter));
                }
                // An empty or null glob result ends the loop only when the queue is also empty.
                // The do-while condition still decides.
                if (matches == null || matches.length == 0) {
                    continue;
                }
                for (FileStatus globStat : matches) {
                    if (globStat.isDir()) {
                        if (_recursive) {
                            // A directory is not queued again when its own listing returns it.
                            // That would loop forever.
                            if (!globStat.getPath().equals(p)) {
                                pq.offer(globStat);
                            }
                        }
                    } else {
                        // Non-recursive matches were already filtered by listing, so only
                        // recursive results are checked here.
                        if (!_recursive || _filter.accept(globStat.getPath())) {
                            pq.offer(globStat);
                        }
                    }
                }
            } while (!pq.isEmpty());

            return true;
        }
    }

    private Configuration _conf = null;
    private String _name = null;
    private String _provider = null;
    private String _search = null;
    private String _metricPrefix = null;
    private List<VIXPathSpecifier> _paths = new ArrayList<VIXPathSpecifier>();
    private long _searchET = 0;
    private long _searchLT = 0;
    private SearchEvaluator _se = null;

    protected SearchMetricsReporter _metrics = null;
    protected float _splitSampleRate = 1.0f;

    private long _total_files = 0L;
    private long _time_filtered_files = 0L;
    private long _search_filtered_files = 0L;
    private long _total_dirs = 0L;
    private long _time_filtered_dirs = 0L;

    private static String getStrValue(Map<String, Object> args, String key) {
        Object v = args.get(key);
        return (v == null ? null : v.toString());
    }

    private VixTimeSpecifier getTimeSpecifier(Map<String, Object> args, String prefix) {
        return new VixTimeSpecifier(getStrValue(args, prefix + ".regex"),
                                   getStrValue(args, prefix + ".format"),
                                   getStrValue(args, prefix + ".value"),
                                   getStrValue(args, prefix + ".offset"));
    }


    @SuppressWarnings("unchecked")
    public VirtualIndex(Configuration conf, String name, Map<String, Object> args) {
        _name = name;
        _conf = conf;
        _metricPrefix = "vix." + name;
        _provider = (args.containsKey("provider") ? args.get("provider").toString() : null);
        _search = (args.containsKey("search") ? args.get("search").toString() : null);
        boolean prunePartitions = true;
        boolean useTimeHeuristic = true;
        if (args.containsKey(SplunkMR.CONF_IDX_PRUNE_SEARCH)) {
            prunePartitions = StrUtil.parseBoolean(String.valueOf(args.get(SplunkMR.CONF_IDX_PRUNE_SEARCH)), true);
        }
        if (args.containsKey(SplunkMR.CONF_IDX_PRUNE_TIME)) {
            useTimeHeuristic = StrUtil.parseBoolean(String.valueOf(args.get(SplunkMR.CONF_IDX_PRUNE_TIME)), true);
        }

        // A search expression that fails to parse is logged and dropped, so search pruning is
        // turned off instead of failing construction.
        if (args.containsKey("search_expr") && prunePartitions) {
            try {
                _se = SearchEvaluator.parse((Map)args.get("search_expr"));
            } catch(Exception ex) {
                gLogger.warn("Failed to build SearchEvaluator", ex);
            }
        }
        for (Map.Entry<String, Object> me : args.entrySet()) {
            String key = me.getKey();
            // The length > 11 test requires a non-empty id between "input." (6 chars) and ".path"
            // (5 chars).
            if (key.startsWith("input.") && key.endsWith(".path") && key.length() > 11) {
                String id = key.substring(6, key.length() - 5);
                String prefix = "input." + id;
                VIXPathSpecifier vixps = new VIXPathSpecifier(this,
                                                              String.valueOf(me.getValue()),
                                                              getStrValue(args, prefix + ".accept"),
                                                              getStrValue(args, prefix + ".ignore"),
                                                              getTimeSpecifier(args, prefix + ".et"),
                                                              getTimeSpecifier(args, prefix + ".lt"));
                _paths.add(vixps);
            } else if (key.equals("split.sample.rate")) {
                try {
                    _splitSampleRate = Float.parseFloat(String.valueOf(me.getValue()));
                    // Rates outside (0, 1] and unparsable values both fall back to 1.
                    if (_splitSampleRate <= 0.0f || _splitSampleRate > 1.0f) {
                        throw new Exception("Sampling rate must be >0 and <=1");
                    }
                } catch(Exception e) {
                    _splitSampleRate = 1.0f;
                    String msg = String.format("Failed to parse vix.%s=%s, index=%s, defaulting to sample rate 1. Error: %s",
                                               me.getKey(), String.valueOf(me.getValue()), _name, e.getMessage());
                    gLogger.warn(msg);
                }
            }
        }
        // An index without any input path cannot be listed, so construction fails.
        if (_paths.isEmpty()) {
            throw new IllegalArgumentException("Could not find valid input paths for index=" + name + ".");
        }

        _searchET = 0;
        // A missing, unparsable or zero search end time means no upper bound.
        _searchLT = Long.MAX_VALUE;
        if (useTimeHeuristic) {
            Map<String, Object> search_info = getSearchInfo(conf);
            try {
                // Times are parsed as doubles and truncated, so "1400000000.5" becomes 1400000000.
                _searchET = (long)Double.parseDouble(search_info.get("_search_et").toString());
            } catch(Exception ignore) { }
            try {
                _searchLT = (long)Double.parseDouble(search_info.get("_search_lt").toString());
                if (_searchLT == 0) {
                    _searchLT = Long.MAX_VALUE;
                }
            } catch(Exception ignore) { }
        }
    }

    /**
     * Adds file metadata fields with the given prefix. Times are converted from milliseconds to
     * seconds.
     */
    public static void addFileMetaFields(Map<String, ? super String> flds, String prefix, FileStatus status) {
        flds.put(prefix + "file_size", String.valueOf(status.getLen()));
        flds.put(prefix + "file_mtime", String.valueOf(status.getModificationTime() / 1000L));
        flds.put(prefix + "file_atime", String.valueOf(status.getAccessTime() / 1000L));
        flds.put(prefix + "file_blocksize", String.valueOf(status.getBlockSize()));
        flds.put(prefix + "file_replication", String.valueOf(status.getReplication()));
        flds.put(prefix + "file_perms", String.valueOf(status.getPermission().toShort()));
        flds.put(prefix + "file_owner", status.getOwner());
        flds.put(prefix + "file_group", status.getGroup());
        URI pathUri = status.getPath().toUri();
        flds.put(prefix + "source", pathUri.getPath());
    }

    public void setMetricsReporter(SearchMetricsReporter smr) {
        _metrics = smr;
    }

    /**
     * Counts each rejection in the search-filter metric.
     */
    public boolean matchesIndexedFields(FileStatusExt file) {
        boolean result = matchesIndexedFieldsImpl(file);
        gLogger.debug(String.format("File %s the search criteria,. Will %sconsider it, path=%s",
                                    result ? "meets" : "does not meet",
                                    result ? "" : "not ", file.getPath()));
        if (!result) {
            _search_filtered_files++;
        }
        return result;
    }

    private boolean matchesIndexedFieldsImpl(FileStatusExt file) {
        if (_se == null) {
            return true;
        }
        try {
            SearchContext sc = new SearchContext(file.getFields());
            addFileMetaFields(sc, "", file);
            return _se.matches(sc, true);
        } catch(Exception ignore) {
            return true;
        }
    }

    /**
     * Keeps an entry when its [fileET, fileLT) range overlaps the search range. Entries with no
     * time information are kept, and directories missing either bound are kept too. Counts what it
     * sees and what it filters.
     */
    public boolean meetsTimeHeuristic(FileStatus file, long fileET, long fileLT) {
        boolean isDir = file.isDir();
        if (isDir) {
            _total_dirs++;
            if (fileET == 0 || fileLT == 0) {
                return true;
            }
        } else {
            _total_files++;
        }
        updateMetrics(false);

        // Unknown time on the search side or the file side means keep the entry.
        if ((_searchET == 0 && _searchLT == 0) || (fileET == 0 && fileLT == 0)) {
            return true;
        }

        String type = (isDir ? "Dir" : "File");

        // Overlap test. Search 100..200 keeps file 150..250 and drops file 200..300.
        if (fileET < _searchLT && fileLT > _searchET) {
            if (gLogger.isDebugEnabled()) {
                gLogger.debug(
                    type + " meets time heuristic path=" + file.getPath() + ", search.et=" + _searchET + ", search.lt=" + _searchLT +
                    ", file.et=" + fileET + ", file.lt=" + fileLT + ", file.mtime=" + (file.getModificationTime() / 1000L));
            }
            return true;
        }
        if (gLogger.isDebugEnabled()) {
            gLogger.debug(type + " does not satisfy time heuristic, path=" + file.getPath() + ", search.et=" + _searchET + ", search.lt=" + _searchLT +
                ", file.et=" + fileET + ", file.lt=" + fileLT + ", file.mtime=" + (file.getModificationTime() / 1000L));
        }
        if (isDir) {
            _time_filtered_dirs++;
        } else {
            _time_filtered_files++;
        }
        return false;
    }

    public List<String> getGlobPaths() {
        List<String> paths = new ArrayList<String>();
        for (VIXPathSpecifier vixPath : _paths) {
            paths.add(vixPath.getGlobPath());
        }
        return paths;
    }

    public String getName() { return _name; }
    public String getProvider() { return _provider; }
    public String getSearch() { return _search; }
    public long getSearchET() { return _searchET; }
    public void setSearchET(long searchET) { _searchET = searchET; }
    public long getSearchLT() { return _searchLT; }
    public void setSearchLT(long searchLT) { _searchLT = searchLT; }
    public float getSplitSampleRate() { return _splitSampleRate; }

    protected long _reported_tf = 0L;
    protected long _reported_tff = 0L;
    protected long _reported_sff = 0L;

    protected long _reported_td = 0L;
    protected long _reported_tfd = 0L;

    protected long _start_time = 0L;
    protected long _blocked_time = 0L;
    protected long _reported_time = 0L;

    public void addToBlockedTime(long elapsed) {
        _blocked_time += elapsed;
    }

    /**
     * Skips reporting when nothing changed and no time passed, or when there is no reporter.
     */
    protected void addMetric(SearchMetricsReporter metrics, String name, long elapsed, long value) {
        if (value <= 0L && elapsed <= 0L) return;
        if (metrics == null) return;

        metrics.addMetric(_metricPrefix + name, elapsed, value);
    }

    protected void updateMetrics(boolean force) {
        // Without force, reports only when the file count is a multiple of 50. Directory visits
        // also call this, so the same count can report again.
        if (!force && (_total_files % 50L) != 0L) return;
        if (_reported_time == 0L) {
            _reported_time = _start_time;
        }
        long now = System.currentTimeMillis();

        // The elapsed time leaves out time blocked in acceptors since the last report.
        long elapsed = now - (_reported_time + _blocked_time);
        addMetric(_metrics, ".files.listed", elapsed, _total_files - _reported_tf);
        addMetric(_metrics, ".files.filter.time", 0L, _time_filtered_files - _reported_tff);
        addMetric(_metrics, ".files.filter.search", 0L, _search_filtered_files - _reported_sff);

        addMetric(_metrics, ".dirs.listed", elapsed, _total_dirs - _reported_td);
        addMetric(_metrics, ".dirs.filter.time", 0L, _time_filtered_dirs - _reported_tfd);

        _reported_tf = _total_files;
        _reported_tff = _time_filtered_files;

        _reported_td = _total_dirs;
        _reported_tfd = _time_filtered_dirs;

        _reported_sff = _search_filtered_files;

        _reported_time = now;
        _blocked_time = 0L;
    }

    /**
     * Lists every path spec in order, with "index" set to the index name. Final metrics are
     * flushed even when listing stops early.
     */
    protected boolean listStatus(ObjectAcceptor<FileStatus> acceptor) throws IOException {
        gLogger.info(String.format("listStatus started, vix.name=%s ... ", _name));
        boolean result = true;

        _start_time = System.currentTimeMillis();

        long start = System.currentTimeMillis();

        Map<String, String> fields = new HashMap<String, String>();

        fields.put("index", _name);

        for(VIXPathSpecifier vixPath : _paths) {
            if (!vixPath.listStatus(_conf, acceptor, fields)) {
                result = false;
                break;
            }
        }

        updateMetrics(true);
        gLogger.info(String.format("listStatus done, vix.name=%s, files.total=%d, files.time.filtered=%d, files.search.filtered=%d, files.mr=%d, elapsed=%dms",
                                    _name, _total_files, _time_filtered_files, _search_filtered_files, _total_files - _time_filtered_files - _search_filtered_files, System.currentTimeMillis() - start));
        return result;
    }

    static final int MAX_ENTRIES = 100;

    /**
     * Access-ordered LRU holding up to 100 parsed index lists, keyed by the MD5 of the args JSON.
     */
    static Map<String, List<VirtualIndex>> CACHE =
        new LinkedHashMap<String, List<VirtualIndex>>(MAX_ENTRIES + 1, .75F, true) {
            public boolean removeEldestEntry(Map.Entry<String, List<VirtualIndex>> eldest) {
                return size() > MAX_ENTRIES;
            }
        };

    @SuppressWarnings("unchecked")
    public static List<VirtualIndex> parseIndexes(Configuration conf) {
        List<VirtualIndex> vix = null;
        ObjectMapper jsonMapper = new ObjectMapper();
        String hash = MD5Hash.digest(getSplunkArgs(conf)).toString();
        synchronized(CACHE) {
            vix = CACHE.get(hash);
            if (vix != null) {
                // A copy is returned so callers cannot change the cached list. The VirtualIndex
                // objects themselves, and their counters, are shared.
                return new ArrayList<VirtualIndex>(vix);
            }
        }
        List indexes_args = getIndexes(conf);
        vix = new ArrayList<VirtualIndex>();
        // One bad index ends parsing. The indexes parsed so far are still cached and returned.
        try {
            for(Object idx : indexes_args) {
                Map<String, Object> idx_map = (Map<String, Object>)idx;
                if (!idx_map.containsKey("name")) {
                    gLogger.warn("Could not find name for index: " + jsonMapper.writeValueAsString(idx_map));
                } else {
                    VirtualIndex vi = new VirtualIndex(conf, idx_map.get("name").toString(), idx_map);
                    vix.add(vi);
                }
            }
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
        }
        // Two threads that miss at the same time may both parse. The last put wins.
        synchronized(CACHE) {
            CACHE.put(hash, vix);
        }
        return vix;
    }

    public static VirtualIndex parseIndex(Configuration conf, String name) {
        List<VirtualIndex> vix = parseIndexes(conf);
        for(VirtualIndex vi : vix) {
            if (vi.getName().equals(name)) {
                return vi;
            }
        }
        return null;
    }


    @SuppressWarnings("unchecked")
    public static List getIndexes(Configuration conf) {
        ObjectMapper jsonMapper = new ObjectMapper();
        try {
            Map<String, Object> json_conf = (Map<String, Object>)jsonMapper.readValue(getSplunkArgs(conf), Map.class);
            Map<String, Object> args_conf = (Map<String, Object>)json_conf.get("conf");
            return (List)args_conf.get("indexes");
        } catch (Exception e) {
            gLogger.error(e.getMessage(), e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSearchInfo(Configuration conf) {
            ObjectMapper jsonMapper = new ObjectMapper();
            try {
                Map<String, Object> json_conf = (Map<String, Object>)jsonMapper.readValue(getSplunkArgs(conf), Map.class);
                Map<String, Object> args_args = (Map<String, Object>)json_conf.get("args");
                Map<String, Object> args_search = (Map<String, Object>)args_args.get("search");
                // Only the first element of the info list is used. Any missing level returns null.
                Map<String, Object> search_info = (Map<String, Object>)((List)args_search.get("info")).get(0);
                return search_info;
            } catch (Exception e) {
                gLogger.error(e.getMessage(), e);
                return null;
            }
        }

    public static String getSplunkArgs(Configuration conf) {
        return conf.get(SplunkMR.CONF_SPLUNK_ARGS);
    }

    public static void setSplunkArgs(Configuration conf, String json_args) {
        conf.set(SplunkMR.CONF_SPLUNK_ARGS, json_args);
    }

}
