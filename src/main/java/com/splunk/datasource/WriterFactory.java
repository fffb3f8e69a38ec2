/*
 * Chooses and configures the columnar file writer for one output file from job configuration: the
 * format setting selects ORC or Parquet, and the shared block size, compression codec and, for ORC
 * only, bloom-filter columns are applied to that format's writer options before the writer is
 * built over the given path and fields.
 */
package com.splunk.datasource;

import com.splunk.datasource.hive.OrcWriter;
import com.splunk.datasource.parquet.ParquetWriter;
import com.splunk.mr.SplunkMR;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.CompressionKind;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

public class WriterFactory
{
    public static enum Format{
        orc, parquet
    }

    private static final Logger logger = LogManager.getLogger(WriterFactory.class);

    public static Writer getInstance(Configuration conf, Path file, List<Field> fields) throws IOException {
        String fileFormat = conf.get(SplunkMR.CONF_DATASOURCE_FORMAT, "orc");
        // Format names must match the lowercase constants exactly; any other value, such as "ORC",
        // makes valueOf throw IllegalArgumentException before a writer is made.
        Format format = Format.valueOf(fileFormat);
        String blockSize = conf.get("dfs.block.size");
        String codec = conf.get(SplunkMR.CONF_DATAMODEL_COMPRESSION_CODEC, "snappy");
        String bfColumns = conf.get(SplunkMR.CONF_DATAMODEL_BLOOMFILTER_COLUMNS);
        switch(format) {
            case parquet:
                ParquetWriter.WriterOptions options = new ParquetWriter.WriterOptions(conf);
                if(blockSize != null) {
                     // The same dfs.block.size value becomes the Parquet block size here and the
                     // ORC stripe size below; a non-numeric value throws NumberFormatException.
                     options.blockSize = Integer.parseInt(blockSize);
                }
                // The setting "uncompressed" is mapped by hand because it does not uppercase to
                // the ORC constant NONE; other names are uppercased, so "snappy" becomes SNAPPY in
                // either enum.
                if(codec.equals("uncompressed")) {
                    options.codecName = CompressionCodecName.UNCOMPRESSED;
                }
                else {
                    options.codecName = CompressionCodecName.valueOf(codec.toUpperCase());
                }
                return new ParquetWriter(file, fields, options);
            case orc:
            default:
                OrcFile.WriterOptions wo = OrcFile.writerOptions(conf);
                if(blockSize != null) {
                    wo.stripeSize(Integer.parseInt(blockSize));
                }
                if(codec.equals("uncompressed")) {
                    wo.compress(CompressionKind.NONE);
                }
                else {
                    wo.compress(CompressionKind.valueOf(codec.toUpperCase()));
                }
                if(bfColumns != null) {
                    try {
                        // Looked up by reflection so that an ORC library without
                        // bloomFilterColumns still works: any failure is logged and the writer is
                        // built without bloom filters.
                        Method m = wo.getClass().getMethod("bloomFilterColumns", String.class);
                        if(m != null) {
                            m.invoke(wo, bfColumns);
                            logger.info("set orc.bloom.filter.columns=" + bfColumns);
                        }
                    }
                    catch (Exception e) {
                        logger.error("Unable to set bloom filter columns", e);
                    }
                }
                return new OrcWriter(file, fields, wo);
        }
    }
}
