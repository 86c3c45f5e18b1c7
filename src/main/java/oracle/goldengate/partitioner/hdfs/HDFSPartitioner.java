package oracle.goldengate.partitioner.hdfs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.partitioner.NgPartitioner;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * HDFS partitioner that builds partition keys of the form par_column=value from the configured
 * partition columns of each table.
 *
 */
public class HDFSPartitioner implements NgPartitioner {
    private static final Logger logger = LoggerFactory.getLogger(HDFSPartitioner.class);

    /**
     *  A map of table name to the configured partition columns
     */
    private Map<String,List<ColumnName>> partitionMap = new HashMap<String,List<ColumnName>>(); 
    /**
     *  A cache of table name to resolved partition key names and types
     */
    private Map<String,Map<String, String>> columnTypeMap = new HashMap<String,Map<String, String>>(); 
    
    /**
     * Creates the partition information for a table.
     * @param tableName The name of the table
     * @param partitionCols  The partitioned columns as a comma delimited String.
     */
    public void setPartitionInfo(String tableName, String partitionCols){
        if ((partitionCols == null) || partitionCols.isEmpty()){
            return;
        }
        if(logger.isInfoEnabled()){
            logger.info(new StringBuilder("HDFS partitioned columns information of [").append(partitionCols).append("] has been set for table [").append(tableName).append("].").toString());
        }
        StringTokenizer st = new StringTokenizer(partitionCols, ",");
        List<ColumnName> list = new ArrayList<ColumnName>();
        while (st.hasMoreElements()){
            String col = st.nextToken().trim();
            if (!col.isEmpty()){
                ColumnName columnName = new ColumnName(col);
                list.add(columnName);
            }
        }
        if (!list.isEmpty()) {
            //put the partitioning columns into the table map
            partitionMap.put(tableName, list);
        }
    }

    /** 
     * Appends a description of the configured partitioning to the given StringBuilder so users can
     * verify correct partitioning.
     */
    @Override
    public void getPartitionLoggingInfo(StringBuilder sb) {
        if (!this.partitionMap.isEmpty()) {
            //iterate over the keys in the partition map
            for(String table: partitionMap.keySet()) {
                List<ColumnName> list = partitionMap.get(table);
                boolean firstpass = true;
                sb.append("    Table [");
                sb.append(table);
                sb.append("] will be partitioned by column(s) ");
                for (ColumnName column: list) {
                    if (firstpass) {
                        firstpass = false;
                    }
                    else {
                        sb.append(", ");
                    }
                    sb.append(column);
                }                
                sb.append(".");
                sb.append(System.lineSeparator());
            }
        }
        else {
            sb.append("    The HDFS partitioning object contains no partitioning information.");
            sb.append(System.lineSeparator());
            
        }
    }
    
    /**
     * 
     * Generates the HDFS partition keys for the operation from the values of the partition columns.
     */
    @Override
    public List<String> getPartitionKeys(String tableNameLower, TableMetaData tMeta, DsOperation op) throws Exception{
        List<ColumnName> partitionColList = this.partitionMap.get(tableNameLower);
        if (partitionColList == null) {  //no partitioning requested
            return null;
        }
        List<String> partitionKeys = new ArrayList<String>();   
        for (ColumnName columnName: partitionColList) {
            String value = null;
            StringBuilder sb = new StringBuilder();
            ColumnMetaData cMeta = tMeta.getColumnMetaData(columnName);
            if (cMeta == null) {   //requested partitioning column name does not exist in table metadata
                GGException e = new GGException(new StringBuilder("Table [")
                        .append(tableNameLower)
                        .append("] includes partitioning information for column name [")
                        .append(columnName)
                        .append("].  The column name does not exist in the table metadata.").toString());
                logger.error("HDFS partitioner exception.", e);
                throw e;
            }
            DsColumn col = op.getColumn(cMeta.getIndex()); //grab the operation column for the partitioned column
            if (op.getOperationType().isInsert() || op.getOperationType().isUpdate()) {
                if (col.getAfter() != null) {
                    if (!col.getAfter().isValueNull()) {
                        value = col.getAfterValue();
                        if (value.isEmpty()) {
                            value = null;                            
                        }
                    }
                }
            } else {
                if (op.getOperationType().isDelete()) {
                    if (col.getBefore() != null ) {
                        if (!col.getBefore().isValueNull()) {
                            value = col.getBeforeValue();
                            if (value.isEmpty()) {
                                value = null;                            
                            }
                        }
                    }                                    
                } else {
                    if (op.getOperationType().isTruncate()) {
                        //truncate operations leave the value unset
                    }
                }
            }
            sb.append("par_");
            sb.append(columnName.getOriginalColumnName().toLowerCase());  //partition key names are lowercased
            if ((value == null) || (value.isEmpty())) {
                //null or empty values are written as NULL
                sb.append("=NULL"); 
            }
            else {
                sb.append("=");
                sb.append(value);
            }
            //escape slashes and colons in the key
            int index = sb.indexOf("/");
            while (index > -1) {
                sb.replace(index, index+1, "%2F");  //replace directory separator characters with %2F
                index = sb.indexOf("/");
            } 
            index = sb.indexOf(":");
            while (index > -1) {
                sb.replace(index, index+1, "%3A");  //replace colon characters with %3A
                index = sb.indexOf(":");
            }
            partitionKeys.add(sb.toString());
        }
        return partitionKeys;
    }

    /**
     * Returns the partition key names of a table mapped to their types, or null if the table is not partitioned.
     */
    @Override
    public Map<String, String> getPartitionKeysTypes(String tableNameLower, TableMetaData tMeta) {
        Map<String, String> keyTypeMap = this.columnTypeMap.get(tableNameLower);  //check for an existing processed result
        if (keyTypeMap != null) { //we've already resolved the partition names
            return keyTypeMap;
        }
        List<ColumnName> partitionColList = this.partitionMap.get(tableNameLower);
        if (partitionColList == null) {  //no partitioning requested
            return null;
        }   
        if (partitionColList.size() < 1) { //no partitioning requested
            return null;
        }
        keyTypeMap = new LinkedHashMap<String, String>();
        for (ColumnName columnName: partitionColList) {
                StringBuilder sb = new StringBuilder();
                sb.append("par_");  //prefix for partitioning keys
                sb.append(columnName.getOriginalColumnName().toLowerCase());
                String hiveifiedColName = sb.toString();
                keyTypeMap.put(hiveifiedColName, "string");  //all partition keys are typed as string
        }
        this.columnTypeMap.put(tableNameLower, keyTypeMap);
        return keyTypeMap;
    }
}
