// Stand-in for the GoldenGate Java adapter API: one JSON object a line, the column values under "after" (or "before" for a delete).
package oracle.goldengate.datasource.format;

import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

public class JsonFormatter implements NgFormatter {
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) throws Exception {
        ObjectNode record = mapper.createObjectNode();
        record.put("table", tMeta.getTableName().getOriginalName());
        // The op_type here is the enum name, such as INSERT, where GoldenGate's JSON formatter
        // writes a code such as I; this stub also writes no current_ts or pos field.
        record.put("op_type", op.getOperationType().name());
        record.put("op_ts", op.getTimestamp());
        ObjectNode values = record.putObject(op.getOperationType().isDelete() ? "before" : "after");
        for (ColumnMetaData column : tMeta.getColumns()) {
            values.put(column.getColumnName().toString(), NgFormatter.columnValue(op, column.getIndex()));
        }
        data.addBytes((mapper.writeValueAsString(record) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
