// Stand-in for the GoldenGate Java adapter API: one source operation (a row change) or a DDL kind.
package oracle.goldengate.datasource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import oracle.goldengate.datasource.meta.TableMetaData;

public class DsOperation {
    public enum OpType {
        INSERT, UPDATE, DELETE, TRUNCATE, CREATE, ALTER, DROP;

        public boolean isInsert() {
            return this == INSERT;
        }

        public boolean isUpdate() {
            return this == UPDATE;
        }

        public boolean isDelete() {
            return this == DELETE;
        }

        public boolean isTruncate() {
            return this == TRUNCATE;
        }
    }

    private final OpType opType;
    private final TableMetaData tableMeta;
    private final List<DsColumn> columns;
    private final String position;
    /**
     * This stub stamps each operation with the local time when the object is built; in GoldenGate
     * the operation timestamp comes from the source record.
     */
    private final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

    public DsOperation(OpType opType, TableMetaData tableMeta, List<DsColumn> columns, String position) {
        this.opType = opType;
        this.tableMeta = tableMeta;
        this.columns = columns;
        this.position = position;
    }

    public OpType getOperationType() {
        return opType;
    }

    public TableMetaData getTableMetaData() {
        return tableMeta;
    }

    public DsColumn getColumn(int index) {
        return columns.get(index);
    }

    public String getPosition() {
        return position;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
