/*
 * Combines path filters by logical AND, so a path passes only when every filter accepts it.
 */
package com.splunk.mr.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class PathFilterList implements PathFilter
{
	List<PathFilter> _filters = new ArrayList<PathFilter>();
	
	public PathFilterList (PathFilter... filters)
	{
		_filters.addAll(Arrays.asList(filters));
	}	
	
	public boolean accept(Path path)
	{
		for (PathFilter pf: _filters)
		{
			// Stops at the first rejection; with no filters given, every path passes.
			if (! pf.accept(path) )
				return false;
		}
		return true;
	}

}
