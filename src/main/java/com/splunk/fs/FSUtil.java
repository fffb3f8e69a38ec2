package com.splunk.fs;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

/**
 * File system helpers.
 */
public class FSUtil {

    /**
     * Copies a local file or directory into dst (into it, when dst is an existing directory); the
     * source stays.
     */
    public static boolean copy(File src, FileSystem dstFs, Path dst, Configuration conf, boolean overwrite) throws IOException {
        // deleteSource is false. With overwrite false, an existing destination file makes the copy
        // fail.
        return FileUtil.copy(FileSystem.getLocal(conf), new Path(src.getAbsolutePath()), dstFs, dst, false, overwrite, conf);
    }
}
