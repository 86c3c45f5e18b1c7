// Stand-in for the GoldenGate Java adapter API: a table's name and columns.
package oracle.goldengate.datasource.meta;

import java.util.List;

public class TableMetaData {
    private final TableName tableName;
    private final List<ColumnMetaData> columns;

    public TableMetaData(TableName tableName, List<ColumnMetaData> columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public TableName getTableName() {
        return tableName;
    }

    public List<ColumnMetaData> getColumns() {
        return columns;
    }

    /** @return the column's metadata, or null when the table has no such column */
    public ColumnMetaData getColumnMetaData(ColumnName name) {
        for (ColumnMetaData column : columns) {
            if (column.getColumnName().equals(name)) {
                return column;
            }
        }
        return null;
    }
}
