package com.splunk.datasource;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Writes rows to one file; a row holds one value (or null) per field, in field order.
 */
public interface Writer extends Closeable {
    /**
     * Values must fit the field types, since writers cast them by type.
     */
    void write(List<Object> row) throws IOException;
}
