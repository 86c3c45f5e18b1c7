// Stand-in for the GoldenGate Java adapter API: a source transaction and its operations.
package oracle.goldengate.datasource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DsTransaction {
    private final String tranID;
    /**
     * Set from the local clock when this stub object is built, not from the source transaction as
     * in GoldenGate.
     */
    private final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    private final List<DsOperation> operations = new ArrayList<>();

    public DsTransaction(String tranID) {
        this.tranID = tranID;
    }

    public void addOperation(DsOperation op) {
        operations.add(op);
    }

    public List<DsOperation> getOperations() {
        return operations;
    }

    public String getTranID() {
        return tranID;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
