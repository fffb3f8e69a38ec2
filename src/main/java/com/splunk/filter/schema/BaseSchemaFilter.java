package com.splunk.filter.schema;

import com.splunk.util.WildcardList;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Basic implementation of {@link SchemaFilter} which should be suitable for most
 * of storage formats.
 * <p>
 * Most of storage formats allow field naming chaining so this class contains default
 * implementation of 'prefix' chaining logic. For example field with 'a.b' name
 * is actually nested field located in 'a' parent field and so on.
 * <p>
 * Also some storage formats have repetitive, nested fields names. If hierarchy
 * has such kind of fields they should be characterized in order to have desired
 * filtering results.
 * 
 */
public abstract class BaseSchemaFilter <S,F> implements SchemaFilter<S,F> {
    private static Logger gLogger = Logger.getLogger(BaseSchemaFilter.class);

    protected static final String FILTERED_SCHEMA_NAME = "filtered_schema";

    private static final String DEFAULT_FIELD_DELIMITER = ".";

    private static final String DEFAULT_REPEATABLE_FIELD_NAME_SUFFIX = "{}";

    protected String fieldDelimiter = DEFAULT_FIELD_DELIMITER;

    protected String repeatableFieldNameSuffix = DEFAULT_REPEATABLE_FIELD_NAME_SUFFIX;

    /**
     * With matchAllNoFiltering, a match-all list returns the input schema unchanged. When nothing
     * matches and noMatchReturnAll is false, an empty schema is built.
     */
    public S filter(S schema, WildcardList requiredFields, boolean noMatchReturnAll, boolean matchAllNoFiltering) {
        if(requiredFields.matchesAll() && matchAllNoFiltering) {
            // If all fields should be returned then just return
            // original schema.
            return schema;
        }

        // A null prefix marks the top level, so candidate names get no leading delimiter.
        List<F> fields = filter(null, schema, requiredFields);
        if(fields.isEmpty()) {
            // If no one field found than release some resources held.
            processMatchNothing(schema);
            if(noMatchReturnAll) {
                return schema;
            }
        }
        return createSchema(fields);
    }

    @Override
    public S filter(S schema, WildcardList requiredFields) {
        return filter(schema, requiredFields, false, true);
    }

    @Override
    public List<F> filter(String prefix, S schema, WildcardList requiredFields) {
        List<F> result = new ArrayList<F>();
        List<F> fields = getFields(schema);
        for(int i=0; i<fields.size(); i++) {
            F field = fields.get(i);
            String candidate = getMatchingCandidate(prefix, field);
            if(gLogger.isDebugEnabled()) {
                gLogger.debug(String.format("Candidate=[%s], current_field=[%s], parent_field=[%s]", candidate, field, schema));
            }

            boolean leaf = isLeaf(field);
            if(leaf) {
                processLeafField(result, field, i, candidate, requiredFields);
            } else {
                processNonLeafField(result, field, i, candidate, requiredFields);
            }
        }

        return result;
    }

    @Override
    public void processLeafField(List<F> result, F field, int fieldIndex, String candidate, WildcardList requiredFields) {
        if(requiredFields.matches(candidate)) {
            result.add(field);
        }
    }

    /**
     * Subclasses with nested fields must override this; the base isLeaf treats every field as a
     * leaf, so the default is unreachable there.
     */
    @Override
    public void processNonLeafField(List<F> result, F field, int fieldIndex, String candidate, WildcardList requiredFields) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLeaf(F field) {
        return true;
    }

    /**
     * Check if given field is repeatable and we can constraint on fields names
     * like '....{}'
     * @param field<F> Filed that should be checked if is repatable
     * @return boolean true if given field is repeatable, otherwise false
     */
    @Override
    public boolean isRepeatable(F field) {
        throw new UnsupportedOperationException();
    }

    protected List<F> getFields(S schema) {
        throw new UnsupportedOperationException();
    }

    /**
     * Example: prefix "a", field "b" repeated gives "a.b{}"; with a null prefix, field "b" gives
     * "b".
     */
    protected String getMatchingCandidate(String prefix, F field) {
        prefix = prefix==null ? "" : prefix + fieldDelimiter;
        prefix = prefix + getFieldName(field);
        if(isRepeatable(field)) {
            prefix = prefix + repeatableFieldNameSuffix;
        }

        return prefix;
    }

    protected String getFieldName(F field) {
        throw new UnsupportedOperationException();
    }

    /**
     * Helper method used for releasing resources required to filtering.
     * @param schema whole defined schema
     */
    protected void processMatchNothing(S schema) {
        // By default we have nothing to do.
    }

    public String getFieldDelimiter() {
        return fieldDelimiter;
    }

    public void setFieldDelimiter(String fieldDelimiter) {
        this.fieldDelimiter = fieldDelimiter;
    }

    public String getRepeatableFieldNameSuffix() {
        return repeatableFieldNameSuffix;
    }

    public void setRepeatableFieldNameSuffix(String repeatableFieldNameSuffix) {
        this.repeatableFieldNameSuffix = repeatableFieldNameSuffix;
    }

}
