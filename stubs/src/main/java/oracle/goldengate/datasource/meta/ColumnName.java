// Stand-in for the GoldenGate Java adapter API: a column's name, matched ignoring case.
package oracle.goldengate.datasource.meta;

public class ColumnName {
    private final String name;

    public ColumnName(String name) {
        this.name = name;
    }

    public String getOriginalColumnName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnName && name.equalsIgnoreCase(((ColumnName) o).name);
    }

    @Override
    public int hashCode() {
        return name.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
