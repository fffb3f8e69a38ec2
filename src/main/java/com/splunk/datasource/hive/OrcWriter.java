/*
 * Builds a Hive struct object inspector from the field list, with one primitive Java inspector per
 * field in list order. It sets that inspector on the ORC writer options and only then creates the
 * file, so the writer gets its schema from the options. Each row list is then handed unchanged to
 * Hive's ORC writer, which reads the row through that struct inspector.
 */
package com.splunk.datasource.hive;

import com.splunk.datasource.Field;
import com.splunk.datasource.Writer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * Writes rows to an ORC file through Hive's ORC writer; each row is a struct of the fields.
 */
public class OrcWriter implements Writer {
    private final org.apache.hadoop.hive.ql.io.orc.Writer writer;

    public OrcWriter(Path file, List<Field> fields, OrcFile.WriterOptions options) throws IOException {
        List<String> names = new ArrayList<String>();
        List<ObjectInspector> inspectors = new ArrayList<ObjectInspector>();
        for (Field f : fields) {
            names.add(f.getName());
            // Inspectors are added in the same order as names, so struct field i reads element i
            // of each row list.
            inspectors.add(inspectorFor(f.getType()));
        }
        options.inspector(ObjectInspectorFactory.getStandardStructObjectInspector(names, inspectors));
        writer = OrcFile.createWriter(file, options);
    }

    /**
     * STRING and any other type map to the string inspector; row values must be the Java types
     * these inspectors expect, e.g. a Long for LONG.
     */
    private static ObjectInspector inspectorFor(Field.Type type) {
        switch (type) {
            case LONG:
                return PrimitiveObjectInspectorFactory.javaLongObjectInspector;
            case DOUBLE:
                return PrimitiveObjectInspectorFactory.javaDoubleObjectInspector;
            case BOOLEAN:
                return PrimitiveObjectInspectorFactory.javaBooleanObjectInspector;
            case STRING:
            default:
                return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
        }
    }

    @Override
    public void write(List<Object> row) throws IOException {
        writer.addRow(row);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
