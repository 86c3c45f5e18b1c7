// Stand-in for the GoldenGate Java adapter API: the records a formatter made of one operation.
package oracle.goldengate.format;

import java.util.ArrayList;
import java.util.List;

public class NgFormattedData {
    private final List<byte[]> records = new ArrayList<>();
    private byte[] schema;
    private String schemaSuffix;

    public void addBytes(byte[] record) {
        records.add(record);
    }

    public int size() {
        return records.size();
    }

    public byte[] getBytes(int i) {
        return records.get(i);
    }

    /** Set when the records come with a schema that is new for their table. */
    public void setSchema(byte[] schema, String suffix) {
        this.schema = schema;
        this.schemaSuffix = suffix;
    }

    public byte[] getSchemaAsBytes() {
        return schema;
    }

    public String getSchemaSuffix() {
        return schemaSuffix;
    }

    /** No formatter of this stand-in wraps its records in an envelope schema. */
    public byte[] getWrapperSchemaAsBytes() {
        return null;
    }
}
