// Stand-in for the GoldenGate Java adapter API: a table's name, "SCHEMA.TABLE".
package oracle.goldengate.datasource.meta;

public class TableName {
    private final String name;

    public TableName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return name;
    }

    public String getOriginalSchemaName() {
        int dot = name.indexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }

    public String getOriginalShortName() {
        return name.substring(name.indexOf('.') + 1);
    }

    @Override
    public String toString() {
        return name;
    }
}
