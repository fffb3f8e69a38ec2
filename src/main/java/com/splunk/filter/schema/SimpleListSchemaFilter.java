package com.splunk.filter.schema;

import com.splunk.util.WildcardList;

import java.util.List;

/**
 * Simple list-based filter. List of single fields could be handled.
 * 
 */
public class SimpleListSchemaFilter <F> extends BaseSchemaFilter <List<F>, F> {

    @Override
    public List<F> createSchema(List<F> fields) {
        return fields;
    }

    /**
     * Passes matchAllNoFiltering false, so even a match-all list runs the per-field filter and any
     * side state like readColumns is filled.
     */
    @Override
    public List<F> filter(List<F> schema, WildcardList requiredFields) {
        return filter(schema, requiredFields, false, false);
    }
}
