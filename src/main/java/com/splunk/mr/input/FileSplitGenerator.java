/*
 * Cuts a file into input splits the way Hadoop's FileInputFormat does and hands each one, wrapped
 * as a VixInputSplit, to an acceptor. Directories produce nothing. Compressed files, and
 * splittable files under the slop threshold, become a single split. Zero-length files become one
 * empty split with no hosts. Other files are cut into chunks sized from the block size and the
 * configured bounds. Generation stops and returns false as soon as the acceptor refuses a split.
 */
package com.splunk.mr.input;

import java.io.IOException;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;

public class FileSplitGenerator extends BaseSplitGenerator {
	private static Logger gLogger = Logger.getLogger(FileSplitGenerator.class);
	/**
	 * A final chunk up to 10% larger than the split size stays in the last split instead of
	 * becoming a tiny split of its own.
	 */
	protected static final double SPLIT_SLOP = 1.1; // 10% slop

	/**
	 * Overridable hook; returning false from here ends generation.
	 */
	protected boolean sendSplitToAcceptor(ObjectAcceptor<VixInputSplit> acceptor, VixInputSplit split) throws IOException {
		return acceptor.accept(split);
	}

	@Override
	public boolean generateSplits(FileStatusExt fileExt, JobContext job, VirtualIndex vix, ObjectAcceptor<VixInputSplit> acceptor) throws IOException {
		if (fileExt.isDir()) {
			return true; 
		}

		super.init(fileExt, job, vix, acceptor);

		Path path = fileExt.getPath();
		long length = fileExt.getLen();
		try {
			FileSystem fs = path.getFileSystem(job.getConfiguration());
			BlockLocation[] blkLocations = fs.getFileBlockLocations(fileExt, 0, length);
			// A file with data but no block locations cannot be given hosts, so it fails.
			if ( (0 != length) && (blkLocations.length == 0) ) {
				throw new IOException(String.format("No block location information could be found for file=%s, size=%d", fileExt.getPath().toUri().toString(), fileExt.getLen()));
			} else if ((length != 0) && isSplitable(_codecFactory, path)) {
				// Clamped to at least 1 so the division in the loop below cannot be by zero.
				long minSplitSize = Math.max(1L, getMinSplitSize(vix, fileExt.getInputId()));  
				long maxSplitSize = getMaxSplitSize(vix, fileExt.getInputId());
				long blockSize = fileExt.getBlockSize();
				long splitSize = computeSplitSize(blockSize, minSplitSize, maxSplitSize);
				long bytesRemaining = length;

				// Example: a 250 MB file with 100 MB splits gives ratios of 2.5 and 1.5, both
				// above 1.1, so splits start at 0 and 100 MB. The next ratio is 0.5, so the last
				// 50 MB becomes the tail split at 200 MB. A 105 MB file gives one 105 MB split.
				while (((double) bytesRemaining)/splitSize > SPLIT_SLOP) {
					int blkIndex = getBlockIndex(blkLocations, length-bytesRemaining);
					FileSplit fis = new FileSplit(path, length-bytesRemaining, splitSize, 
							blkLocations[blkIndex].getHosts());
					if (!sendSplitToAcceptor(acceptor, new VixInputSplit(fis, fileExt))) {
						return false;
					}
					bytesRemaining -= splitSize;
				}

				if (bytesRemaining != 0) {
					// The tail split takes its hosts from the last block.
					FileSplit fis = new FileSplit(path, length-bytesRemaining, bytesRemaining,
							blkLocations[blkLocations.length-1].getHosts());
					if (!sendSplitToAcceptor(acceptor, new VixInputSplit(fis, fileExt))) {
						return false;
					}
				}
			} else if (length != 0) {
				FileSplit fis = new FileSplit(path, 0, length, blkLocations[0].getHosts());
				if (!sendSplitToAcceptor(acceptor, new VixInputSplit(fis, fileExt))) {
					return false;
				}
			} else { 
				//Create empty hosts array for zero length files
				FileSplit fis = new FileSplit(path, 0, length, new String[0]);
				if (!sendSplitToAcceptor(acceptor, new VixInputSplit(fis, fileExt))) {
					return false;
				}
			}
		} catch (IOException ex) {
			gLogger.error(ex.getMessage(), ex);
			throw ex;
		}
		return true;
	}
	
	
	public long getMinSplitSize(VirtualIndex vix, String inputId) {
		return Long.parseLong(getConfVar(inputId, "split.minsize", String.valueOf(FileInputFormat.getMinSplitSize(_job))));
	}	
	
	public long getMaxSplitSize(VirtualIndex vix, String inputId) {
		return Long.parseLong(getConfVar(inputId, "split.maxsize", String.valueOf(Long.MAX_VALUE)));
	}
	
	public static boolean isSplitable(CompressionCodecFactory codecFactory, Path file) {
		// A codec matched by the file name's suffix means the stream cannot be cut mid-file.
		return codecFactory.getCodec(file) == null;
	}

	public static long computeSplitSize(long blockSize, long minSize, long maxSize) {
		// The block size is capped at maxSize and then raised to at least minSize. For example,
		// block 128 MB, min 1 and max Long.MAX_VALUE give 128 MB; with min 256 MB the result is
		// 256 MB.
		return Math.max(minSize, Math.min(blockSize, maxSize));
	}	

	
	public static int getBlockIndex(BlockLocation[] blkLocations, long offset) {
		// Linear scan for the block whose half-open range from its offset up to offset plus length
		// holds the given offset. An offset past every block throws.
		for (int i = 0 ; i < blkLocations.length; i++) {
			// is the offset inside this block?
			if ((blkLocations[i].getOffset() <= offset) &&
					(offset < blkLocations[i].getOffset() + blkLocations[i].getLength())){
				return i;
			}
		}
		BlockLocation last = blkLocations[blkLocations.length -1];
		long fileLength = last.getOffset() + last.getLength() -1;
		throw new IllegalArgumentException("Offset " + offset +
				" is outside of file (0.." +
				fileLength + ")");
	}

	@Override
	public String getName() {
		return "file";
	}	
}
