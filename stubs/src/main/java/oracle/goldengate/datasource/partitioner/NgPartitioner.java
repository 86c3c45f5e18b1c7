// Stand-in for the GoldenGate Java adapter API: turns an operation's column values into partition keys.
package oracle.goldengate.datasource.partitioner;

import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;

public interface NgPartitioner {
    void setPartitionInfo(String tableName, String partitionCols);

    void getPartitionLoggingInfo(StringBuilder sb);

    List<String> getPartitionKeys(String tableName, TableMetaData tMeta, DsOperation op) throws Exception;

    Map<String, String> getPartitionKeysTypes(String tableName, TableMetaData tMeta);
}
