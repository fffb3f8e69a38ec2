package com.splunk.mr;

import com.splunk.io.SearchOutputStream;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Runs one action of a request (search, searchpipe, setup, bundle-replication) and answers on out.
 */
public interface CommandHandler {

    /**
     * Implementations may throw any exception; conf and args belong to one request.
     */
    public void execute(Configuration conf, Map<String, Object> args, SearchOutputStream out) throws Exception;
}
