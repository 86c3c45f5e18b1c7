// Stand-in for the GoldenGate Java adapter API: an operation as the handler reads it.
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class Op {
    private final DsOperation operation;
    private final TableMetaData tableMeta;

    public Op(DsOperation operation, TableMetaData tableMeta, DsConfiguration conf) {
        this.operation = operation;
        this.tableMeta = tableMeta;
    }

    public TableName getTableName() {
        return tableMeta.getTableName();
    }

    public TableMetaData getTableMeta() {
        return tableMeta;
    }

    public DsOperation getOperation() {
        return operation;
    }

    public DsOperation.OpType getOpType() {
        return operation.getOperationType();
    }

    public String getPosition() {
        return operation.getPosition();
    }

    public String getTimestamp() {
        return operation.getTimestamp();
    }
}
