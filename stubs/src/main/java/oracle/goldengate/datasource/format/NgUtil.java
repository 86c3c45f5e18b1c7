// Stand-in for the GoldenGate Java adapter API: helpers for DDL events.
package oracle.goldengate.datasource.format;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.ObjectType;

public class NgUtil {
    /** @return true for DDL that changes a table's columns: create, alter or drop of a table */
    public static boolean ddlOperationRequiresSchemaChange(DsOperation.OpType opType, ObjectType objectType) {
        return objectType == ObjectType.TABLE
                && (opType == DsOperation.OpType.CREATE || opType == DsOperation.OpType.ALTER
                        || opType == DsOperation.OpType.DROP);
    }
}
