/*
 * Fetches one cluster status snapshot through a JobClient in getInstance and answers every getter
 * from that snapshot, so the counts never change after the object is created.
 */
package com.splunk.mr;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.ClusterStatus;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;

/**
 * Size and load of the Hadoop cluster, read once from the job client's cluster status.
 */
public class ClusterInfo {

    private final ClusterStatus _status;

    private ClusterInfo(ClusterStatus status) {
        _status = status;
    }

    public static ClusterInfo getInstance(Configuration conf) throws IOException {
        JobClient jc = new JobClient(new JobConf(conf));
        try {
            return new ClusterInfo(jc.getClusterStatus());
        } finally {
            // The client is closed even when getClusterStatus throws; the getters only read the
            // status object kept in _status.
            jc.close();
        }
    }

    public int getTaskTrackers() {
        return _status.getTaskTrackers();
    }

    /**
     * Running map tasks at snapshot time; getMaxMapTasks gives the cluster's map task capacity.
     */
    public int getMapTasks() {
        return _status.getMapTasks();
    }

    public int getMaxMapTasks() {
        return _status.getMaxMapTasks();
    }

    public int getReduceTasks() {
        return _status.getReduceTasks();
    }

    public int getMaxReduceTasks() {
        return _status.getMaxReduceTasks();
    }
}
