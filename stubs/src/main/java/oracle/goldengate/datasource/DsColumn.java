// Stand-in for the GoldenGate Java adapter API: one column of an operation, with its before and after images.
package oracle.goldengate.datasource;

public class DsColumn {
    /** One image of a column; its value is null for a SQL NULL. */
    public static class Value {
        private final String value;

        public Value(String value) {
            this.value = value;
        }

        public boolean isValueNull() {
            return value == null;
        }
    }

    private final Value before;
    private final Value after;

    /** @param before the before image, or null when absent; likewise after */
    public DsColumn(Value before, Value after) {
        this.before = before;
        this.after = after;
    }

    public Value getBefore() {
        return before;
    }

    public Value getAfter() {
        return after;
    }

    public String getBeforeValue() {
        return before == null ? null : before.value;
    }

    public String getAfterValue() {
        return after == null ? null : after.value;
    }
}
