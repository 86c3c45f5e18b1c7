// Stand-in for the GoldenGate Java adapter API: one Avro GenericRecord an operation, its schema built from the table's metadata.
package oracle.goldengate.datasource.format;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

public class AvroFormatter implements NgFormatter {
    /** The metadata, by table, whose schema was last handed out with a record. */
    private final Map<String, TableMetaData> schemaMetaData = new HashMap<>();
    private final Map<TableMetaData, Schema> schemas = new HashMap<>();

    @Override
    public NgFormattedData createNgFormattedData() {
        return new NgObjectFormattedData();
    }

    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) {
        Schema schema = schemas.computeIfAbsent(tMeta, AvroFormatter::buildSchema);
        GenericRecord record = new GenericData.Record(schema);
        record.put("table", tMeta.getTableName().getOriginalName());
        // The op_type here is the enum name, such as INSERT, where GoldenGate's Avro formatters
        // write a code such as I.
        record.put("op_type", op.getOperationType().name());
        record.put("op_ts", op.getTimestamp());
        for (ColumnMetaData column : tMeta.getColumns()) {
            record.put(column.getColumnName().toString(), NgFormatter.columnValue(op, column.getIndex()));
        }
        ((NgObjectFormattedData) data).addObject(record, schema);
        data.addBytes((record + "\n").getBytes(StandardCharsets.UTF_8));
        if (schemaMetaData.put(tMeta.getTableName().getOriginalName(), tMeta) != tMeta) {
            data.setSchema(schema.toString(true).getBytes(StandardCharsets.UTF_8), "avsc");
        }
    }

    private static Schema buildSchema(TableMetaData tMeta) {
        SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record(tMeta.getTableName().getOriginalShortName())
                .namespace(tMeta.getTableName().getOriginalSchemaName()).fields()
                .requiredString("table").requiredString("op_type").requiredString("op_ts");
        for (ColumnMetaData column : tMeta.getColumns()) {
            // Every column is an optional string here, whatever its type in the table, unlike
            // GoldenGate, which maps column types to Avro types.
            fields = fields.optionalString(column.getColumnName().toString());
        }
        return fields.endRecord();
    }
}
