/*
 * Moves a search bundle, a tar archive whose name ends in .bundle, from the search head to HDFS
 * and from HDFS onto each data node, and prunes old copies in both places. On the head side,
 * execute copies the local bundle into the HDFS bundles directory. handleSetupOnSearch runs
 * execute only when setup on search is enabled and HDFS lacks that bundle, then prunes HDFS. On
 * the node side, setupBundle downloads and unpacks the bundle into the searchpeers directory once
 * per node, coordinating concurrent tasks through files, and reapDNBundles removes stale entries
 * there.
 */
package com.splunk.mr;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.input.RegexPathFilter;
import com.splunk.util.AbstractComparator;
import com.splunk.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class BundleReplicationCommandHandler implements CommandHandler {
	private static Logger gLogger = Logger.getLogger(BundleReplicationCommandHandler.class);
	public static String BUNDLE_SUFFIX = ".bundle";
	
	public static Path getHDFSBundleDir(Configuration conf) {
		return new Path(SplunkMR.getHDFSSplunkHome(conf), "bundles");
	}
	
	public static File getDNBundleHome(Configuration conf) {
		File splunk_home = SplunkMR.getDNSplunkHome(conf);
		return FileUtils.getFile(splunk_home, "var", "run", "searchpeers");
	}
	
	public static String getDNBundlePath(Configuration conf) {
		String bundlePath = conf.get(SplunkMR.CONF_BUNDLE_PATH, null); 		
		// With no bundle configured, the literal "$SPLUNK_HOME/etc" is returned. Otherwise the
		// result is the unpacked directory, so a bundle /tmp/abc.bundle maps to <searchpeers>/abc.
		if(bundlePath == null) return "$SPLUNK_HOME/etc";

        File bundleHome = getDNBundleHome(conf);
        String bundleFileName = new File(bundlePath).getName();
        return new File(bundleHome, getBundleDirName(bundleFileName)).getAbsolutePath().toString();
	}
	
	// parse bundle name from bundle path, remove ".bundle" suffix.
	public static String getBundleDirName(String bundleName) {
		// Rejects any name without the suffix: "abc.tar" throws IllegalArgumentException, while
		// "abc.bundle" yields "abc".
		if(!bundleName.endsWith(BUNDLE_SUFFIX)) {
			throw new IllegalArgumentException("Invalid bundle name=" + bundleName + ", bundle name must end with suffix=" + BUNDLE_SUFFIX+".");
		}
		
		return bundleName.substring(0, bundleName.length()-BUNDLE_SUFFIX.length());
	}
	
	public void execute(Configuration conf, Map<String, Object> args, SearchOutputStream out) throws IOException {
		// copy it to HDFS bundles directory.
		FileSystem fs = FileSystem.get(conf);
		File localFile = null;
		// A bundle path given in args takes precedence over the configured one. The remote file
		// keeps the local file's name.
		if(args.containsKey(SplunkMR.CONF_BUNDLE_PATH)) {
			localFile = new File(args.get(SplunkMR.CONF_BUNDLE_PATH).toString());
		} else {
			localFile = new File(conf.get(SplunkMR.CONF_BUNDLE_PATH));
		}
		
		Path remoteDir = getHDFSBundleDir(conf);
		Path remoteFile = fs.makeQualified(new Path(remoteDir, localFile.getName()));
		
		SetupCommandHandler.copyLocalFileToHdfsWithFailureMessage(conf, localFile, remoteFile, out, "Bundle replication failed to copy bundles to HDFS.");
	}
	
	public static void handleSetupOnSearch(Configuration conf, Map<String, Object> args) throws IOException, InterruptedException {
		// Does nothing unless the setup-on-search setting parses as true; an absent value counts
		// as false.
		if(!StrUtil.parseBoolean(conf.get(SplunkMR.CONF_SETUP_ONSEARCH), false)) return;

		String bundlePath = conf.get(SplunkMR.CONF_BUNDLE_PATH);
		if(bundlePath == null || bundlePath.isEmpty()) {
			gLogger.info("Cannot do bundle replication without the following conf arg specified: " + SplunkMR.CONF_BUNDLE_PATH);
			return;
		}

		FileSystem fs = FileSystem.get(conf);

		Path hdfsBundlesHome = getHDFSBundleDir(conf);
		File localBundle = new File(bundlePath);
		if(!localBundle.exists()) throw new IOException(String.format("Local bundle path=%s, does not exist.", localBundle));
		Path hdfsBundle = new Path(hdfsBundlesHome, localBundle.getName());
		// If a bundle of the same name is already in HDFS, it is not copied again and no pruning
		// happens.
		if(fs.exists(hdfsBundle)) return;

		BundleReplicationCommandHandler bch = new BundleReplicationCommandHandler();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// execute writes into an in-memory buffer that is then dropped, so nothing it writes to
		// the stream is forwarded.
		SearchOutputStream out = new SearchOutputStream(buf);
		gLogger.info("running bundle setup ...");
		bch.execute(conf, args, out);
		gLogger.info("running bundle setup ... done");
		// Pruning runs only after a copy and keeps the newest four HDFS bundles.
		reapHDFSBundles(conf);
	}
	
	/**
	 * 
	 * @param conf
	 * @return whether this call actually copies/installs the bundle.
	 * @throws IOException
	 */
	public static boolean setupBundle(Configuration conf) throws IOException, InterruptedException { 
		if(conf.get(SplunkMR.CONF_BUNDLE_PATH, null) == null) return false; // no bundle defined.
		
        String bundleFileName = new File(conf.get(SplunkMR.CONF_BUNDLE_PATH)).getName();
        String bundleDirName = getBundleDirName(bundleFileName);
		File bundleHome = getDNBundleHome(conf);
		File bundlePath = new File(bundleHome, bundleFileName);
		File bundleInstalled = new File(bundleHome, bundleFileName + ".installed");
		// The .installed marker means an earlier task finished both the download and the
		// unpacking.
		if(bundleInstalled.exists()) return false; // already installed.  
		
		// First task on this node to detect this will copy the bundle from HDFS and install it.
		bundlePath.getParentFile().mkdirs();
		// createNewFile is atomic, so the archive path acts as a per-node lock. Only one of the
		// tasks racing here creates it and performs the install; the others wait.
		boolean created = bundlePath.createNewFile();
		if(!created) {
			
			// This is not the first task on this node.  Wait for the first task to finish downloading the bundle.
			gLogger.info("waiting for another task to copy and install bundle=" + bundlePath);

			// wait for 20 seconds for other task to finish
			long startTime = System.currentTimeMillis();
			long maxWait = 20*1000;
			// Polls every 100 ms for up to 20 s. If the installing task fails it writes no marker,
			// so the waiting tasks time out with an IOException.
			while(!bundleInstalled.exists() && System.currentTimeMillis()-startTime < maxWait) {
				Thread.sleep(100);
			}
			
			if(!bundleInstalled.exists()) {
				throw new IOException("Timed out while waiting for bundle=" + bundlePath + " to be installed.");
			}
			
			gLogger.info("finished waiting for another task to copy and install bundle=" + bundlePath);
			return false;
		}
		
		try {
			// Rechecked after taking the lock, because a task that finished between the two checks
			// has already deleted its lock file.
			if(bundleInstalled.exists()) return false; // another task finished the install since the check above
			// download and expand bundle
			FileSystem fs = FileSystem.get(conf);
			Path hdfsBundlesHome = getHDFSBundleDir(conf);
			Path remoteBundle = new Path(hdfsBundlesHome, bundleFileName);
			if(!fs.exists(remoteBundle)) throw new IOException("Bundle does not exist in HDFS, path=" + remoteBundle.toUri() + ".");
			gLogger.info("copying src=" + remoteBundle.toUri() + ", dst=" + bundlePath);
			FileUtil.copy(fs, remoteBundle, bundlePath, false, conf); // download bundle
			
			{
	        	// untar into a temporary dir, then rename it to the bundle dir
	        	gLogger.info("installing bundle="+bundlePath);
	        	String tmpBundleDirName = bundleDirName+".tmp";
	        	File tmpBundleDir = new File(bundleHome, tmpBundleDirName);
	        	tmpBundleDir.mkdirs();
	        	// tar runs with bundleHome as its working directory, so the relative -C target
	        	// resolves to the .tmp directory inside it. A non-zero exit aborts the install.
	        	ProcessBuilder pb = new ProcessBuilder("tar", "-C", tmpBundleDirName, "-xf", bundlePath.toString());
	        	pb.directory(bundleHome);
	        	Process p = pb.start();
	        	int rv = p.waitFor();
	        	if(rv != 0) {
	        		throw new IOException("Failed to install bundle, rv=" + rv + ".");
	        	}

	        	File bundleDir = new File(bundleHome, bundleDirName);
	        	// Because extraction goes into a .tmp name first, the final directory name appears
	        	// only after extraction has succeeded.
	        	if(!tmpBundleDir.renameTo(bundleDir)) {
	        		throw new IOException("Failed to rename src="+tmpBundleDir+" to dst="+bundleDir+".");
	        	}
	        	
        		// The marker is written last, after the rename, so waiting tasks proceed only on a
        		// complete install.
        		bundleInstalled.createNewFile();
	        }

			// clean up
		} finally {
			// The archive, which is also the lock, is deleted whether the install succeeded or
			// failed. With no marker written, a later call can try again.
			bundlePath.delete();
		}
		
		gLogger.info("finished copying and installing bundle=" + bundlePath);
		
		return true;
	}

	/**
	 * When there are at least 10 entries, delete all but the 9 newest
	 * that have a modification time older than 1 day.
	 * @param conf
	 */
	public static void reapDNBundles(Configuration conf) throws IOException, InterruptedException {
        File bundleHome = getDNBundleHome(conf);
        if(!bundleHome.isDirectory()) return;
               
        File[] files = bundleHome.listFiles();
        if(files == null || files.length < 10) return;

        // sort by date mod descending
        Arrays.sort(files, new AbstractComparator<File>() {
			// Sorts newest first: returning 1 when o1 is older moves later modification times to
			// the front.
			public int compare(File o1, File o2) {
                long m1 = o1.lastModified();
                long m2 = o2.lastModified();
                if (m1 < m2) return 1;
                if (m2 < m1) return -1;
				return 0;
			}
		});
        
        long reap_time = System.currentTimeMillis()-86400*1000; // 1 day ago in millis
        // Indices 0 to 8 are kept regardless of age, so with 12 entries only the three oldest are
        // candidates. Every kind of entry counts toward the total, including .installed markers
        // and unpacked directories.
        for(int i=9;i<files.length;i++) {
        	try {
	            File f = files[i];
	            if (f.lastModified() < reap_time) {
	            	gLogger.info("deleting bundle path=" + f);
	                FileUtils.deleteQuietly(f);
	            }
        	} catch (Exception ignore) {};
        }
        
	}

	/**
	 * When there are at least 5 bundles, delete all but the 4 newest.
	 * @param conf
	 */
	public static void reapHDFSBundles(Configuration conf) throws IOException, InterruptedException {
        FileSystem fs = FileSystem.get(conf);
        Path hdfsBundlesHome = getHDFSBundleDir(conf);
        // Only names ending in .bundle are listed, so other files neither count toward the limit
        // nor get deleted.
        FileStatus[] bundles = fs.listStatus(hdfsBundlesHome, new RegexPathFilter("\\.bundle$"));
        
        int maxBundles = 5;
        if(bundles == null || bundles.length < maxBundles) return;
        
        // sort by date mod descending
        Arrays.sort(bundles, new AbstractComparator<FileStatus>() {
        	@Override
            public int compare(FileStatus o1, FileStatus o2) {
                long m1 = o1.getModificationTime();
                long m2 = o2.getModificationTime();
                if (m1 < m2) return 1;
                if (m2 < m1) return -1;
				return 0;
			}
		});
        
        // Starting at index maxBundles-1 keeps indices 0 to 3, so with 7 bundles the 3 oldest are
        // deleted. Deletion is non-recursive, and a delete that throws is skipped.
        for(int i=maxBundles-1;i<bundles.length;i++) {
        	try {
	            FileStatus f = bundles[i];
	            fs.delete(f.getPath(), false);
	            gLogger.info("Deleted HDFS bundle="+f.getPath());
        	} catch (Exception ignore) {};
        }
	}
}
