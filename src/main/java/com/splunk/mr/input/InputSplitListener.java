package com.splunk.mr.input;

/**
 * Callback for split enumeration: beginning, one gotSplit per split, then
 * finished.
 */
public interface InputSplitListener
{
    public void beginning ();
    public void gotSplit ( VixInputSplit split );
    public void finished ();
}
