package com.splunk.mr.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * A FileSplit that also carries string fields and serializes them after the base split data.
 */
public class VixInputSplit extends FileSplit {

    protected Map<String, String> _fields = null;

    /**
     * The no-arg form exists for Writable deserialization. readFields then fills in the real
     * values.
     */
    protected VixInputSplit() {
        super(null, 0, 0, new String[]{});
        _fields = new HashMap<String, String>();
    }

    /** Constructs a split from an existing file split plus extra fields
     *
     * @param fs the split providing path, start, length and locations
     * @param fields the fields attached to this split, must not be null
     */
    public VixInputSplit(FileSplit fs, Map<String, String> fields) throws IOException {

        super(fs.getPath(), fs.getStart(), fs.getLength(), fs.getLocations());
        if (fields == null) {
            throw new IllegalArgumentException("Fields cannot be null");
        }
        // The map is stored as given, so later changes by the caller show up in the split.
        _fields = fields;
    }


    /** The fields attached to this split */
    public Map<String, String> getFields() {
        return _fields;
    }

    // add header field
    public void setHeaderField(String name, String value) {
        _fields.put(name, value);
    }

    public void write(DataOutput out) throws IOException {
        super.write(out);
        // The field count is written before the pairs, and readFields must read them back in the
        // same order.
        WritableUtils.writeVInt(out, _fields.size());
        for(Map.Entry<String, String> me : _fields.entrySet()) {
            Text.writeString(out, me.getKey());
            Text.writeString(out, me.getValue());
        }
    }

    public void readFields(DataInput in) throws IOException {
        super.readFields(in);
        int fieldCount = WritableUtils.readVInt(in);
        for(int i = 0; i < fieldCount; i++) {
            // Entries are added to any existing ones. A reused instance keeps its old fields.
            _fields.put(Text.readString(in), Text.readString(in));
        }
    }
}
