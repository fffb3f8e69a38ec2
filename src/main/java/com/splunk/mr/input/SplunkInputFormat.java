/*
 * Turns the glob paths of the virtual indexes in the job configuration into input splits for map
 * tasks. acceptFiles lists each index's files into a FileStatus acceptor, and acceptSplits
 * supplies one that cuts each file into block-sized FileSplits, wraps them as VixInputSplit and
 * passes them, possibly sampled, to a split acceptor. The class is its own split acceptor: it
 * sorts splits into a cache list or the split list, and getSplits returns that list after
 * recording the file count. The sample rate is one shared field that is reset for each index, so a
 * rate only holds while its index is listed.
 */
package com.splunk.mr.input;

import com.splunk.io.SearchMetricsReporter;
import com.splunk.mr.MapperCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.security.TokenCache;
import org.apache.log4j.Logger;

/**
 * This class handles loading files from specified paths as new sources for Mapper tasks
 */
public class SplunkInputFormat extends TextInputFormat implements ObjectAcceptor<VixInputSplit>
{
	
	private static Logger gLogger = Logger.getLogger( SplunkInputFormat.class );
	
    /**
     * A remainder of up to 1.1 split sizes stays one split instead of leaving a small tail split.
     */
    protected static final double SPLIT_SLOP = 1.1;   // 10% slop
    protected static final String NUM_INPUT_FILES = "mapreduce.input.num.files";

    /**
     * Splits to run, appended by accept; nothing here clears it, so repeated enumeration adds to
     * the same list.
     */
    protected List<InputSplit> _splits = new ArrayList<InputSplit>();
    /**
     * Cache data files used in place of splits that have a cache path.
     */
    protected List<Path> _cached = new ArrayList<Path>();
    /**
     * Counts every file handed to the file acceptor, including files whose block lookup failed.
     */
    int _fileCount = 0;
    
    MapperCache _cache = null;
    SearchMetricsReporter _metrics = null;
    
    public SplunkInputFormat ()
    {
    }

    public SplunkInputFormat ( SearchMetricsReporter metrics )
    {
    	this();
    	_metrics = metrics;
    }
    
    public List<Path> getCached ()
    {
    	return _cached;
    }
    
    public List<InputSplit> getSplits ()
    {
    	return _splits;
    }
    
    public int getSplitCount ()
    {
    	return _splits.size();
    }
    
    public int getFileCount ()
    {
    	return _fileCount;
    }
    
    /**
     * Record reader creation cannot throw checked exceptions here, so an initialization failure is
     * logged with its split and rethrown unchecked.
     */
    public RecordReader createRecordReader ( InputSplit split, TaskAttemptContext context )
    {
    	SplunkLineRecordReader slrr = null;
    	try
    	{
    		slrr = new SplunkLineRecordReader ();
    		slrr.initialize ( split, context );
    		return slrr;
    	} catch (Exception e)
    	{
    		slrr = null;
    		gLogger.error("Failed to initialize SplunkLineRecordReader for split=" + split.toString(), e);
    		throw new RuntimeException(e);
    	} 
    }

    private float _splitSampleRate = 1.0f;
    private Random _rnd = new Random();
    
    /**
     * Drops a split with a probability of about one minus the sample rate, and a dropped split
     * returns true so enumeration continues. At rate 0.25, any nextFloat above 0.25 skips the
     * split, so roughly three in four are dropped. A rate of 1 or more sends every split without
     * drawing a random number.
     */
    private boolean sendToAcceptor(ObjectAcceptor<VixInputSplit> acceptor, VixInputSplit vixSplit)
    {
        if (_splitSampleRate < 1.0f && _rnd.nextFloat() > _splitSampleRate)
            return true;
        return acceptor.accept(vixSplit);
    }
    
    public void acceptSplits (final JobContext job, final ObjectAcceptor<VixInputSplit> acceptor ) throws IOException
    {
        // The lower bound is the larger of the format minimum and the job setting;
        // computeSplitSize clamps the block size between these bounds.
        final long minSize = Math.max(getFormatMinSplitSize(), getMinSplitSize(job));
        final long maxSize = getMaxSplitSize(job);

        // Create a filesystem for the configuration and get metadata for all paths.
        final FileSystem fs = FileSystem.get(job.getConfiguration());
        
        ObjectAcceptor<FileStatus> fileAcceptor = new ObjectAcceptor<FileStatus>()
        {
        public <T extends FileStatus> boolean accept ( T fstat )
        {
            // Assumes the listing supplies FileStatusExt, whose fields travel with each split; any
            // other FileStatus fails the cast.
            FileStatusExt fileExt = (FileStatusExt)fstat;
            Path path = fileExt.getPath();
            long length = fileExt.getLen();
            
            _fileCount++;
            try
            {
                BlockLocation[] blkLocations = fs.getFileBlockLocations(fileExt, 0, length);
                // Empty files and files the format cannot split skip the loop and become a single
                // split.
                if ((length != 0) && isSplitable(job, path))
                {
                    long blockSize = fileExt.getBlockSize();
                    long splitSize = computeSplitSize(blockSize, minSize, maxSize);

                    long bytesRemaining;
                    // Cuts full-size splits while the remainder exceeds 1.1 split sizes. For a 250
                    // MB file with 64 MB splits, the ratios 3.9, 2.9 and 1.9 give splits at 0, 64
                    // and 128, leaving 58 MB. A 70 MB file has a ratio of 1.09, so it gets no cut.
                    for (bytesRemaining = length; ((double) bytesRemaining) / splitSize > SPLIT_SLOP; bytesRemaining -= splitSize)
                    {
                        // Hosts come from the block that holds the split's start offset.
                        int blkIndex = getBlockIndex(blkLocations, length - bytesRemaining);
                        FileSplit fis = new FileSplit(path, length - bytesRemaining, splitSize, blkLocations[blkIndex].getHosts());
                        // A false from the acceptor ends this file and returns false to the
                        // listing.
                        if (!sendToAcceptor(acceptor, new VixInputSplit(fis, fileExt.getFields())))
                                return false;
                    }
                    // The remainder, at most 1.1 split sizes, becomes the tail split on the last
                    // block's hosts; in the example above that is 58 MB at offset 192.
                    if (bytesRemaining != 0)
                    {
                        FileSplit fis = new FileSplit(path, length - bytesRemaining, bytesRemaining,
                                blkLocations[blkLocations.length - 1].getHosts());
                        if (!sendToAcceptor(acceptor, new VixInputSplit(fis, fileExt.getFields())))
                                return false;
                    }
                } else
                {
                    if (length != 0)
                    {
                        // The whole file becomes one split placed on the first block's hosts.
                        FileSplit fis = new FileSplit(path, 0, length, blkLocations[0].getHosts());
                        if (!sendToAcceptor(acceptor, new VixInputSplit(fis, fileExt.getFields())))
                                return false;
                    } else
                    {
                        // Create empty hosts array for zero length files
                        FileSplit fis = new FileSplit(path, 0, length, new String[0]);
                        if (!sendToAcceptor(acceptor, new VixInputSplit(fis, fileExt.getFields())))
                                return false;
                    }
                }
            } catch (IOException ex)
            {
                // A failure here is logged and the rest of the file is skipped; splits already
                // sent remain and the listing goes on.
                gLogger.error(ex.getMessage(), ex);
            }
            return true;
        }
        };
        acceptFiles(job, fileAcceptor);
    }
    
    
    public void acceptFiles (final JobContext job, final ObjectAcceptor<FileStatus> acceptor ) throws IOException
    {
        // Index definitions come from the job configuration; only their glob paths are needed for
        // the token request.
        Configuration conf = job.getConfiguration();
        List<VirtualIndex> vix = VirtualIndex.parseIndexes( conf );

        List<Path> paths2glob = new ArrayList<Path>();
        for (VirtualIndex vi: vix)
        {
            for (String gpath: vi.getGlobPaths())
                paths2glob.add ( new Path(gpath) );
        }

        // Fails before any listing when no index contributes a glob path, which includes the case
        // where no index is configured.
        if (paths2glob.size() == 0)
            throw new IOException("No input paths specified in job.");

        /* Obtain any secret tokens for accessing the Paths */
        TokenCache.obtainTokensForNamenodes(job.getCredentials(), paths2glob.toArray(new Path[0]), 
                                            job.getConfiguration());

		// Indexes are listed in order, and a false from listStatus skips the remaining indexes.
		for ( VirtualIndex vi : vix )
		{
		    // Set before listing so that sendToAcceptor samples this index's splits at its own
		    // rate.
		    _splitSampleRate = vi.getSplitSampleRate();
		    if (_splitSampleRate < 1.0f)
		        gLogger.info(String.format("Using split.sample.rate=%5f, for index=%s", _splitSampleRate, vi.getName()));
		    vi.setMetricsReporter(_metrics);
			if ( !vi.listStatus(acceptor) )
			    break;
		}
    }
    
    
    /**
     * Always returns true, so collecting never halts enumeration. When a cache is set and yields a
     * cache path, the split's cache data file goes to _cached instead of _splits.
     */
    public <T extends VixInputSplit> boolean accept ( T inputsplit )
    {
    	Path cachePath = (_cache != null) ? _cache.getCachePath(inputsplit) : null;
		if ( cachePath != null ) // use cache
			_cached.add( _cache.getCacheDataFile(inputsplit) );
		else
			_splits.add(inputsplit);
		return true;
    }
    
    /** 
     * Generate the list of files and make them into FileSplits.
     * @param job the job context
     * @throws IOException
     */
    public List<InputSplit> getSplits ( JobContext job ) throws IOException
    {
    	// The instance is passed as its own split acceptor, so the results land in _splits and
    	// _cached.
    	acceptSplits ( job, this );
        // Save the number of input files
        job.getConfiguration().setLong(NUM_INPUT_FILES, _fileCount);
        return _splits;
    }

    /**
     * List input directories.
     * @param job the job to list input paths for
     * @return list of FileStatus objects
     * @throws IOException if no input paths are specified.
     */
    protected List<FileStatus> listStatus(JobContext job) 
        throws IOException
    {
        // Collects file statuses through the same per-index listing without cutting them into
        // splits.
        ListFileStatusAcceptor<FileStatus> acceptor = new ListFileStatusAcceptor<FileStatus> ( true, new ArrayList<FileStatus>() );
        acceptFiles(job, acceptor );
        return acceptor.getObjectList();
    }
}
