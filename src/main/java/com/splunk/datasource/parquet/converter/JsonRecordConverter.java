/*
 * Builds the converter tree for the requested schema once and returns the root's group as each
 * record, which is whatever the root filled between its start() and end().
 */
package com.splunk.datasource.parquet.converter;

import parquet.io.api.GroupConverter;
import parquet.io.api.RecordMaterializer;
import parquet.schema.MessageType;

/**
 * Main class responsible of transforming parquet record to JSON representation.
 * 
 */
public class JsonRecordConverter extends RecordMaterializer<Group> {

	private JsonGroupConverter root;

	public JsonRecordConverter(MessageType schema) {
		root = new JsonGroupConverter(null, 0, schema);
	}

	@Override
	public Group getCurrentRecord() {
		return root.getCurrent();
	}

	@Override
	public GroupConverter getRootConverter() {
		return root;
	}

}
