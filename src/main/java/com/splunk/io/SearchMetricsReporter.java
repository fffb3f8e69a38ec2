package com.splunk.io;

/**
 * Callback for reporting messages, counter and timing metrics, and named links during a search,
 * with a settable prefix for metric names.
 */
public interface SearchMetricsReporter {
	public void addMessage(String level, String message);
	public void addMessage(String level, Exception e);
	public void setMetricPrefix(String prefix);
	public void addCountMetric(String name, long input, long output);
	public void addMetric(String name, long elapsed_ms, long calls);
	public void addLink(String name, String url);
}
