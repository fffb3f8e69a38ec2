package com.splunk.filter.schema;

import com.splunk.util.WildcardList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CSVSchemaFilter extends SimpleListSchemaFilter <String> {

    private boolean[] readColumns;

    public boolean[] readColumns() {
        return readColumns;
    }

    @Override
    public List<String> filter(List<String> schema, WildcardList requiredFields, boolean noMatchReturnAll, boolean matchAllNoFiltering) {
        // Sized to the full column list; entry i becomes true when column i matches, and every
        // entry when the whole schema comes back unfiltered. Replaced on every call.
        readColumns = new boolean[schema.size()];
        List<String> result = super.filter(schema, requiredFields, noMatchReturnAll, matchAllNoFiltering);
        if(result == schema) {
            Arrays.fill(readColumns, true);
        }
        return result;
    }

    @Override
    public List<String> filter(String prefix, List<String> schema, WildcardList requiredFields) {
        List<String> result = new ArrayList<String>();
        // i tracks the column position so readColumns lines up with the input order.
        int i = 0; 
        for(String field: schema) {
            if(requiredFields.matches(field)) {
                result.add(field);
                readColumns[i] = true;
            }
            ++i;
        }

        return result;
    }

    public void reset() {
        readColumns = null;
    }

}
