package com.splunk.mr.input;

import java.util.Map;

import org.apache.hadoop.fs.FileStatus;

/**
 * A file status with the input it was listed for, the fields extracted from its path, its bucket
 * and the time range its events fall in (0 and Long.MAX_VALUE when unknown).
 */
public class FileStatusExt extends FileStatus {

    private String _inputId;
    private Map<String, String> _fields;
    /**
     * These defaults mark the time range as unknown: it then covers every time.
     */
    private long _earliestTime = 0;
    private long _latestTime = Long.MAX_VALUE;
    /**
     * Stays null until setBucketId is called.
     */
    private String _bucketId = null;

    /**
     * Copies the base status field by field. The fields map is kept as given, so later changes to
     * it show through getFields().
     */
    public FileStatusExt(FileStatus status, String inputId, Map<String, String> fields) {
        super(status.getLen(), status.isDir(), status.getReplication(), status.getBlockSize(),
                status.getModificationTime(), status.getAccessTime(), status.getPermission(),
                status.getOwner(), status.getGroup(), status.getPath());
        _inputId = inputId;
        _fields = fields;
    }

    public String getInputId() {
        return _inputId;
    }

    public Map<String, String> getFields() {
        return _fields;
    }

    public long getEarliestTime() {
        return _earliestTime;
    }

    public void setEarliestTime(long et) {
        _earliestTime = et;
    }

    public long getLatestTime() {
        return _latestTime;
    }

    public void setLatestTime(long lt) {
        _latestTime = lt;
    }

    public String getBucketId() {
        return _bucketId;
    }

    public void setBucketId(String bucketId) {
        _bucketId = bucketId;
    }
}
