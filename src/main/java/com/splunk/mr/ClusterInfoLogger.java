/*
 * Gathers a one-time snapshot of Hadoop cluster capacity on a background daemon thread, logs it,
 * and reports the same numbers to splunkd. The constructor copies the configuration, reads the
 * splunkd URI from the search info map, and can start the thread itself. run() gets the figures
 * from ClusterInfo, logs them, then hands them to auditToSplunkd, which issues an HTTP GET and
 * throws the response away.
 */
package com.splunk.mr;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class ClusterInfoLogger extends Thread {
	private static Logger gLogger = Logger
			.getLogger(ClusterInfoLogger.class);

	
	//
	// Configuration properties: these are properties used by the class itself
	// (as opposed to those that we read to configure inputs etc).
	//
	protected Configuration _conf = null;
	protected String _splunkd_uri = null;
	
	
	
	public ClusterInfoLogger(Configuration conf,
			Map<String,Object> searchInfo,
			boolean autoStart) {
		// The copy means later changes to the caller's Configuration cannot affect what this
		// thread reads.
		_conf = new Configuration(conf);
		
		setName("ClusterInfoLogger");
		// A missing key becomes the string "null" rather than null, and the startsWith("http")
		// check in auditToSplunkd then rejects it.
		_splunkd_uri = String.valueOf(searchInfo.get("_splunkd_uri"));
		setDaemon(true);
		
		if (autoStart)
			start();		
	}
	
	private void auditToSplunkd(ClusterInfo cs) {
		InputStream httpIn = null;
		
		try {
			// With no usable HTTP base URI, the audit is skipped without any error.
			if ((_splunkd_uri == null) || (!_splunkd_uri.startsWith("http")))
				return;
			
			String url = String.format("%s/services/audit/hunk?search_id=%s&provider=%s&tasktrackers=%d&map_inuse=%d&map_slots=%d&reduce_inuse=%d&reduce_slots=%d",
					_splunkd_uri,
					_conf.get(SplunkMR.CONF_SEARCH_ID,"NULL"),
					_conf.get(SplunkMR.CONF_PROVIDER),
					cs.getTaskTrackers(),
					cs.getMapTasks(),cs.getMaxMapTasks(),
					cs.getReduceTasks(),cs.getMaxReduceTasks()
					);
			
			URLConnection con = new URL(url).openConnection();
			con.connect();
		
			httpIn = con.getInputStream();	//Connect
			// The body is read to the end and discarded so that the request completes.
			IOUtils.copy(httpIn,new NullOutputStream());
		} catch (Exception e) {
			//ignore the exception if we fail to call splunkd.
		} finally {
			// This runs even after a failure, and it tolerates httpIn still being null.
			IOUtils.closeQuietly(httpIn);
		}
	}
	
	@Override
	public void run() {
		yield();
		
		
		try {
			ClusterInfo cs = ClusterInfo.getInstance(_conf);
			
			String msg = String.format("Hadoop cluster spec: provider=%s, tasktrackers=%d, map_inuse=%d, map_slots=%d, reduce_inuse=%d, reduce_slots=%d\n",
					_conf.get(SplunkMR.CONF_PROVIDER),
					cs.getTaskTrackers(),
					cs.getMapTasks(),cs.getMaxMapTasks(),
					cs.getReduceTasks(),cs.getMaxReduceTasks()
					);
			
			gLogger.info(msg);
			auditToSplunkd(cs);
		} catch (Exception e) {
			gLogger.warn("Exception thrown while logging cluster info",e);
		}						
	}
}
