package com.splunk.filter.schema;

import com.splunk.util.WildcardList;

import java.util.List;

/**
 * Components marked as schema filter is basically responsible for getting schema
 * structure usually provided by system metadata service or directly from data
 * record instance and implementing desired field filtering logic.
 *
 */
public interface SchemaFilter<S, F> {

    /**
     * Filter provided schema and return only those fields which match any of names
     * provided by requiredFields parameter.
     *
     * @param schema<S> Original schema represented as S type
     * @param requiredFields list of names of fields. Name may contain wildcard character '*'
     * @return schema<S> Filtered schema represented as S type
     */
    public S filter(S schema, WildcardList requiredFields);

    /**
     * Filter list of fields and return only those which match any of names
     * including prefix match levels provided by requiredFields parameter.
     *
     * @param prefix<String> Name prefix path for all fields within provided schema
     * @param schema<S> Schema represented as S type
     * @param requiredFields list of names of fields. Name may contains wildcard character '*'
     * @return matchedFields<List<F>> List of filed represented by F type
     */
    public List<F> filter(String prefix, S schema, WildcardList requiredFields);

    /**
     * Adds field to result if it matches candidate; fieldIndex is its position in the parent
     * schema.
     */
    public void processLeafField(List<F> result, F field, int fieldIndex, String candidate, WildcardList requiredFields);

    /**
     * Decides whether a nested field, or a filtered copy of it, goes into result.
     */
    public void processNonLeafField(List<F> result, F field, int fieldIndex, String candidate, WildcardList requiredFields);

    /**
     * Builds the output schema from matched fields, in their original order.
     */
    public S createSchema(List<F> fields);

    public boolean isLeaf(F field);
    
    /**
     * Repeatable fields get the repeatable-name suffix added to their candidate name.
     */
    public boolean isRepeatable(F field);
}
