/*
 * Plugs the JSON converters into Parquet's reader: init chooses the columns to read, and
 * prepareForRead builds a record converter over exactly that requested schema.
 */
package com.splunk.datasource.parquet.read;

import com.splunk.datasource.parquet.converter.Group;
import com.splunk.datasource.parquet.converter.JsonRecordConverter;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

import parquet.hadoop.api.ReadSupport;
import parquet.io.api.RecordMaterializer;
import parquet.schema.MessageType;

/**
 * Read support materializing parquet records as {@link Group} instances.
 *
 */
public class JsonReadSupport extends ReadSupport<Group> {
    private static Logger gLogger = Logger.getLogger(JsonReadSupport.class);
	
	@Override
	public ReadContext init(Configuration conf,
			Map<String, String> keyValueMetaData, MessageType fileSchema) {
        // An optional projection in Parquet's schema syntax; getSchemaForRead returns the full
        // file schema when the key is unset.
        String partialSchemaString = conf.get("parquet.read.schema");
        final MessageType requestedProjection = getSchemaForRead(fileSchema, partialSchemaString);
        return new ReadContext(requestedProjection);
	}

	@Override
	public RecordMaterializer<Group> prepareForRead(Configuration conf, Map<String, String> keyValueMetaData,
			MessageType fileSchema, ReadContext readContext) {
        String style = conf.get("parquet.read.style", "");
        if (style.equals("hive") || style.equals("pig") || style.equals("avro")) {
        }

		// The read style setting does not change the converter; every style gets the same
		// JsonRecordConverter.
		return new JsonRecordConverter(readContext.getRequestedSchema());
	}

}
