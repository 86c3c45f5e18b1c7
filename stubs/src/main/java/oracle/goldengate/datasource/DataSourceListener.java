// Stand-in for the GoldenGate Java adapter API: the events that the host sends a handler.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

public interface DataSourceListener {
    void init(DsConfiguration conf, DsMetaData metaData);

    GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx);

    GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op);

    GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx);

    GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta);

    GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText);

    void destroy();

    String reportStatus();
}
