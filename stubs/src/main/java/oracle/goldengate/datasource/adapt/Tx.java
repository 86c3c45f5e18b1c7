// Stand-in for the GoldenGate Java adapter API: a transaction as the handler reads it, one Op an operation.
package oracle.goldengate.datasource.adapt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;

public class Tx implements Iterable<Op> {
    private final DsTransaction transaction;
    private final List<Op> ops = new ArrayList<>();

    public Tx(DsTransaction transaction, DsMetaData metaData, DsConfiguration conf) {
        this.transaction = transaction;
        for (DsOperation op : transaction.getOperations()) {
            ops.add(new Op(op, op.getTableMetaData(), conf));
        }
    }

    @Override
    public Iterator<Op> iterator() {
        return ops.iterator();
    }

    public String getTranID() {
        return transaction.getTranID();
    }

    public int getTotalOps() {
        return ops.size();
    }

    public int getSize() {
        return ops.size();
    }

    public String getTimestamp() {
        return transaction.getTimestamp();
    }

    public DsTransaction getTransaction() {
        return transaction;
    }
}
