/*
 * Inspects or prunes cached map results for a set of indexes as a generating search command.
 * aboutToExecute creates the pipe-mode thread pool, and execute runs executeImpl once, guarded by
 * done, then always shuts the pool down, so aboutToExecute must come first for the branches that
 * use the pool. executeImpl picks its branch from the "action" and "maintain" options: wipe the
 * cache directory's children, probe and report cache state per split, delete one summary's cache
 * directories, or parse a maintain string into id/time pairs that decide which compacted cache
 * files to delete. Splits arrive through VixSplitGenerator callbacks.
 */
package com.splunk.mr.search.processors;

import com.splunk.mr.AsyncMRJob;
import com.splunk.mr.OutputProcessor;
import com.splunk.mr.SplunkMR;
import com.splunk.mr.cache.MapCaches;
import com.splunk.mr.cache.integration.CacheKey;
import com.splunk.mr.cache.reporting.CacheReporting;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.mr.input.VixSplitGenerator;
import com.splunk.search.SearchProcessor;
import com.splunk.search.SearchResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class SummarizeProcessor extends SearchProcessor {

  private static final Logger gLogger = Logger.getLogger(SummarizeProcessor.class);

  protected boolean done = false;

  /**
   * Sized by OutputProcessor.getThreadCount; it stays null until aboutToExecute runs.
   */
  protected ExecutorService _pipeModePool = null;

  protected FileSystem _fs = null;

  protected Configuration _conf = null;

  protected MapCaches _mapCaches = null;

  protected VixSplitGenerator _tif = null;
  
  protected Set<String> _indexes = null;

  
  public SummarizeProcessor(FileSystem fs, Configuration conf, MapCaches caches,
      VixSplitGenerator tif, Set<String> indexes) {

    _fs = fs;
    _conf = conf;
    _mapCaches = caches;
    _tif = tif;
    _indexes = indexes;
  }

  @Override
  public boolean isGenerating() {
    return true;
  }

  @Override
  public void aboutToExecute() {
    super.aboutToExecute();
    _pipeModePool = SplunkMR.getDaemonThreadPool("pipe-mode-pool", OutputProcessor.getThreadCount(_conf));
  }

  private void shutdownExecutor() {
    if(_pipeModePool != null){
      _pipeModePool.shutdownNow();
    }
  }

  protected void executeImpl(SearchResults srs) throws IOException {
    // Built only so that generateSplits can be called; it is named after the search id and is not
    // submitted here.
    final AsyncMRJob dummy = new AsyncMRJob(_conf, _conf.get(SplunkMR.CONF_SEARCH_ID));
    String action = this.getOption("action");
    String maintain = this.getOption("maintain");
    // Maintain is checked before action, so an empty maintain option wipes the cache whatever the
    // action is.
    if(maintain != null && maintain.isEmpty()) {
      deleteCacheDirsChildren();
    }
    else if ("probe".equalsIgnoreCase(action)) {
      final CacheReporting cacheReporting = CacheReporting.create(_mapCaches, _pipeModePool);
      // Each split offers both itself and its cache key to the reporter; returning true keeps
      // split generation going.
      _tif.generateSplits(dummy, new ObjectAcceptor<VixInputSplit>() {
        final SplunkMR.PartialCacheKey partialCacheKey = SplunkMR.getPartialMapCacheKey(_conf);
        @Override
        public <T extends VixInputSplit> boolean accept(T split) {
          cacheReporting.offer(split);
          cacheReporting.offer(partialCacheKey.getCacheKey(split));
          return true;
        }
      });
      cacheReporting.outputResults(srs);    
    }
    else if("delete".equalsIgnoreCase(action)) {
      String summaryId = getOption("id");
      for (String indexName : _indexes) {
        // Builds a cache path with a placeholder last component "foo" and takes its parent, the
        // directory holding this summary's cache for the index. The delete result is ignored.
        Path hdfsCacheDir = SplunkMR.getHDFSCacheDir(_conf, indexName, summaryId, "foo").getParent();
        _fs.delete(hdfsCacheDir, true);
      }
    } else if (maintain == null) {
      // Reached only when action is neither probe nor delete and no maintain option is given.
      throw new IllegalArgumentException("Unkown action=" + action);
    } else // Run maintain
    {
      final List<IdTimePair> idTimePairs = parseMaintainString(maintain);
      final CacheReporting cacheReporting = CacheReporting.create(_mapCaches, _pipeModePool);
      final Set<String> pathsToKeep = new HashSet<String>();
      final Map<String, Set<CacheKey>> pathsToDelete = new HashMap<String, Set<CacheKey>>();
      _tif.generateSplits(dummy, new ObjectAcceptor<VixInputSplit>() {
    
        @Override
        public <T extends VixInputSplit> boolean accept(T split) {
          // For every split and pair with a compacted result, the file is marked for deletion when
          // the pair's time is past the split, and kept otherwise. A path reached from several
          // splits collects all of their cache keys.
          for (IdTimePair p : idTimePairs) {
            CacheKey cacheKey = SplunkMR.PartialCacheKey.getCacheKey(p.id, split);
            _mapCaches.initForSplit(cacheKey);
            if(_mapCaches.hasCompactedResult(cacheKey)) {
              if(isMaintainTimeLaterThanSplit(split, p)) {
                String path = _mapCaches.getCompactedPathAndPointer(cacheKey).getRawPath();  
                if(!pathsToDelete.containsKey(path)) {
                  pathsToDelete.put(path, new HashSet<CacheKey>());
                }
                pathsToDelete.get(path).add(cacheKey);
              } else {
                pathsToKeep.add(_mapCaches.getCompactedPathAndPointer(cacheKey).getRawPath());
              }
            }
          }
          return true;
        }
    
        private <T extends VixInputSplit> boolean isMaintainTimeLaterThanSplit(T split, IdTimePair pair) {
          // With earliest 100 and latest 200, et 150 gives true and et 100 gives false. The second
          // test only decides the result when latest is below earliest.
          return pair.et > split.getEarliestTime() || 
              pair.et > split.getLatestTime();
        }
      });
      
      // A keep from any split or pair wins, so a shared compacted file is not deleted while
      // another split still needs it.
      pathsToDelete.keySet().removeAll(pathsToKeep);
      if(gLogger.isDebugEnabled()) {
        gLogger.debug("Deleting paths: " + pathsToDelete.keySet());
      }
      _mapCaches.deleteCachePaths(_pipeModePool, pathsToDelete);
      // Only keys whose files survived the keep filter are reported.
      for(Set<CacheKey> keys: pathsToDelete.values()){
        for (CacheKey k: keys){
          cacheReporting.offer(k);
        }
      }
      cacheReporting.outputResults(srs);
    }
  }

  private void deleteCacheDirsChildren() throws IOException {
    Path cacheDir = SplunkMR.getTopLevelCacheDir(_conf);
    FileStatus[] cacheDirChildren = _fs.listStatus(cacheDir);
    // Each child is deleted recursively, leaving the cache directory itself in place; a null
    // listing is skipped.
    if(cacheDirChildren != null) {
      for (FileStatus f: cacheDirChildren){
        _fs.delete(f.getPath(), true);
      }
    }
  }

  /**
   * Reads comma-separated groups of five fields: id, time, remote search, normalized id,
   * normalized search. If the fifth field does not end with ";", its last ";" piece is pushed back
   * as the next id. For example, "a,10,s,n,x;b,20,s2,n2,y;" yields (a,10) and (b,20). A trailing
   * id without a time is dropped, and a non-numeric time throws NumberFormatException.
   */
  static List<IdTimePair> parseMaintainString(String maintain) {
    List<IdTimePair> pairs = new ArrayList<IdTimePair>();
    LinkedList<String> fields = new LinkedList<String>(Arrays.asList(maintain.split(",")));
    gLogger.debug("fields: "+fields);
    while(!fields.isEmpty()){
      String summaryId = fields.poll();
      String et = fields.poll();
      String remoteSearch = fields.poll();
      String normSummaryId = fields.poll();
      String normSearch = fields.poll();
      boolean isMixedWithNextId = normSearch != null && !normSearch.endsWith(";");
      if(isMixedWithNextId){ // Sometimes the ID is now mixed with the next ID, if so the next ID should be the last entry in the search field
        String nextId = new LinkedList<String>(Arrays.asList(normSearch.split(";"))).getLast();
        fields.addFirst(nextId);
      }
      if(summaryId != null && et != null)
        pairs.add(new IdTimePair(summaryId, Long.parseLong(et)));
    }
    return pairs;
  }

  @Override
  public boolean execute(SearchResults srs) {
    if (done) {
      return done;
    }

    done = true;

    try {
      executeImpl(srs);
    } catch (Exception e) {
      // Any failure is wrapped as a RuntimeException; done is already true, so a second call does
      // not retry.
      throw new RuntimeException(e);
    } finally {
      shutdownExecutor();
    }
    
    return done;
  }

  public static SummarizeProcessor create(MapCaches mapCaches, VixSplitGenerator tif, Set<String> indexNames) {
    FileSystem fs = mapCaches.getFileSystem();
    // Uses the file system's own configuration, so cache paths resolve against that file system.
    return new SummarizeProcessor(fs, fs.getConf(), mapCaches, tif, indexNames);
  }

  public static class IdTimePair {
    public final String id;
    public final long et;

    public IdTimePair(String id, long et) {
      this.id = id;
      this.et = et;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Folds the 64-bit time into 32 bits by XORing its high and low halves.
      result = prime * result + (int) (et ^ (et >>> 32));
      result = prime * result + ((id == null) ? 0 : id.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      IdTimePair other = (IdTimePair) obj;
      if (et != other.et)
        return false;
      if (id == null) {
        if (other.id != null)
          return false;
      } else if (!id.equals(other.id))
        return false;
      return true;
    }
    
  }
}
