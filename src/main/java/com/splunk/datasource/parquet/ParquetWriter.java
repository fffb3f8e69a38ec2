/*
 * Writes rows as Parquet records: RowWriteSupport maps each Field to an optional flat column and,
 * for each row, sends only the non-null values to the record consumer. The enclosing writer builds
 * Parquet's own writer with the caller's codec and block size, the default page and dictionary
 * page sizes, the default dictionary and validation flags, and format version 1.0. Parquet calls
 * init for the schema and prepareForWrite for the consumer before any record is written, so
 * consumer is set by the time RowWriteSupport.write runs.
 */
package com.splunk.datasource.parquet;

import com.splunk.datasource.Field;
import com.splunk.datasource.Writer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ParquetProperties.WriterVersion;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Type.Repetition;

/**
 * Writes rows to a Parquet file; every field is an optional column, null values are left out.
 */
public class ParquetWriter implements Writer {
    /**
     * Defaults are no compression and Parquet's default block size; conf has no default and is
     * passed through to the Parquet writer.
     */
    public static class WriterOptions {
        public final Configuration conf;
        public int blockSize = org.apache.parquet.hadoop.ParquetWriter.DEFAULT_BLOCK_SIZE;
        public CompressionCodecName codecName = CompressionCodecName.UNCOMPRESSED;

        public WriterOptions(Configuration conf) {
            this.conf = conf;
        }
    }

    private final org.apache.parquet.hadoop.ParquetWriter<List<Object>> writer;

    public ParquetWriter(Path file, List<Field> fields, WriterOptions options) throws IOException {
        // The second DEFAULT_PAGE_SIZE fills the dictionary page size argument.
        writer = new org.apache.parquet.hadoop.ParquetWriter<List<Object>>(file, new RowWriteSupport(fields),
                options.codecName, options.blockSize, org.apache.parquet.hadoop.ParquetWriter.DEFAULT_PAGE_SIZE,
                org.apache.parquet.hadoop.ParquetWriter.DEFAULT_PAGE_SIZE,
                org.apache.parquet.hadoop.ParquetWriter.DEFAULT_IS_DICTIONARY_ENABLED,
                org.apache.parquet.hadoop.ParquetWriter.DEFAULT_IS_VALIDATING_ENABLED, WriterVersion.PARQUET_1_0,
                options.conf);
    }

    @Override
    public void write(List<Object> row) throws IOException {
        writer.write(row);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    private static class RowWriteSupport extends WriteSupport<List<Object>> {
        private final List<Field> fields;
        private final MessageType schema;
        private RecordConsumer consumer;

        /**
         * Columns follow field order and are all OPTIONAL so that a null can be stored as an
         * absent value; STRING and any other type become UTF8-annotated binary.
         */
        RowWriteSupport(List<Field> fields) {
            this.fields = fields;
            List<Type> types = new ArrayList<Type>();
            for (Field f : fields) {
                switch (f.getType()) {
                    case LONG:
                        types.add(new PrimitiveType(Repetition.OPTIONAL, PrimitiveTypeName.INT64, f.getName()));
                        break;
                    case DOUBLE:
                        types.add(new PrimitiveType(Repetition.OPTIONAL, PrimitiveTypeName.DOUBLE, f.getName()));
                        break;
                    case BOOLEAN:
                        types.add(new PrimitiveType(Repetition.OPTIONAL, PrimitiveTypeName.BOOLEAN, f.getName()));
                        break;
                    case STRING:
                    default:
                        types.add(new PrimitiveType(Repetition.OPTIONAL, PrimitiveTypeName.BINARY, f.getName(), OriginalType.UTF8));
                }
            }
            schema = new MessageType("row", types);
        }

        @Override
        public WriteContext init(Configuration configuration) {
            // No extra key-value metadata is added to the file footer.
            return new WriteContext(schema, new HashMap<String, String>());
        }

        @Override
        public void prepareForWrite(RecordConsumer recordConsumer) {
            consumer = recordConsumer;
        }

        @Override
        public void write(List<Object> row) {
            consumer.startMessage();
            // Index i serves as both the row position and the column index for startField and
            // endField, which holds because the schema was built in the same field order. A row
            // shorter than the field list throws IndexOutOfBoundsException from row.get.
            for (int i = 0; i < fields.size(); i++) {
                Object v = row.get(i);
                // Leaving an optional field unset is how Parquet records a null.
                if (v == null)
                    continue;
                Field f = fields.get(i);
                consumer.startField(f.getName(), i);
                switch (f.getType()) {
                    case LONG:
                        // LONG and DOUBLE take any Number, e.g. an Integer 5 is written as 5L;
                        // BOOLEAN needs a Boolean, and STRING uses toString, so 3.5 is written as
                        // "3.5".
                        consumer.addLong(((Number) v).longValue());
                        break;
                    case DOUBLE:
                        consumer.addDouble(((Number) v).doubleValue());
                        break;
                    case BOOLEAN:
                        consumer.addBoolean((Boolean) v);
                        break;
                    case STRING:
                    default:
                        consumer.addBinary(Binary.fromString(v.toString()));
                }
                consumer.endField(f.getName(), i);
            }
            consumer.endMessage();
        }
    }
}
