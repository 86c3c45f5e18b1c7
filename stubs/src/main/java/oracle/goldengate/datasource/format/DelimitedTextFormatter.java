// Stand-in for the GoldenGate Java adapter API: one tab-delimited line a record: op type, table, op timestamp, column values.
package oracle.goldengate.datasource.format;

import java.nio.charset.StandardCharsets;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

public class DelimitedTextFormatter implements NgFormatter {
    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) {
        StringBuilder sb = new StringBuilder();
        // A tab separates fields here, where GoldenGate's delimited text formatter defaults to the
        // ASCII 001 character.
        sb.append(op.getOperationType()).append('\t');
        sb.append(tMeta.getTableName().getOriginalName()).append('\t');
        sb.append(op.getTimestamp());
        for (ColumnMetaData column : tMeta.getColumns()) {
            String value = NgFormatter.columnValue(op, column.getIndex());
            sb.append('\t').append(value == null ? "" : value);
        }
        sb.append('\n');
        data.addBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
