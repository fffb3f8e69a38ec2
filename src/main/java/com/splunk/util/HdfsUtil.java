/*
 * Compares Hadoop paths as normalized strings, and lists directories without passing errors to the
 * caller. normalizePath turns a Path into its full string, or into just its path part when the
 * scheme is dropped, and strips one trailing slash except from the root. containsPath and
 * equalPath compare these strings, and the ls overloads return an empty array instead of null or
 * an exception.
 */
package com.splunk.util;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HdfsUtil {
	private static final Logger gLogger = LogManager.getLogger(HdfsUtil.class);
	private static final FileStatus[] EMPTY_LS = new FileStatus[0];

	private static String normalizePath(Path path, boolean dropScheme){
		if (path == null)
			return null;

		String p = path.toString();
		if (dropScheme){
			p = path.toUri().getPath();
		}

		// The root stays "/", so the containsPath check on sPath.endsWith("/") lets the root
		// contain every absolute path.
		if (p.equals("/"))
			return p;
		else if (p.endsWith("/"))
			return p.substring(0, p.length() - 1);
		else
			return p;
	}
	
	public static boolean containsPath(Path longPath, Path shortPath){
		return containsPath(longPath, shortPath, false);
	}
	
	public static boolean containsPath(Path longPath, Path shortPath, boolean ignoreScheme) {
		// Null on either side never contains or is contained.
		if ((longPath == null) || (shortPath == null))
			return false;
			
		String lPath = normalizePath(longPath, ignoreScheme);
		String sPath = normalizePath(shortPath, ignoreScheme);
		
		// Matches whole path components only, so "/data" does not contain "/database".
		return lPath.startsWith(sPath) && (lPath.length() == sPath.length() || sPath.endsWith("/") || lPath.charAt(sPath.length()) == '/');
	}
	
	public static boolean equalPath(Path p1, Path p2) {
		return equalPath(p1, p2, false);
	}
	
	public static boolean equalPath(Path p1, Path p2, boolean ignoreScheme){
		// Two nulls are equal; one null is never equal to a path.
		if (p1 == null && p2 == null)
			return true;
		else if (p1 == null && p2 != null)
			return false;
		else if (p1 != null && p2 == null)
			return false;
		
		String lp = normalizePath(p1, ignoreScheme);
		String rp = normalizePath(p2, ignoreScheme);		
		// Trailing slashes do not matter, so /a/ equals /a.
		return lp.equals(rp);
	}
	
	public static FileStatus[] ls(FileSystem fs, Path p) throws IOException {
		// Any exception, including a missing path, is logged at debug and gives an empty array, so
		// a missing directory and an empty one look alike to callers.
		try {
			return nullSafe(fs.listStatus(p));
		} catch (Exception e){
			logException(p, e);
			return EMPTY_LS;
		}
	}
	
	public static FileStatus[] ls(FileSystem fs, Path p, PathFilter filter) throws IOException {
		try {
			return nullSafe(fs.listStatus(p, filter));
		} catch (Exception e){
			logException(p, e);
			return EMPTY_LS;
		}
	}
	
	/**
	 * Maps a null listing to the shared empty array.
	 */
	private static FileStatus[] nullSafe(FileStatus[] fileStatus) {
		if (fileStatus != null)
			return fileStatus;
		else
			return EMPTY_LS;
	}

	private static void logException(Path p, Exception e) {
		gLogger.debug("Exception when listing filesystem with path=" + p + ", exception=" + e);
	}
}
