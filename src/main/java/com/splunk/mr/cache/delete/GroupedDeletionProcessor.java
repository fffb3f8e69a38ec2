/*
 * Deletes cache paths in groups keyed by their MapCache: the factory gives each cache a processor
 * whose init builds a CacheMerger from that cache's path and file system, and whose process
 * deletes one set of paths through it and then flags the cache for update. process relies on init
 * having set cacheMerger first.
 */
package com.splunk.mr.cache.delete;

import com.splunk.mr.cache.CacheMerger;
import com.splunk.mr.cache.GroupedProcessor;
import com.splunk.mr.cache.MapCache;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Deletes cache paths, grouped per {@link MapCache}, through a
 * {@link CacheMerger} of that cache.
 */
public class GroupedDeletionProcessor extends GroupedProcessor<MapCache,Set<String>> {

	public GroupedDeletionProcessor(ExecutorService deletionThreadPool) {
		super(new GroupedProcessor.ProcessFactory<MapCache,Set<String>>() {
			@Override
			public GroupedProcessor.Processor<Set<String>> getNew(final MapCache mapCache, final GroupedProcessor<MapCache,Set<String>> groupedProcessor) {
				return new GroupedProcessor.Processor<Set<String>>() {

					private CacheMerger cacheMerger;
					
					@Override
					public void init() throws IOException {
						// The merger is built only once per processor, so later init calls reuse
						// it.
						if (cacheMerger == null) {
							Path cachePath = mapCache.getCachePath();
							FileSystem fs = mapCache.getFileSystem();
							cacheMerger = new CacheMerger(fs, MapCache.getCacheReference(fs, cachePath), fs.getConf(), MapCache.getCompactsDir(cachePath), MapCache.getStablesDir(cachePath));
						}
					}
					
					@Override
					public void process(Set<String> cachePaths) {
						// The paths are deleted through the merger built for this one cache, so
						// every path in the set must belong to it.
						cacheMerger.deletePaths(cachePaths);
						// Flagging happens only after deletePaths returns, so the cache is not
						// flagged when the deletion throws.
						mapCache.flagCacheUpdate();
					}

					@Override
					public void reset() {
						// No resource to reset
					}
				};
			}
		}, deletionThreadPool);
	}
}
