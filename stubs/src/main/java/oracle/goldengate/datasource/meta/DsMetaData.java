// Stand-in for the GoldenGate Java adapter API: the metadata of the tables the host knows.
package oracle.goldengate.datasource.meta;

import java.util.HashMap;
import java.util.Map;

public class DsMetaData {
    private final Map<String, TableMetaData> tables = new HashMap<>();

    public void setTableMetaData(TableMetaData tMeta) {
        tables.put(tMeta.getTableName().getOriginalName(), tMeta);
    }

    public TableMetaData getTableMetaData(String originalName) {
        return tables.get(originalName);
    }
}
