// Stand-in for the GoldenGate Java adapter API: one XML element a record, a child element a column.
package oracle.goldengate.datasource.format;

import java.nio.charset.StandardCharsets;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

public class XmlFormatter implements NgFormatter {
    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) {
        StringBuilder sb = new StringBuilder();
        sb.append("<operation table=\"").append(escape(tMeta.getTableName().getOriginalName()));
        sb.append("\" type=\"").append(op.getOperationType());
        sb.append("\" ts=\"").append(op.getTimestamp()).append("\">");
        for (ColumnMetaData column : tMeta.getColumns()) {
            String value = NgFormatter.columnValue(op, column.getIndex());
            // Each column here is a column element holding one image as escaped text, where
            // GoldenGate writes col elements with before and after children in CDATA.
            sb.append("<column name=\"").append(escape(column.getColumnName().toString())).append('"');
            sb.append(value == null ? " isNull=\"true\"/>" : ">" + escape(value) + "</column>");
        }
        sb.append("</operation>\n");
        data.addBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
