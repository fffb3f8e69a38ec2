/*
 * Stores Serializable objects as files in one directory, keyed by string, with entries expiring by
 * file modification time after a TTL. put serializes into a uniquely named temporary file and
 * renames it into place; get deserializes, and deletes entries that are expired or unreadable.
 * maintenance sweeps expired files from the directory, at most once per TTL period. Keys made only
 * of safe characters become file names directly, while all others are replaced by their MD5
 * digest.
 */
package com.splunk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.MD5Hash;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileBasedCache {
    private static Logger gLogger = LogManager.getLogger(FileBasedCache.class);

    File _baseDir;
    long _ttl;
    /**
     * Starting at 0 makes the constructor's first maintenance call sweep the directory.
     */
    long _last_maint = 0;
    String _ext;

    /**
     * @param dir
     *            Local directory to store cached files
     * @param ext
     *            File name extension of cached files
     * @param ttl_ms
     *            Non-negative number of milliseconds until cache entries
     *            auto-expire
     */
    public FileBasedCache(File dir, String ext, long ttl_ms) {
        _baseDir = dir;
        _ttl = ttl_ms;
        _baseDir.mkdirs();
        _ext = ext;
        maintenance();
    }

    /**
     * createNewFile creates the file only if the name is free, so the loop tries fileName.0.tmp,
     * fileName.1.tmp and so on until one is claimed, and concurrent writers get distinct files.
     * Names end in .tmp, so the sweep skips them unless _ext is ".tmp".
     */
    private File createTmpCacheFile(File dir, String fileName) throws IOException {
        int i = 0;
        File f = null;

        dir.mkdirs();
        
        do {
            f = new File(dir, fileName + "." + i++ + ".tmp");
        } while (!f.createNewFile());

        return f;
    }

    /**
     * One or more letters, digits, '-', '_' or '.'; an empty key does not match and is hashed.
     */
    static final Pattern SAFE_FS_CHARS = Pattern.compile("^[a-zA-Z0-9\\-_.]+$");

    private String getCacheFilename(String key) {
        if (SAFE_FS_CHARS.matcher(key).matches()) {
            return key + _ext;
        } else {
            // Hashing keeps keys with separators or other special characters from becoming paths
            // outside _baseDir.
            return MD5Hash.digest(key) + _ext;
        }
    }

    /**
     * @param key
     * @param object
     * @return whether the object was successfully stored in the cache
     */
    public boolean put(String key, Serializable object) {
        boolean result = false;
        ObjectOutputStream out = null;
        File tmpFile = null;

        try {
            String fileName = getCacheFilename(key);
            tmpFile = createTmpCacheFile(_baseDir, fileName);
            out = new ObjectOutputStream(new FileOutputStream(tmpFile));
            out.writeObject(object);
            out.close();
            // The result of the rename is what put returns; a failed rename leaves result false.
            result = tmpFile.renameTo(new File(_baseDir, fileName));
        } catch (IOException e) {
            gLogger.warn("Failed to store object in cache, key=" + key, e);
        } finally {
            IOUtils.closeQuietly(out);
            if (tmpFile != null) {
                // After a successful rename the temp path no longer exists and this does nothing;
                // after a failure it removes the partial file.
                tmpFile.delete();
            }
            // Called on every put, but the sweep itself runs only when a TTL period has passed
            // since the last one.
            maintenance();
        }
        return result;
    }

    private boolean isCacheExpired(File f) {
        // E.g. with a ttl of 60000, a file last written 61 seconds ago is expired and one written
        // 59 seconds ago is not.
        return f.lastModified() < (System.currentTimeMillis() - _ttl);
    }

    public Object get(String key) {
        // Sanitize filename in case it contains /, \0, etc.
        File f = new File(_baseDir, getCacheFilename(key));
        if (!f.exists() || !f.isFile())
            return null;

        // Expired entries are removed lazily on read as well as by the sweep.
        if (isCacheExpired(f)) {
            f.delete();
            return null;
        }

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(f));
            return in.readObject();
        } catch (Exception e) {
            // Any failure, such as a truncated file or an unknown class, deletes the entry, so the
            // next get misses without retrying the bad file.
            gLogger.warn("Failed to read cluster description from cache. Deleting, file=" + f, e);
            f.delete();
        } finally {
            IOUtils.closeQuietly(in);
        }
        return null;
    }

    private void maintenance() {
        try {
            // Throttles the directory scan to once per TTL period.
            if (_last_maint < System.currentTimeMillis() - _ttl) {
                for (File f : _baseDir.listFiles()) {
                    // Only files with the cache extension are checked, so other files in the
                    // directory are left alone.
                    if (f.isFile() && f.getName().endsWith(_ext) && isCacheExpired(f))
                        f.delete();
                }
                _last_maint = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // Don't care what went wrong here
        }
    }
}
