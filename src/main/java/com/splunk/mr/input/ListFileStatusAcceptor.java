package com.splunk.mr.input;

import java.util.List;

import org.apache.hadoop.fs.FileStatus;

/**
 * Collects accepted file statuses into the supplied list; with filesOnly, directories are passed
 * over.
 */
public class ListFileStatusAcceptor<E extends FileStatus> extends ListObjectAcceptor<E>
{
	protected boolean _filesOnly;

	public ListFileStatusAcceptor (boolean filesOnly, List<E> list)
	{
		super(list);
		_filesOnly = filesOnly;
	}

    public <T extends E> boolean accept(T obj)
    {
    	// A skipped directory returns true, so the producer keeps going instead of stopping.
    	if (_filesOnly && obj.isDir())
    		return true;
    	return super.accept(obj);
    }
}
