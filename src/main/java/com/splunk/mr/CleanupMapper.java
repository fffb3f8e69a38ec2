package com.splunk.mr;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;

/**
 * Runs once on each node (see CleanupInputFormat) and deletes the dir in splunk.home.datanode,
 * failing the task when it cannot.
 */
public class CleanupMapper extends Mapper<Text, Text, Text, Text>
{
  private static Logger gLogger = Logger.getLogger(CleanupMapper.class);

  @Override
  protected void map(Text key, Text value, Context context) throws IOException, InterruptedException
  {
    // An unset CONF_DN_HOME gives a null path, and new File then throws NullPointerException.
    File dnHome = new File(context.getConfiguration().get(SplunkMR.CONF_DN_HOME));
    gLogger.info("deleting dir=" + dnHome + " on host=" + SplunkMR.HOSTNAME);
    // A false return becomes an IOException so the task fails instead of reporting success.
    if (!FileUtil.fullyDelete(dnHome)) {
      throw new IOException("Failed to delete dir=" + dnHome + " on host=" + SplunkMR.HOSTNAME);
    }
  }
}
