package com.splunk.mr;

import com.splunk.io.SearchOutputStream;
import com.splunk.mr.packaging.SplunkManifestPackager;
import com.splunk.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class SetupCommandHandler
        implements CommandHandler {

    private final static Logger gLogger = Logger.getLogger(SetupCommandHandler.class);

    public static final String INSTALLED_SUFFIX = ".installed";

    /**
     * Gets the hdfs location where the Splunk packages are located.
     */
    public static Path getHDFSSplunkPackages(Configuration conf) {
        return new Path(SplunkMR.getHDFSSplunkHome(conf), "packages");
    }

    /**
     * Copies a local file to HDFS
     * @param conf - the Configuration
     * @param localFile - the local file to copy
     * @param remoteFile - the remote place to copy to
     * @param out - receives the response header
     * @param failureMessage - failureMessage if the file fails to copy
     * @throws IOException
     */
    public static void copyLocalFileToHdfsWithFailureMessage(Configuration conf, File localFile, Path remoteFile,
                                                       SearchOutputStream out, String failureMessage) throws IOException {
        String message = failureMessage + " Local file=" + localFile + ", to remote file=" + remoteFile;

        try {
            // Both a non-zero return and a thrown IOException end up as one IOException that
            // carries the failure message.
            if (copyLocalFileToHdfs(conf, localFile, remoteFile, out) != 0) {
                throw new IOException(message);
            }
        } catch (IOException e) {
            throw new IOException(message + ", cause=" + e.getMessage());
        }
    }

    /**
     * Copies a file from a local file system to HDFS.
     * 
     * @return 0 on success
     * @throws IOException
     */
    static int copyLocalFileToHdfs(Configuration conf, File localFile, Path remoteFile, 
                                                                    SearchOutputStream out) throws IOException {

        // -2 stays the result unless a copy succeeds or the file already exists. It is what the
        // finally block reports as "failed".
        int rv = -2;
        String message = "null";

        try {
            FileSystem fs = FileSystem.get(conf);
            Path remoteDir = remoteFile.getParent();

            // TODO: if local file and md5s differ, what should happen?

            // does file exist in HDFS
            if (fs.exists(remoteFile)) {
                // An existing remote file counts as success without comparing contents.
                message = "Remote package already exists: uri=" + remoteFile.toUri();
                rv = 0;

            } else {

                // setup
                if (!fs.exists(remoteDir))
                    fs.mkdirs(remoteDir);

                // copy
                gLogger.info(String.format("Copying src=%s to dst=%s", localFile, remoteFile.toUri()));
                // Writing to a randomly named temporary file and then renaming it means the final
                // path only ever appears with the whole file. This keeps concurrent copies from
                // writing to the same temporary file.
                Path remoteTmpFile = fs.makeQualified(new Path(remoteDir, localFile.getName() + "."
                        + new Random().nextInt(1234567) + ".tmp"));
                long elapsed = System.currentTimeMillis();
                try {
                    FileUtil.copy(localFile, fs, remoteTmpFile, false, conf);
                    if (!fs.rename(remoteTmpFile, remoteFile)) {
                        // Another copy renamed its file first; this copy's temporary file goes.
                        fs.delete(remoteTmpFile, false);
                        if (!fs.exists(remoteFile))
                            throw new IOException("Failed to rename src=" + remoteTmpFile + " to dst=" + remoteFile);
                    }
                    elapsed = System.currentTimeMillis() - elapsed;                    
                    message = String.format("Copied src=%s, dst=%s, size=%d, elapsed_ms=%d",
                                     localFile, remoteFile, localFile.length(), elapsed);
                    rv = 0;
                } catch (IOException e) {
                    // The partial temporary file is removed before the error is passed on.
                    fs.delete(remoteTmpFile, false);
                    throw e;
                }
            }

        } catch (IOException e) {
            message = e.getMessage();
            gLogger.error(message, e);
            throw e;

        } finally {

            // A response header is written on success, on an existing file, and on failure alike.
            // Errors while writing it are only logged, so they never hide the original exception.
            Map<String, Object> response = new HashMap<String, Object>();
            out.setStreamType("response");
            response.put("status", (rv == 0 ? "success" : "failed"));
            response.put("message", message);
            try {
                out.addHeader(response);
                out.writeHeader();
            } catch (Exception e) {
                gLogger.error(message, e);
            }
        }

        return rv;
    }

    public void execute(Configuration conf, Map<String, Object> args, SearchOutputStream out) throws IOException {

        FileSystem fs = FileSystem.get(conf);

        // copy tar.gz to hdfs
        File localFile = new File(conf.get(SplunkMR.CONF_SETUP_PACKAGE));

        // generate local package if it is a package file name
        if (!localFile.exists()) {
            // A package is built only when the configured path is the packager's own package file.
            // Any other missing path falls through to the error below.
            createLocalPackageIfConfiguredToDoSo(conf, localFile);
        }

        // yes, this assumes there *is* in fact a local Splunk package
        if (!localFile.exists()) {
            throw new IOException(String.format("Local Splunk package does not exist, path=%s", localFile) + ".");
        }

        Path remoteDir = getHDFSSplunkPackages(conf);
        Path remoteFile = fs.makeQualified(new Path(remoteDir, localFile.getName()));

        copyLocalFileToHdfsWithFailureMessage(conf, localFile, remoteFile, out, "Splunk setup failed to copy package to HDFS.");
    }

    /**
     * Creates a fresh local package if localFile matches a local package name created by the local
     * packaging tool
     * @param conf        the configuration
     * @param localFile   the local file
     */
    private void createLocalPackageIfConfiguredToDoSo(Configuration conf, File localFile) {
        String splunkHome = SplunkMR.getSHSplunkHome(conf);

        File packageFile = SplunkManifestPackager.getPackageFile(splunkHome);

        if (localFile.getAbsolutePath().equals(packageFile.getAbsolutePath())) {
            SplunkManifestPackager.create(splunkHome).ensurePackage(packageFile);
        }
    }

    public static void handleSetupOnSearch(Configuration conf, Map<String, Object> args) throws IOException {

        // This does nothing unless setup-on-search is enabled and the package is not yet in HDFS.
        if (StrUtil.parseBoolean(conf.get(SplunkMR.CONF_SETUP_ONSEARCH), false) == false)
            return;

        FileSystem fs = FileSystem.get(conf);
        Path hdfsPackagesHome = getHDFSSplunkPackages(conf);
        File localPackage = new File(conf.get(SplunkMR.CONF_SETUP_PACKAGE));
        Path hdfsPackage = new Path(hdfsPackagesHome, localPackage.getName());

        if (fs.exists(hdfsPackage))
            return;

        SetupCommandHandler sch = new SetupCommandHandler();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The response goes to an in-memory buffer that is never read; only exceptions from
        // execute reach the caller.
        SearchOutputStream out = new SearchOutputStream(buf);

        gLogger.info("running splunk setup ...");

        // throw if an exception occurs
        sch.execute(conf, args, out);

        // next call to fs.exists(hdfsPackage) will pass
        gLogger.info("running splunk setup ... done");
    }

    public static void setupSplunk(Configuration conf) throws IOException, InterruptedException {

        File splunk_home = SplunkMR.getDNSplunkHome(conf);
        File splunk_parent = splunk_home.getParentFile();

        if (!splunk_parent.exists())
            splunk_parent.mkdirs();

        // check if package is already installed
        String packageName = new File(conf.get(SplunkMR.CONF_SETUP_PACKAGE)).getName();
        File localPackage = new File(splunk_parent, packageName);
        File localPackageInstalled = new File(localPackage.toString() + INSTALLED_SUFFIX);

        if (localPackageInstalled.exists())
            return;

        // attempt to create local package file
        boolean created = localPackage.createNewFile();

        if (created == false) {
            // this branch executes when some other task is copying the Splunk tarball;
            // wait here for its .installed marker instead of just the file's existence

            gLogger.info("waiting for another task to copy and install dst=" + localPackage);
            long startTime = System.currentTimeMillis();
            // Waiting tasks poll every 100 ms for up to 20 seconds. The wait is on the marker, not
            // the package file, because the package file exists from the start.
            long maxWait = 20 * 1000;
            while (localPackageInstalled.exists() == false && (System.currentTimeMillis() - startTime < maxWait)) {
                Thread.sleep(100);
            }
            if (localPackageInstalled.exists() == false)
                throw new IOException("Splunk timed out while waiting for package=" + localPackage + " to be installed.");

            gLogger.info("finished waiting for another task to copy and install dst=" + localPackage);
            return;
        }

        try {
            if (localPackageInstalled.exists())
                return; // another task finished the install since the check above

            FileSystem fs = FileSystem.get(conf);
            Path remotePackage = new Path(getHDFSSplunkPackages(conf), packageName);

            if (!fs.exists(remotePackage))
                throw new IOException("Splunk package does not exist in HDFS, path=" + remotePackage.toUri() + ".");

            // copy package to local dir
            gLogger.info("copying src=" + remotePackage.toUri() + ", dst=" + localPackage);
            FileUtil.copy(fs, remotePackage, localPackage, false, conf);

            // extract it
            gLogger.info("installing package=" + localPackage);
            // -m sets extracted files' modification times to now, not the times stored in the
            // archive. Output is merged into one stream and drained so the child cannot block on a
            // full pipe.
            ProcessBuilder pb = new ProcessBuilder("tar", "-xmf", localPackage.toString());
            pb.directory(splunk_parent);
            pb.redirectErrorStream(true);
            Process p = pb.start();

            IOUtils.copy(p.getInputStream(), new NullOutputStream());
            int rv = p.waitFor();
            if (rv != 0)
                throw new IOException("Failed to install splunk package, rv=" + rv + ", path=" + localPackage);

            // The marker is created only after tar exits with 0, so waiting tasks never see a
            // half-installed package.
            localPackageInstalled.createNewFile();

        } finally {
            // The downloaded archive is deleted in every case, even after a failure. A failed
            // install therefore leaves no package file, and the next task can try again.
            localPackage.delete();
        }
        gLogger.info("finished copying and installing package=" + localPackage);

        cleanupToDeleteDnHomeDirs(splunk_parent);
    }

    /**
     * Deletes the .installed markers under the data node homes' parent that are older than 30
     * days, so the next task installs that package afresh.
     */
    public static void cleanupToDeleteDnHomeDirs(File splunk_parent) {
        long maxTime = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        File[] files = splunk_parent.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(INSTALLED_SUFFIX) && file.lastModified() < maxTime) {
                    try {
                        FileUtil.fullyDelete(file);
                        gLogger.info("Deleted installed marker file=" + file);
                    } catch (Exception ignore) {}
                }
            }
        }
    }
}
