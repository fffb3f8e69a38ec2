/*
 * Accepts a path when the regex matches anywhere in the path's full string form, because find
 * needs no whole-string match.
 */
package com.splunk.mr.input;

import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class RegexPathFilter implements PathFilter {
	protected Pattern _p;
	
	public RegexPathFilter (String regex)
	{
		_p = Pattern.compile(regex);
	}
	
	public boolean accept(Path path)
	{
		return _p.matcher(path.toString()).find();
	}
}
