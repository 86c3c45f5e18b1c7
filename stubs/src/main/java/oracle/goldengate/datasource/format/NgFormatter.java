// Stand-in for the GoldenGate Java adapter API: turns an operation into formatted records.
package oracle.goldengate.datasource.format;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

public interface NgFormatter {
    /** @return the holder of one operation's records; plain byte records unless the formatter makes objects */
    default NgFormattedData createNgFormattedData() {
        return new NgFormattedData();
    }

    void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) throws Exception;

    /** @return the column's value that the operation carries: the before image for a delete, else the after image */
    static String columnValue(DsOperation op, int index) {
        return op.getOperationType().isDelete() ? op.getColumn(index).getBeforeValue() : op.getColumn(index).getAfterValue();
    }
}
