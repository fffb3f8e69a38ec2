package com.splunk.mr.input;

import org.apache.hadoop.fs.Path;

/**
 * Callback for split enumeration: beginning, one gotSplit per split with its cache path, then
 * finished.
 */
public interface InputSplitListener
{
	public boolean useSplitCache ();
    public void beginning ();
    public void gotSplit ( VixInputSplit split, Path cachePath );
    public void finished ();
}
