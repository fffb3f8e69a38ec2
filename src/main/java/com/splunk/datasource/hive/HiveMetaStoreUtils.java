/*
 * Gives access to a Hive metastore named by the configuration's metastore URIs: a client is
 * created once per URI, after a login check and optionally as the real user behind a proxy, and
 * cached for every later call. Table and partition lookups go through that cached client, default
 * a null database to "default", and turn metastore failures into RuntimeExceptions.
 */
package com.splunk.datasource.hive;

import com.splunk.mr.SplunkMR;
import com.splunk.util.SecurityUtil;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class HiveMetaStoreUtils
{
    /**
     * Clients keyed by the metastore URI string; entries are added only inside the synchronized
     * factory method and never removed.
     */
    private static Map<String, IMetaStoreClient> clientCache = new ConcurrentHashMap<String, IMetaStoreClient>(4);
    
    private static Logger gLogger = LogManager.getLogger(HiveMetaStoreUtils.class);

    public static synchronized IMetaStoreClient getHiveMetaStoreClient(Configuration conf) {
        String ms = conf.get(HiveConf.ConfVars.METASTOREURIS.toString());
        if(ms == null) {
            throw new RuntimeException("Failed to get Hive MetaStore Client, " + HiveConf.ConfVars.METASTOREURIS.toString() + " is missing!");
        }
        // The method is synchronized, so the check and the later put build one client per URI.
        if(clientCache.containsKey(ms)) {
            return clientCache.get(ms);
        }
        // Login is ensured only before the first client for a URI is built; a cached client skips
        // this step.
        SecurityUtil.ensureLogin(conf);
        HiveConf hconf = new HiveConf(conf, HiveMetaStoreUtils.class);
        IMetaStoreClient client = null;
        try {
            // With a proxy setting, the client is opened as the real user behind the current proxy
            // user rather than as the proxy user itself.
            if(SplunkMR.useProxy(hconf)) {
                client = UserGroupInformation.getCurrentUser().getRealUser().doAs(new PrivilegedExceptionAction<IMetaStoreClient>(){
                    @Override
                    public IMetaStoreClient run() throws MetaException {
                        return new HiveMetaStoreClient(hconf);
                     }
                });
            }
            else {
                client = new HiveMetaStoreClient(hconf);
            }
            clientCache.put(ms, client);
            return client;
        } catch(Exception e) {
            // A creation failure leaves the cache untouched, so the next call for the same URI
            // tries again.
            throw new RuntimeException("Failed to get Hive MetaStore Client:", e);
        }
    }

    public static Table getTable(Configuration conf, String dbName, String tableName) {
        IMetaStoreClient client = getHiveMetaStoreClient(conf);
        try {
            if(dbName == null) {
                dbName = "default";
            }
            return client.getTable(dbName, tableName);
        } catch(Exception e) {
            // An "Invalid method name" reply means the metastore does not know the call made by
            // this client, so a version-mismatch message replaces the raw error.
            if(e.getMessage() != null && e.getMessage().contains("Invalid method name")) {
                throw new RuntimeException("The Splunk Hive version is not compatible with the Hive version of the provider. "
                        + "For more information, please consult the Splunk Analytics for Hadoop manual.");
            }
            throw new RuntimeException("Failed to get Hive metadata for table [" + tableName + "] and db [" + dbName+"]:" + e.getMessage(), e);
        }
    }

    public static HivePartitionInfo getPartitionInfo(Configuration conf, String dbName,  String tableName) throws IOException, TException
    {
        IMetaStoreClient client = getHiveMetaStoreClient(conf);
        if(dbName == null) {
            dbName = "default";
        }

        List<String> pNames = null;
        try {
            // The limit of 1 asks for at most one partition name, so only that single partition is
            // fetched and described.
            pNames = client.listPartitionNames(dbName, tableName, (short)1);
        } catch (TException ex) {
            gLogger.error("Error listing partition names");
            // Only the message of the metastore error is kept in the RuntimeException; the
            // original exception is not attached.
            throw new RuntimeException ( ex.getMessage());
        }
        
        if (pNames != null && !pNames.isEmpty()) {
            List<Partition> partitions = null;
            try {
                partitions = client.getPartitionsByNames(dbName, tableName, pNames);
            } catch (TException ex) {
                gLogger.error("Error getting partition names");
                throw new RuntimeException ( ex.getMessage());
            }
            // Both "no partition names" and "names but no partition objects" return null rather
            // than throwing.
            if (partitions == null || partitions.isEmpty())
            {
                gLogger.debug("No partition found. dbName=" + dbName +", tableName="+ tableName);
                return null;
            }
            
            Partition p = partitions.get(0);

            // The location comes from the partition's storage descriptor, and the key-value spec
            // is parsed from the same partition name, so "p=1/q=a" gives the ordered map {p=1,
            // q=a}.
            String location = p.getSd().getLocation();
            
            //convert string to partition spec
            LinkedHashMap<String, String> kvs = Warehouse.makeSpecFromName(pNames.get(0));

            return new HivePartitionInfo(location, kvs);
        }
        else {
            gLogger.debug("No partition found. dbName=" + dbName +", tableName="+ tableName);
            return null;
        }
    }

    /**
     * Result of getPartitionInfo: the storage location of one partition and its partition keys
     * mapped to values in their order within the partition name.
     */
    public static class HivePartitionInfo {
        public final String location;
        public final LinkedHashMap<String, String> kvs;
        public HivePartitionInfo(String location, LinkedHashMap<String, String> kvs) {
            this.location = location;
            this.kvs = kvs;
        }
    }
}
