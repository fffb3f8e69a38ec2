package com.splunk.mr.input;

import com.splunk.io.SearchMetricsReporter;
import com.splunk.mr.SplunkMR;
import com.splunk.search.SearchContext;
import com.splunk.search.SearchEvaluator;
import com.splunk.util.ReflectionUtil;
import com.splunk.util.StrUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * File system based virtual index.
 * Supports time heuristics to prune input during split generation.
 * Supports indexed field matching
 * Supports path regular expression matching
 */
public class VirtualIndex {
  private static Logger gLogger = Logger.getLogger(VirtualIndex.class);

  /**
   * Regular expression based white list and black list filter.
   */
  public static class RegexPathFilter implements PathFilter {
    Pattern _whitelist = null;
    Pattern _blacklist = null;

    public RegexPathFilter(String whitelist, String blacklist) {
      if (whitelist != null && whitelist.length() > 0) _whitelist = Pattern.compile(whitelist);
      if (blacklist != null && blacklist.length() > 0) _blacklist = Pattern.compile(blacklist);
    }

    @Override
    public boolean accept(Path path) {
      String pathStr = path.toString();

      // black list drops any white listed paths
      if (_blacklist != null && _blacklist.matcher(pathStr).find()) return false;

      // The path must be white listed otherwise we drop it
      if (_whitelist != null && !_whitelist.matcher(pathStr).find()) return false;
      return true;
    }
  }

  /**
   * Stores a single input specification.
   * It is a glob path, possibly with post-fixed with "...", accompanied with
   * FileStatus accept/ignore filters and mappers for each directory to convert it to a timestamp.
   * Also tracks if there are field placeholders in the path specification.
   */
  public static class VIXPathSpecifier {
    private String _path = null;
    private String _globpath = null;
    private String[] _parts = null;
    private String[] _fieldNames = null;
    private RegexPathFilter _filter = null;
    private RegexPathFilter _blacklist_filter = null;
    private boolean _recursive = false;
    private boolean _hasIndexedFields = false;
    private VixTimeSpecifier _et = null;
    private VixTimeSpecifier _lt = null;
    private VirtualIndex _parent = null;
    private String _inputId = null;
    private VIXBucketSpecifier _bucket = null;

    public VIXPathSpecifier(VirtualIndex parent, String inputId, String path, String whitelist, String blacklist,
        VixTimeSpecifier et, VixTimeSpecifier lt, VIXBucketSpecifier bucket) {

      _parent = parent;
      _inputId = inputId;
      _path = path;
      _recursive = path.endsWith("...");
      _filter = new RegexPathFilter(whitelist, blacklist);
      _blacklist_filter = new RegexPathFilter(null, blacklist);

      _globpath = _recursive ? _path.substring(0, path.length() - 3) + "*" : _path;

      int pathStart = _globpath.indexOf("://");
      if (pathStart < 0) {
        pathStart = 0;
      } else {
        pathStart = _globpath.indexOf("/", pathStart + 3);
        // No directory specified beyond the authority
        if (pathStart < 0) pathStart = 0;
      }
      // A leading "/" yields an empty first part, matching the empty first element of the split
      // file path, so field index i names the same directory level in both.
      _parts = _globpath.substring(pathStart).split("/");
      _fieldNames = new String[_parts.length];

      for (int i = 0; i < _parts.length; i++) {
        Matcher m = _field_placeholder.matcher(_parts[i]);
        _fieldNames[i] = null;
        if (m.matches()) {
          _hasIndexedFields = true;
          _fieldNames[i] = m.group(1);
        }
      }

      _et = et;
      _lt = lt;
      _bucket = bucket;

      // expand the fields into "*"
      _globpath = _field_placeholder.matcher(_globpath).replaceAll("*");
    }

    public String getGlobPath() {
      return _globpath;
    }

    public String[] getFieldNames() {
      return _fieldNames;
    }

    public String getInputId() {
      return _inputId;
    }

    static final Pattern FS_SEP = Pattern.compile("/");

    static final char AUTO_KV_DELIM = '=';

    /**
     * Given a file status, PM in the range, scrap the field names in path
     * @param acceptor - file status acceptor, once input splits are calculated they
     *                 equiped with these field values and stored in the processing queue
     * @param status   - file status to verify
     * @return true indicates processing should continue, false means no more items are needed
     */
    protected boolean addStatus(ObjectAcceptor<? super FileStatusExt> acceptor, FileStatusExt status) {
      // set the bucket ID
      status.setBucketId(_bucket.getBucketId(status.getPath()));
      long fileET = 0;
      long fileLT = Long.MAX_VALUE;

      fileET = _et.getTime(status, 0);
      fileLT = _lt.getTime(status, Long.MAX_VALUE);

      // Time pruning happens before any field extraction so rejected files cost no path parsing.
      if (_parent != null && !_parent.meetsTimeHeuristic(status, fileET, fileLT)) return true;

      Map<String, String> flds = new HashMap<String, String>(status.getFields());
      String path = status.getPath().toUri().getPath();

      // check and enable auto_kv if necessary
      boolean doAutokv = path.indexOf(AUTO_KV_DELIM) > -1;

      if (_hasIndexedFields || doAutokv) {
        String[] pathParts = FS_SEP.split(path);
        for (int i = 0; i < pathParts.length; i++) {
          // Path deeper than the specifier may have more segments than field names; extra segments
          // are only examined for auto key/value pairs.
          if (i < _fieldNames.length && _fieldNames[i] != null) {
            flds.put(_fieldNames[i], pathParts[i]);
          }
          if (doAutokv) {
            int eqIdx = pathParts[i].indexOf(AUTO_KV_DELIM);
            if (eqIdx > 0)
              flds.put(pathParts[i].substring(0, eqIdx), pathParts[i].substring(eqIdx + 1));
          }
        }
      }

      FileStatusExt fext = new FileStatusExt(status, _inputId, flds);

      // Now fields are available for search filter
      if (_parent != null && !_parent.matchesIndexedFields(fext)) return true;

      // update the file status extension and use it instead of the original fileStatus
      if (fileET != 0) fext.setEarliestTime(fileET);
      if (fileLT != 0) fext.setLatestTime(fileLT);
      fext.setBucketId(_bucket.getBucketId(fext.getPath()));

      long st = System.currentTimeMillis();
      // Time spent in the acceptor is counted as blocked and excluded from listing metrics.
      boolean result = acceptor.accept(fext);
      if (_parent != null)
        _parent.addToBlockedTime(System.currentTimeMillis() - st);
      // False from the acceptor stops the whole walk for every input.
      return result;
    }

    /**
     * Descending order comparator, newest time stamp first
     */
    static class FileStatusMTimeComparator implements Comparator<FileStatus> {
      @Override
      public int compare(FileStatus o1, FileStatus o2) {
        return (o1.getModificationTime() > o2.getModificationTime()) ?
            -1 : (o1.getModificationTime() < o2.getModificationTime() ? 1 : 0);
      }
    }

    /**
     * File system wrapper that skips directories which cannot be listed
     * because of missing permissions
     */
    private static class FileSystemWrapper extends FileSystem {
      FileSystem _fs;

      public FileSystemWrapper(FileSystem fs) {
        _fs = fs;
      }

      @Override
      public FileStatus[] listStatus(Path path) throws IOException {
        try {
          return _fs.listStatus(path);
        } catch (IOException ex) {
          // Only permission errors are swallowed and the directory treated as empty; all other IO
          // errors propagate.
          if (ex instanceof AccessControlException) {
            gLogger.warn("Permission denied, ignoring path=" + path);
          } else {
            throw ex;
          }
        }

        return new FileStatus[0];
      }

      @Override
      public FSDataOutputStream append(Path path, int bufferSize, Progressable progressable) throws IOException {
        return _fs.append(path, bufferSize, progressable);
      }

      @Override
      public FSDataOutputStream create(Path path, FsPermission fsPermission, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progressable) throws IOException {
        return _fs.create(path, fsPermission, overwrite, bufferSize, replication, blockSize, progressable);
      }

      @Override
      public boolean delete(Path path, boolean recursive) throws IOException {
        return _fs.delete(path, recursive);
      }

      @Override
      public boolean delete(Path path) throws IOException {
        return _fs.delete(path);
      }

      @Override
      public FileStatus getFileStatus(Path path) throws IOException {
        return _fs.getFileStatus(path);
      }

      @Override
      public URI getUri() {
        return _fs.getUri();
      }

      @Override
      public Path getWorkingDirectory() {
        return _fs.getWorkingDirectory();
      }

      @Override
      public boolean mkdirs(Path path, FsPermission fsPermission) throws IOException {
        return _fs.mkdirs(path, fsPermission);
      }

      @Override
      public FSDataInputStream open(Path path, int bufferSize) throws IOException {
        return _fs.open(path, bufferSize);
      }

      @Override
      public boolean rename(Path src, Path dst) throws IOException {
        return _fs.rename(src, dst);

      }

      @Override
      public void setWorkingDirectory(Path path) {
        _fs.setWorkingDirectory(path);
      }
    }

    /**
     * Creates a list of path objects using the Glob pattern
     * Since the path may end with the recursive "..." qualifier the paths may be nested.
     * We use an iterative breadth first approach, where a depth of start is put into a PriorityQueue
     * When an element is fetched from the queue, if it is a file it is kept for further filtering
     * if it is a directory, its children become the input to the glob status.
     * The process continue until there is no more directories in the queue.
     * @param conf - configuration
     * @param acceptor - splitting feeder
     * @param fields - fields attached to every listed file
     * @return - true to continue processing, false otherwise
     * @throws IOException
     */
    protected boolean listStatus(Configuration conf,
                                 ObjectAcceptor<? super FileStatusExt> acceptor,
                                 Map<String, String> fields) throws IOException {
      FileStatusMTimeComparator comparator = new FileStatusMTimeComparator();
      // The queue orders by modification time, newest first, so recent files and directories are
      // processed before older ones rather than in strict breadth order.
      PriorityQueue<FileStatus> pq = new PriorityQueue<FileStatus>(500, comparator);

      Path p = null;
      FileSystem fs = null;
      boolean firstTime = true;
      // Set of dedup paths (using just the URI's path to ignore the URI scheme)
      Set<String> listedPaths = new HashSet<String>();
      do {
        if (firstTime) {
          p = new Path(_globpath);
        } else {
          FileStatus fstat = pq.poll();
          if (!fstat.isDir()) {
            // Files reached in the queue carry the shared fields map; addStatus copies it before
            // adding path fields.
            if (addStatus(acceptor, new FileStatusExt(fstat, _inputId, fields)) == false) {
              return false;
            }
            continue;
          } else {
            // Check the time heuristic again, it is possible that a particular run
            // can obtain modtime metedata beyond the directory scope
            // If this is the case, just bypass this dir tree. If we are wrong
            // the PM during the search will prune out partitions anyway.
            // This is also a way to speed up the split generation avoiding bulk
            // tree traversal
            if (_parent.meetsTimeHeuristic(fstat,
                _et.getTime(fstat, 0),
                _lt.getTime(fstat, Long.MAX_VALUE)) == false) {
              if (gLogger.isDebugEnabled()) {
                gLogger.debug(String.format("dir=%s, mtime=%d does not meet the time heuristic, ignoring ...",
                    fstat.getPath(), fstat.getModificationTime() / 1000));
              }
              continue;
            }
          }
          p = fstat.getPath();
        }

        if (fs == null) {
          fs = new FileSystemWrapper(p.getFileSystem(conf));
        }

        FileStatus[] matches = null;

        // For recursive walks only the blacklist is applied while listing, so directories that
        // fail the whitelist can still be descended; the whitelist is checked per file below.
        RegexPathFilter filter = _recursive ? _blacklist_filter : _filter;

        if (firstTime) {
          matches = fs.globStatus(p, filter);
          firstTime = false;
        } else {
          matches = fs.listStatus(p, filter);
        }

        // matches may be null when the glob finds nothing; it is then treated as empty.
        Iterable<FileStatus> dedupedByPath = dedupPaths(listedPaths, asListNullSafe(matches));

        for (FileStatus globStat : dedupedByPath) {
          if (globStat.isDir()) {
            if (_recursive) {
              // A listing of a file path returns the path itself; skipping it keeps a directory
              // from re-queuing itself.
              if (!globStat.getPath().equals(p)) {
                // it is a directory
                pq.offer(globStat);
              }
            }
          } else {
            if (_recursive) {
              // Only list file entries which match the proper whitelist filter
              // Blacklisted filter is ok to list
              if (_filter.accept(globStat.getPath()) == false)
                continue;
            }
            pq.offer(globStat);
          }
        }
      } while (!pq.isEmpty());

      return true;
    }

    private List<FileStatus> asListNullSafe(FileStatus[] statuses) {
      return statuses != null ? Arrays.asList(statuses) : new ArrayList<FileStatus>();
    }

    private static Iterable<FileStatus> dedupPaths(final Set<String> paths, final List<FileStatus> list) {
      return new Iterable<FileStatus>() {
        @Override
        public Iterator<FileStatus> iterator() {
          return new DedupIterator<FileStatus>(list.iterator(), paths, new com.splunk.mr.input.VirtualIndex.DedupIterator.StringId<FileStatus>() {
            @Override
            public String getId(FileStatus t) {
              return t.getPath().toUri().getPath();
            }
          });
        }
      };
    }
  }

  public static class DedupIterator<T> implements Iterator<T> {

    private final Iterator<T> it;
    private final Set<String> seen;
    private final StringId<T> stringId;

    private T next;
    private boolean hasSetNext;

    public DedupIterator(Iterator<T> it, Set<String> seen, StringId<T> stringify) {
      this.it = it;
      this.seen = seen;
      this.stringId = stringify;
    }

    @Override
    public boolean hasNext() {
      // hasNext advances the underlying iterator and marks entries as seen, so a null element
      // would end iteration early.
      setupNext();
      return (next != null);
    }

    private void setupNext() {
      if (!hasSetNext) {
        setNext();
      }
    }

    private void setNext() {
      next = null;
      try {
        while (it.hasNext()) {
          T candidate = it.next();
          String id = stringId.getId(candidate);
          if (!isDupe(id)) {
            next = candidate;
            return;
          }
        }
      } finally {
        hasSetNext = true;
      }
    }

    private boolean isDupe(String s) {
      if (seen.contains(s)) {
        return true;
      }
      // The seen set is shared and mutated, so an id counts as a duplicate across all iterators
      // using the same set.
      seen.add(s);
      return false;
    }

    @Override
    public T next() {
      setupNext();
      // Resetting the flag makes the following hasNext or next fetch a fresh element.
      hasSetNext = false;
      if (next == null) throw new NoSuchElementException();
      return next;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    public interface StringId<T> {
      String getId(T t);
    }

  }

  public static class VIXBucketSpecifier {

    private static final String DEFAULT_BUCKET_ID = "_no_id";

    private final Pattern _pattern;
    private final String _regex;

    public VIXBucketSpecifier(String regex) {
      _regex = regex;
      // The regex is wrapped in its own group, so group 1 is the whole match and user groups start
      // at 2.
      _pattern = Pattern.compile(".*(" + regex + ").*");
    }

    public String getBucketId(Path path) {
      String bucketId = doGetBucketId(path);
      gLogger.debug("Got bucket id for path: " + bucketId);
      return bucketId;
    }

    private String doGetBucketId(Path path) {
      if (_regex != null) {
        String id = getBucketIdByRegex(path);
        // replace all slashes with dashes
        String idWithDashes = id.replaceAll("/", "-");
        if (idWithDashes.startsWith("-"))
          return idWithDashes.substring(1, idWithDashes.length()); // Kill leading dash
        else
          return idWithDashes;
      } else {
        return DEFAULT_BUCKET_ID; // Default NO_ID
      }
    }

    private String getBucketIdByRegex(Path path) {
      Matcher matcher = _pattern.matcher(path.toUri().getPath());

      if (matcher.matches()) {
        // With no user groups the whole match is the bucket id; otherwise user groups 2..n are
        // joined with "-", e.g. groups "2023" and "07" give "2023-07".
        if (matcher.groupCount() == 1) {
          return matcher.group(1);
        } else {
          StringBuilder sb = new StringBuilder();
          for (int i = 1; i < matcher.groupCount(); i++) {
            sb.append(matcher.group(i + 1) + "-");
          }
          return sb.deleteCharAt(sb.length() - 1).toString();
        }
      } else {
        gLogger.info("Split's path" + path +
            ", did not match regex: " + _regex +
            ", defaulting to: " + DEFAULT_BUCKET_ID);
        return DEFAULT_BUCKET_ID;
      }
    }
  }

  // Field name placeholder pattern, ex path/${field}/path
  private static final Pattern _field_placeholder = Pattern.compile("\\$\\{([^}/]+)\\}");

  private Configuration _conf = null;
  private String _name = null;
  private String _provider = null;
  private String _search = null;

  private String _metricPrefix = null;

  private List<VIXPathSpecifier> _paths = new ArrayList<VIXPathSpecifier>();
  private Map<String, String> _globPaths = new HashMap<String, String>();

  private long _searchET = 0;
  private long _searchLT = 0;
  private SearchEvaluator _se = null;

  protected SearchMetricsReporter _metrics = null;
  protected Map<String, Object> _args = null;

  // Re-sample the input with the given sample rate [0.0, 1.0]
  protected float _splitSampleRate = 1;

  // Statistical data
  private long _total_files = 0;
  private long _time_filtered_files = 0;
  private long _search_filtered_files = 0;

  private long _total_dirs = 0;
  private long _time_filtered_dirs = 0;

  private static String getStrValue(Map<String, Object> args, String key) {
    Object v = args.get(key);
    return v == null ? null : v.toString();
  }

  private VixTimeSpecifier getTimeSpecifier(Map<String, Object> args, String prefix) {
    return new VixTimeSpecifier(getStrValue(args, prefix + ".regex"),
        getStrValue(args, prefix + ".format"),
        getStrValue(args, prefix + ".value"),
        getStrValue(args, prefix + ".offset"),
        getStrValue(args, prefix + ".timezone"));
  }

  private VIXBucketSpecifier getBucketSpecifier(Map<String, Object> args, String prefix) {
    return new VIXBucketSpecifier(getStrValue(args, prefix + ".regex"));
  }

  public VirtualIndex(Configuration conf, String name, Map<String, Object> args) {
    _args = new HashMap<String, Object>(args);

    _name = name;
    _conf = conf;
    _metricPrefix = "vix." + name;

    _provider = args.containsKey("provider") ? args.get("provider").toString() : null;

    _search = args.containsKey("search") ? args.get("search").toString() : null;

    // check if the user has overriden the partition prunning (enabled by default)
    boolean prunePartitions = true;

    boolean useTimeHeuristic = true;

    if (args.containsKey(SplunkMR.CONF_IDX_PRUNE_SEARCH)) {
      // Unparsable values fall back to true, keeping pruning enabled.
      prunePartitions = StrUtil.parseBoolean(String.valueOf(args.get(SplunkMR.CONF_IDX_PRUNE_SEARCH)), true);
    }

    if (args.containsKey(SplunkMR.CONF_IDX_PRUNE_TIME)) {
      useTimeHeuristic = StrUtil.parseBoolean(String.valueOf(args.get(SplunkMR.CONF_IDX_PRUNE_TIME)), true);
    }

    if (args.containsKey("search_expr") && prunePartitions) {
      try {
        // A failed parse leaves _se null, in which case every file matches.
        _se = SearchEvaluator.parse((Map) args.get("search_expr"));
      } catch (Exception ex) {
        gLogger.warn("Failed to build SearchEvaluator", ex);
      }
    }

    for (Map.Entry<String, Object> me : args.entrySet()) {
      String key = me.getKey();
      // Keys look like "input.<id>.path"; the length check over 11 requires an id of at least one
      // character.
      if (key.startsWith("input.") && key.endsWith(".path") && key.length() > 11) {
        String id = key.substring(6, key.length() - 5);
        String prefix = "input." + id;
        VIXPathSpecifier vixps = new VIXPathSpecifier(this, id, String.valueOf(me.getValue()),
            getStrValue(args, prefix + ".accept"),
            getStrValue(args, prefix + ".ignore"),
            getTimeSpecifier(args, prefix + ".et"),
            getTimeSpecifier(args, prefix + ".lt"),
            getBucketSpecifier(args, prefix + ".bucket"));
        _paths.add(vixps);

      } else if (key.equals("split.sample.rate")) {
        try {
          _splitSampleRate = Float.parseFloat(String.valueOf(me.getValue()));
          // Out-of-range or unparsable rates fall back to 1, which disables sampling.
          if (_splitSampleRate <= 0 || _splitSampleRate > 1)
            throw new Exception("Sampling rate must be >0 and <=1");
        } catch (Exception e) {
          _splitSampleRate = 1;
          String msg = String.format("Failed to parse vix.%s=%s, index=%s, defaulting to sample rate 1. Error: %s",
              me.getKey(), String.valueOf(me.getValue()), _name, e.getMessage());
          gLogger.warn(msg);
        }
      }
    }

    // An index without any input path is rejected outright.
    if (_paths.isEmpty()) {
      throw new IllegalArgumentException("Could not find valid input paths for index=" + name + ".");
    }

    // Without the time heuristic the search range spans everything, so only the file side of the
    // range can prune.
    _searchET = 0;
    _searchLT = Long.MAX_VALUE;

    if (useTimeHeuristic) {
      TimeRange range = TimeRange.createSearchTimeRange(conf);
      _searchLT = range.lt;
      _searchET = range.et;
    }
  }

  public static void addFileMetaFields(Map<String, ? super String> flds, String prefix, FileStatus status) {
    // Populate some standard fields in case the user used them in where clause.
    // This would not be necessary for path based regex extracted time, since
    // split filtering at the M node should take care of this.
    flds.put(prefix + "file_size", String.valueOf(status.getLen()));
    flds.put(prefix + "file_mtime", String.valueOf(status.getModificationTime() / 1000));
    flds.put(prefix + "file_atime", String.valueOf(status.getAccessTime() / 1000));
    flds.put(prefix + "file_blocksize", String.valueOf(status.getBlockSize()));
    flds.put(prefix + "file_replication", String.valueOf(status.getReplication()));
    flds.put(prefix + "file_perms", String.valueOf(status.getPermission().toShort()));
    flds.put(prefix + "file_owner", status.getOwner());
    flds.put(prefix + "file_group", status.getGroup());
    URI pathUri = status.getPath().toUri();
    flds.put(prefix + "source", pathUri.getPath());
  }

  /**
   * Used by worker to enable metrics for start
   * @param smr
   */
  public void setMetricsReporter(SearchMetricsReporter smr) {
    _metrics = smr;
  }

  /**
   * Used by split generator to prune out non matching splits
   * @param file
   * @return
   */
  public boolean matchesIndexedFields(FileStatusExt file) {
    boolean result = matchesIndexedFieldsImpl(file);
    gLogger.debug(String.format("File %s the search criteria,. Will %sconsider it, path=%s",
        result ? "meets" : "does not meet", result ? "" : "not ", file.getPath()));
    if (!result) {
      _search_filtered_files++;
    }
    return result;
  }

  private boolean matchesIndexedFieldsImpl(FileStatusExt file) {
    if (_se == null) return true;

    try {
      SearchContext sc = new SearchContext(file.getFields());
      addFileMetaFields(sc, "", file);

      // Any evaluation error keeps the file, so pruning errs towards scanning too much rather than
      // dropping data.
      return _se.matches(sc, true);
    } catch (Exception ignore) {
    }

    return true;
  }

  /**
   * Verify if we need to generate splits for the given file.
   * @param file - file status
   * @param fileET - file's et
   * @param fileLT - file's lt
   * @return true if the file meet the time heuristic, false otherwise.
   */
  public boolean meetsTimeHeuristic(FileStatus file, long fileET, long fileLT) {
    boolean isDir = file.isDir();
    if (isDir) {
      _total_dirs++;
    } else {
      _total_files++;
    }

    updateMetrics(false);

    // Both zeros mean an all-time search; a file with et 0 and lt Long.MAX_VALUE carries no time
    // information. Either case always passes the heuristic.
    boolean allTimeSearchOrAllTimeFile = (_searchET == 0 && _searchLT == 0) || (fileET == 0 && fileLT == Long.MAX_VALUE);
    String type = (isDir ? "Dir" : "File");

    // When processing the file search result, all time search could turn any file into valid file
    // which is now classified as invalid since both times are 0
    if (allTimeSearchOrAllTimeFile == false &&
        (fileET >= _searchLT || fileLT <= _searchET)) {
      if (gLogger.isDebugEnabled()) {
        gLogger.debug(type + " does not satisfy time heuristic, "
            + "path=" + file.getPath()
            + ", search.et=" + _searchET
            + ", search.lt=" + _searchLT
            + ", file.et=" + fileET + ", file.lt=" + fileLT
            + ", file.mtime=" + file.getModificationTime() / 1000);
      }
      if (isDir) {
        _time_filtered_dirs++;
      } else {
        _time_filtered_files++;
      }
      return false;
    }

    if (gLogger.isDebugEnabled()) {
      gLogger.debug(type + " meets time heuristic "
          + "path=" + file.getPath()
          + ", search.et=" + _searchET
          + ", search.lt=" + _searchLT
          + ", file.et=" + fileET + ", file.lt=" + fileLT
          + ", file.mtime=" + file.getModificationTime() / 1000);
    }

    return true;
  }

  public List<String> getGlobPaths() {
    List<String> paths = new ArrayList<String>();
    for (VIXPathSpecifier vixPath : _paths) {
      paths.add(vixPath.getGlobPath());
      // The id-to-glob map is filled only here, so getGlobPath returns null until getGlobPaths was
      // called.
      _globPaths.put(vixPath._inputId, vixPath.getGlobPath());
    }

    return paths;
  }

  public String getGlobPath(String inputId) {
    return _globPaths.get(inputId);
  }

  public List<VIXPathSpecifier> getVIXPathSpecifiers() {
    return _paths;
  }

  public String getName() {
    return _name;
  }

  public String getProvider() {
    return _provider;
  }

  public String getSearch() {
    return _search;
  }

  public long getSearchET() {
    return _searchET;
  }

  public void setSearchET(long searchET) {
    this._searchET = searchET;
  }

  public long getSearchLT() {
    return _searchLT;
  }

  public void setSearchLT(long searchLT) {
    this._searchLT = searchLT;
  }

  public float getSplitSampleRate() {
    return _splitSampleRate;
  }

  public SearchEvaluator getSearchEvaluator() {
    return _se;
  }

  /**
   * Retrieves the appropriate SplitGenerator for this VIX.
   *
   * @param inputId
   * @return
   */
  public String getSplitterClass(String inputId) {
    Object result = _args.get("input." + inputId + ".splitter");
    if (result == null)
      result = _args.get("splitter");
    return result == null ? null : String.valueOf(result);
  }

  /**
   * Gets the configurations targeted at this SplitGenerator.
   *
   * @param inputId
   * @param spName
   * @param confVar
   * @return
   */
  public String getSplitterConf(String inputId, String spName, String confVar) {
    Object result = _args.get("input." + inputId + ".splitter." + spName + "." + confVar);
    if (result == null)
      result = _args.get("splitter." + spName + "." + confVar);

    return result == null ? null : String.valueOf(result);
  }

  public String getRecordReaderConf(String inputId, String rrName, String confVar) {
    Object result = _args.get("input." + inputId + ".recordreader." + rrName + "." + confVar);
    if (result == null)
      result = _args.get("recordreader." + rrName + "." + confVar);

    return result == null ? null : String.valueOf(result);
  }

  public String getRecordReaderList(String inputId) {
    Object result = _args.get("input." + inputId + ".recordreader");
    if (result == null)
      result = _args.get("recordreader");

    return result == null ? null : String.valueOf(result);
  }

  private static final Pattern RR_PATTERN = Pattern.compile("^input\\.[^.]+\\.recordreader$");

  public List<String> getRecordReaderList() {
    List<String> result = new ArrayList<String>();
    for (Map.Entry<String, Object> me : _args.entrySet()) {
      if (me.getValue() == null) continue;
      if (RR_PATTERN.matcher(me.getKey()).matches() != true) continue;
      result.add(String.valueOf(me.getValue()));
    }

    // fallback on the global recordreader if there are no input specific record readers
    if (result.isEmpty()) {
      Object rr = _args.get("recordreader");
      if (rr != null)
        result.add(String.valueOf(rr));
    }

    return result;
  }

  // Metrics data
  protected long _reported_tf = 0, _reported_tff = 0, _reported_sff = 0,
      _reported_td = 0, _reported_tfd = 0;

  protected long _start_time = 0;
  protected long _blocked_time = 0;
  protected long _reported_time = 0;

  static final int MAX_ENTRIES = 100;

  public void addToBlockedTime(long elapsed) {
    this._blocked_time += elapsed;
  }

  protected void addMetric(SearchMetricsReporter metrics, String name, long elapsed, long value) {
    if ((value > 0 || elapsed > 0) && metrics != null)
      metrics.addMetric(_metricPrefix + name, elapsed, value);
  }

  protected void updateMetrics(boolean force) {
    // Unless forced, reports at most once per 50 listed files or after 5 seconds; note the counter
    // is the file total, so a walk over directories only waits for the time condition.
    if (!force && _total_files % 50 != 0 && System.currentTimeMillis() - _reported_time < 5000) return;

    if (_reported_time == 0)
      _reported_time = _start_time;

    long now = System.currentTimeMillis();

    // Exclude blocked time from elapsed time
    long elapsed = now - (_reported_time + _blocked_time);

    // Report only once files and dirs listed or filtered because of search/time
    // and update the last reported values. This ensures that the metrics get
    // bandwith throttled, even if the job scans millions of files.
    addMetric(_metrics, ".files.listed", elapsed, _total_files - _reported_tf);
    addMetric(_metrics, ".files.filter.time", 0, _time_filtered_files - _reported_tff);
    addMetric(_metrics, ".files.filter.search", 0, _search_filtered_files - _reported_sff);
    addMetric(_metrics, ".dirs.listed", elapsed, _total_dirs - _reported_td);
    addMetric(_metrics, ".dirs.filter.time", 0, _time_filtered_dirs - _reported_tfd);

    // Reported snapshots let each metric carry only the delta since the previous report.
    _reported_tf = _total_files;
    _reported_tff = _time_filtered_files;
    _reported_td = _total_dirs;
    _reported_tfd = _time_filtered_dirs;

    // search filtered files and time filtered files are exclusive this is why we have
    // the total minus the two above
    _reported_sff = _search_filtered_files;

    _reported_time = now;
    _blocked_time = 0;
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

  static class FileSplitter implements ObjectAcceptor<FileStatusExt> {

    SplitGenerator _sg = null;
    VirtualIndex _vix;
    ObjectAcceptor<VixInputSplit> _splitAcceptor;
    JobContext _job;

    public FileSplitter(JobContext job, VirtualIndex vix, ObjectAcceptor<VixInputSplit> acceptor) {
      _job = job;
      _vix = vix;
      _splitAcceptor = acceptor;
    }

    public void setSplitGenerator(SplitGenerator sg) {
      _sg = sg;
    }

    @Override
    public <T extends FileStatusExt> boolean accept(T fstat) {
      try {
        return _sg.generateSplits(fstat, _job, _vix, _splitAcceptor);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Generate input splits by filtering the file entries using the provided filters and
   * generating splits from the qualified files.
   * @param job
   * @return
   * @throws IOException
   */
  public boolean generateSplits(JobContext job, ObjectAcceptor<VixInputSplit> splitAcceptor) throws IOException {
    FileSplitGenerator defaultFSG = new FileSplitGenerator();

    String defaultSplitterClass = defaultFSG.getClass().getName();

    ObjectAcceptor<VixInputSplit> sa = splitAcceptor;

    // Determine if we need to re-sample the input
    if (_splitSampleRate < 1)  {
      sa = new SampledAcceptor<VixInputSplit>(splitAcceptor, _splitSampleRate);
      gLogger.info(String.format("Using split.sample.rate=%5f, for index=%s",
              _splitSampleRate, getName()));
    }

    FileSplitter fileSplitter = new FileSplitter(job, this, sa);

    HashMap<String, SplitGenerator> class2splitter = new HashMap<String, SplitGenerator>();
    class2splitter.put(defaultSplitterClass, defaultFSG);

    gLogger.info(String.format("generateSplits started, vix.name=%s ... ", _name));

    _start_time = System.currentTimeMillis();
    boolean result = true;
    long start = System.currentTimeMillis();

    Map<String, String> fields = new HashMap<String, String>();
    fields.put("index", _name);

    for (VIXPathSpecifier vixPath : _paths) {
      String inputId = vixPath.getInputId();

      String klass = getSplitterClass(inputId);

      // Try to get splitter class from conf
      if (klass == null) {
        // Precedence is input-specific splitter, then the index-wide splitter, then the job
        // configuration, then FileSplitGenerator.
        klass = _conf.get(SplunkMR.CONF_SEARCH_SPLITTER, defaultSplitterClass);
      }
      klass = normalizeInputClassName(klass);

      // Splitter instances are shared among inputs with the same class within one call.
      SplitGenerator sg = class2splitter.get(klass);

      if (sg == null) {
        // get the new splitter and initialize it
        sg = (SplitGenerator) ReflectionUtil.newInstance(klass);
        class2splitter.put(klass, sg);
      }

      gLogger.debug(String.format("using SplitGenerator class=%s, to split files in index=%s inputId=%s",
          sg.getClass().getName(), getName(), inputId));

      fileSplitter.setSplitGenerator(sg);

      // The same fields map, holding only "index", is passed to every input.
      if (vixPath.listStatus(_conf, fileSplitter, fields) == false) {
        result = false;
        break;
      }
    }

    // report the remaining metrics
    updateMetrics(true);

    gLogger.info(String.format(
        "generateSplits done, vix.name=%s, files.total=%d, files.time.filtered=%d, files.search.filtered=%d," +
            " files.mr=%d, elapsed=%dms",
        _name,
        _total_files,
        _time_filtered_files,
        _search_filtered_files,
        (_total_files - _time_filtered_files - _search_filtered_files),
        (System.currentTimeMillis() - start)));

    return result;
  }

  public static String normalizeInputClassName(String klass) {
    klass = klass.trim();
    // A name with no dot is taken as a class in this package, e.g. "FileSplitGenerator".
    if (klass.contains(".") == false) {
      // So input classes that are not part of com.splunk.mr.input package
      // must be fully qualified classnames
      return "com.splunk.mr.input." + klass;
    }
    return klass;
  }

  /**
   * Access-ordered map with eviction beyond MAX_ENTRIES gives a least recently used cache keyed by
   * the arguments hash.
   */
  static Map<String, List<VirtualIndex>> CACHE = new LinkedHashMap<String, List<VirtualIndex>>(101, .75F, true) {
    public boolean removeEldestEntry(Map.Entry<String, List<VirtualIndex>> eldest) {
      return size() > MAX_ENTRIES;
    }
  };

  /**
   * Parses the virtual indexes configuration information from the job configuration
   * @param conf
   * @return
   */
  public static List<VirtualIndex> parseIndexes(Configuration conf) {
    List<VirtualIndex> vix = null;
    ObjectMapper jsonMapper = new ObjectMapper();

    // calculate split args hash
    String hash = MD5Hash.digest(getSplunkArgs(conf)).toString();

    synchronized (CACHE) {
      vix = CACHE.get(hash);
      // Callers get a copy of the list, though the VirtualIndex objects inside are shared and keep
      // their counters.
      if (vix != null)
        return new ArrayList<VirtualIndex>(vix);
    }

    List indexes_args = getIndexes(conf);
    vix = new ArrayList<VirtualIndex>();

    try {
      // A null index list from getIndexes throws here; the error is logged and an empty list is
      // cached for this hash.
      for (Object idx : indexes_args) {
        Map<String, Object> idx_map = (Map<String, Object>) idx;
        if (idx_map.containsKey("name") == false) {
          gLogger.warn("Could not find name for index: " + jsonMapper.writeValueAsString(idx_map));
          continue;
        }

        vix.add(new VirtualIndex(conf, idx_map.get("name").toString(), idx_map));
      }
    } catch (Exception e) {
      gLogger.error(e.getMessage(), e);
    }
    synchronized (CACHE) {
      CACHE.put(hash, vix);
    }
    return new ArrayList<VirtualIndex>(vix);
  }

  /**
   * Parses a single index configuration information from the job configuration
   * @param conf
   * @param name
   * @return
   */
  public static VirtualIndex parseIndex(Configuration conf, String name) {
    List<VirtualIndex> vix = parseIndexes(conf);

    for (VirtualIndex vi : vix) {
      if (vi.getName().equals(name))
        return vi;
    }

    return null;
  }

  /**
   * Returns a raw list of indexes
   * @param conf
   * @return
   */
  public static List getIndexes(Configuration conf) {
    ObjectMapper jsonMapper = new ObjectMapper();
    try {
      Map<String, Object> json_conf = jsonMapper.readValue(getSplunkArgs(conf), Map.class);
      Map<String, Object> args_conf = (Map<String, Object>) json_conf.get("conf");
      return (List) args_conf.get("indexes");
    } catch (Exception e) {
      gLogger.error(e.getMessage(), e);
    }

    return null;
  }

  public static Map<String, Object> getSearchInfo(Configuration conf) {
    ObjectMapper jsonMapper = new ObjectMapper();
    try {
      Map<String, Object> json_conf = jsonMapper.readValue(getSplunkArgs(conf), Map.class);
      Map<String, Object> args_args = (Map<String, Object>) json_conf.get("args");
      Map<String, Object> args_search = (Map<String, Object>) args_args.get("search");
      // Only the first entry of the search info list is returned.
      return (Map<String, Object>) ((List) args_search.get("info")).get(0);
    } catch (Exception e) {
      gLogger.error(e.getMessage(), e);
    }

    return null;
  }

  /**
   * Retrieve raw  arguments string from the configuration
   *
   * @param conf
   * @return
   */
  public static String getSplunkArgs(Configuration conf) {
    return conf.get(SplunkMR.CONF_SPLUNK_ARGS);
  }

  /**
   * Sets the raw splunk arguments string in the configuration
   */
  public static void setSplunkArgs(Configuration conf, String json_args) {
    conf.set(SplunkMR.CONF_SPLUNK_ARGS, json_args);
  }

}
