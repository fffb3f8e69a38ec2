package com.splunk.mr.input;

import java.io.IOException;

import org.apache.hadoop.mapreduce.JobContext;

/**
 * Turns one listed file of a virtual index into input splits, handing each to the acceptor.
 */
public interface SplitGenerator {

    /**
     * @return false when the acceptor asked to stop
     */
    public boolean generateSplits(FileStatusExt fileExt, JobContext job, VirtualIndex vix, ObjectAcceptor<VixInputSplit> acceptor) throws IOException;
}
