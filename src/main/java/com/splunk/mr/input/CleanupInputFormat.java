/*
 * Builds a job that runs one map task per active task tracker. getSplits asks the cluster for its
 * live trackers and makes a zero-length split named after each host, with that host as the split's
 * location. Each split's reader yields a single record with a null key and value, so the mapper is
 * invoked exactly once per split.
 */
package com.splunk.mr.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.ClusterStatus;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;

public class CleanupInputFormat extends InputFormat<Text, Text> {
	private static Logger gLogger = Logger.getLogger(CleanupInputFormat.class);

	public CleanupInputFormat() {
	}

	@Override
	public RecordReader<Text, Text> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		return new RecordReader<Text, Text>() {
			boolean done = false;	

			@Override
			public void close() throws IOException {}

			@Override
			public Text getCurrentKey() throws IOException, InterruptedException {
				return null;
			}

			@Override
			public Text getCurrentValue() throws IOException, InterruptedException {
				return null;
			}

			@Override
			public float getProgress() throws IOException, InterruptedException {
				// Progress is binary: 0 before the single record is handed out and 1 after.
				return done ? 1.0f : 0.0f;
			}

			@Override
			public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
				//no-op
			}

			@Override
			public boolean nextKeyValue() throws IOException, InterruptedException {
				// The first call returns true and the second returns false.
				if (!done) {
					done = true;
					return true;
				}
				return false;
			}			
		};
	}

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
		List<InputSplit> splits = new ArrayList<InputSplit>();
		// The cast requires the job configuration to be a JobConf. The client is closed as soon as
		// the cluster status is fetched.
		JobClient jc = new JobClient((JobConf) context.getConfiguration());
		ClusterStatus status = jc.getClusterStatus(true);
		jc.close();
		Collection<String> activeTTs = status.getActiveTrackerNames();
		for (String tt : activeTTs) {
			// Tracker names take the form tracker_<host>:<rest>, so tracker_nodeA:xyz yields
			// nodeA.
			String serverName = tt.split(":")[0].split("_")[1];
			gLogger.info("Will run cleanup on: tracker_name="+serverName);
			// The host name doubles as the path, and listing it as the split location asks the
			// scheduler to place the task on that tracker.
			splits.add(new FileSplit(new Path(serverName), 0, 0, new String[] {serverName}));
		}
		return splits;
	}
}
