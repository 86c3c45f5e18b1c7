// Stand-in for the GoldenGate Java adapter API: a column of a table and its place in the table.
package oracle.goldengate.datasource.meta;

public class ColumnMetaData {
    private final ColumnName name;
    private final int index;

    public ColumnMetaData(ColumnName name, int index) {
        this.name = name;
        this.index = index;
    }

    public ColumnName getColumnName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
