/*
 * Runs each CompactJob through a GroupedProcessor, grouped by the job's cache key. Each key gets a
 * processor that holds no resources and only calls the job's compaction.
 */
package com.splunk.mr.cache.compact;

import com.splunk.mr.cache.GroupedProcessor;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Runs compactions on a pool, those of one cache one after the other.
 */
public class GroupedCompactionProcessor extends GroupedProcessor<String,CompactJob> {
	private final static Logger gLogger = Logger.getLogger(GroupedCompactionProcessor.class);

	public GroupedCompactionProcessor(ExecutorService compactionThreadPool) {
		super(new GroupedProcessor.ProcessFactory<String,CompactJob>() {
			@Override
			public GroupedProcessor.Processor<CompactJob> getNew(final String key, GroupedProcessor<String,CompactJob> groupedProcessor) {
				return new GroupedProcessor.Processor<CompactJob>() {
					@Override
					public void init() {
						// No resource to init
					}

					@Override
					public void process(CompactJob job) {
						try {
							job.getCompaction().compact();
						} catch (IOException e) {
							// A failed compaction is only logged, so later jobs offered under the
							// same key still run; exceptions other than IOException are not caught
							// here.
							gLogger.warn("Compaction of cache " + key + " failed: " + e);
						}
					}

					@Override
					public void reset() {
						// No resource to reset
					}
				};
			}
		}, compactionThreadPool);
	}

	/**
	 * Groups by the job's own key, such as "index:summaryId:bucketId", so jobs for the same cache
	 * go to the same group.
	 */
	public void offer(CompactJob job) {
		offer(job.getKey(), job);
	}
}
