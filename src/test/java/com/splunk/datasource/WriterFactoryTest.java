/*
 * Writes rows through WriterFactory into a JUnit temporary folder on the local file system, then
 * reads them back with ORC's and Parquet's own readers and compares the values as strings. The
 * tests check three things: that the format setting picks the file kind, that the codec setting
 * and dfs.block.size reach the written files, and that an unsupported format is refused with
 * IllegalArgumentException.
 */
package com.splunk.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.orc.CompressionKind;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.splunk.mr.SplunkMR;

public class WriterFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This schema is shared by every written file; readParquet relies on its size for the column
     * count.
     */
    private static final List<Field> FIELDS = Arrays.asList(new Field("host", Field.Type.STRING),
            new Field("count", Field.Type.LONG), new Field("avg", Field.Type.DOUBLE), new Field("ok", Field.Type.BOOLEAN));

    /**
     * Nulls appear in host, avg and ok, so null handling is exercised for three of the four field
     * types.
     */
    private static final List<List<Object>> ROWS = Arrays.asList(
            Arrays.<Object>asList("web01", 3L, 1.5, true),
            Arrays.<Object>asList("db01", 40L, null, false),
            Arrays.<Object>asList(null, 0L, 2.25, null));

    private Configuration conf(String format) {
        // With false, no default resources are loaded, so only the settings made here apply.
        // fs.defaultFS points at the local disk.
        Configuration conf = new Configuration(false);
        conf.set("fs.defaultFS", "file:///");
        if (format != null)
            conf.set(SplunkMR.CONF_DATASOURCE_FORMAT, format);
        return conf;
    }

    private Path write(Configuration conf, String name, List<List<Object>> rows) throws Exception {
        // A file: URI inside the temporary folder, so the writer writes to local disk and the file
        // goes away after the test.
        Path file = new Path(new File(tmp.getRoot(), name).toURI());
        Writer w = WriterFactory.getInstance(conf, file, FIELDS);
        for (List<Object> row : rows)
            w.write(row);
        // Readers open the file only after close; for ORC and Parquet, closing is when the footer
        // is written.
        w.close();
        return file;
    }

    private static List<List<Object>> readOrc(Reader reader) throws Exception {
        StructObjectInspector oi = (StructObjectInspector) reader.getObjectInspector();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        RecordReader rr = reader.rows();
        // The previous row object is passed back to next so the reader may reuse it. Each value is
        // turned into a string at once, before a later call could overwrite it.
        Object row = null;
        while (rr.hasNext()) {
            row = rr.next(row);
            List<Object> values = new ArrayList<Object>();
            for (StructField f : oi.getAllStructFieldRefs()) {
                Object v = oi.getStructFieldData(row, f);
                values.add(v == null ? null : v.toString());
            }
            rows.add(values);
        }
        rr.close();
        return rows;
    }

    private static List<List<Object>> readParquet(Configuration conf, Path file) throws Exception {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), file).withConf(conf).build();
        Group g;
        while ((g = reader.read()) != null) {
            List<Object> values = new ArrayList<Object>();
            for (int i = 0; i < FIELDS.size(); i++)
                values.add(g.getFieldRepetitionCount(i) == 0 ? null : g.getValueToString(i, 0));
            rows.add(values);
        }
        reader.close();
        return rows;
    }

    /**
     * Both readers yield strings, so expected rows are turned into strings too, e.g. 3L becomes
     * "3", 1.5 "1.5" and true "true"; nulls stay null.
     */
    private static List<List<Object>> asText(List<List<Object>> rows) {
        List<List<Object>> text = new ArrayList<List<Object>>();
        for (List<Object> row : rows) {
            List<Object> values = new ArrayList<Object>();
            for (Object v : row)
                values.add(v == null ? null : v.toString());
            text.add(values);
        }
        return text;
    }

    @Test
    public void writesRowsTheFormatsOwnReaderReadsBack() throws Exception {
        Configuration orcConf = conf("orc");
        Path orc = write(orcConf, "rows.orc", ROWS);
        assertEquals(asText(ROWS), readOrc(OrcFile.createReader(orc, OrcFile.readerOptions(orcConf))));

        Configuration parquetConf = conf("parquet");
        Path parquet = write(parquetConf, "rows.parquet", ROWS);
        assertEquals(asText(ROWS), readParquet(parquetConf, parquet));
    }

    @Test
    public void formatCodecAndBlockSizeComeFromTheSettings() throws Exception {
        // No format set: ORC with the default snappy codec.
        Configuration conf = conf(null);
        // With no format or codec set, the test expects an ORC file with SNAPPY compression, and
        // three rows fit in one stripe.
        Reader orc = OrcFile.createReader(write(conf, "default", ROWS), OrcFile.readerOptions(conf));
        assertEquals(CompressionKind.SNAPPY, orc.getCompressionKind());
        assertEquals(1, orc.getStripes().size());

        // 12000 rows are needed so that a 4096-byte block size forces more than one stripe. i /
        // 2.0 gives values such as 0.5, and i % 2 alternates the boolean.
        List<List<Object>> many = new ArrayList<List<Object>>();
        for (long i = 0; i < 12000; i++)
            many.add(Arrays.<Object>asList("host-" + i, i, i / 2.0, i % 2 == 0));

        // "uncompressed" is expected to map to CompressionKind.NONE.
        conf.set(SplunkMR.CONF_DATAMODEL_COMPRESSION_CODEC, "uncompressed");
        conf.set("dfs.block.size", "4096");
        orc = OrcFile.createReader(write(conf, "small-stripes.orc", many), OrcFile.readerOptions(conf));
        assertEquals(CompressionKind.NONE, orc.getCompressionKind());
        assertTrue(orc.getStripes().size() > 1);
        assertEquals(asText(many), readOrc(orc));

        conf = conf("parquet");
        conf.set(SplunkMR.CONF_DATAMODEL_COMPRESSION_CODEC, "gzip");
        conf.set("dfs.block.size", "4096");
        // The first 1000 rows are kept; at 4096 bytes they must still span more than one row
        // group.
        many = many.subList(0, 1000);
        Path parquet = write(conf, "small-groups.parquet", many);
        ParquetMetadata footer = ParquetFileReader.readFooter(conf, parquet, ParquetMetadataConverter.NO_FILTER);
        assertTrue(footer.getBlocks().size() > 1);
        // Only the first column chunk of each row group is checked for the gzip codec.
        for (BlockMetaData block : footer.getBlocks())
            assertEquals(CompressionCodecName.GZIP, block.getColumns().get(0).getCodec());
        assertEquals(asText(many), readParquet(conf, parquet));

        try {
            // getInstance itself must reject csv, before any row is written; reaching the next
            // line fails the test.
            WriterFactory.getInstance(conf("csv"), new Path(new File(tmp.getRoot(), "x.csv").toURI()), FIELDS);
            throw new AssertionError("csv is no writer format");
        } catch (IllegalArgumentException expected) {
        }
    }
}
