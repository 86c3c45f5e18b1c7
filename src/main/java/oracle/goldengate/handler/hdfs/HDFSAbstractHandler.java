/*
 * Base for HDFS output handlers on NgFormattedOutputHandler: property setters forward into one
 * HDFSWriterProperties, and each operation goes to the subclass's processOp when the handler runs
 * in operation mode or formats per operation. It counts DDL operations and metadata change events
 * itself, and inserts, updates and deletes when subclasses call incrementCounters; reportStatus
 * reads these counters. The schema writer is given the same writerProperties object in the
 * constructor. Partition paths come from the partitioner, which instantiatePartitioner sets to a
 * default class when none is configured; getPartitionKeys and getPartitionKeysTypes need it set
 * first.
 */
package oracle.goldengate.handler.hdfs;

import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.handler.NgFormattedOutputHandler;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HDFSAbstractHandler extends NgFormattedOutputHandler {

  // Define a static logger variable so that it references the Logger instance
  // named
  // `HDFSAbstractHandler`.
  private static final Logger logger = LoggerFactory.getLogger(HDFSAbstractHandler.class);

  /**
   * Counters shown by reportStatus; this class raises them only for DDL and metadata events and
   * through incrementCounters.
   */
  protected HDFSOperationData operationData;

  // Writer properties
  protected HDFSWriterProperties writerProperties = new HDFSWriterProperties();

  protected HDFSSchemaWriter schemaWriter;


  public HDFSAbstractHandler(TxOpMode m) {
    super(m);
    operationData = new HDFSOperationData();

    schemaWriter = new HDFSSchemaWriter();
    // Passes the same writerProperties object that the property setters below update.
    schemaWriter.setHDFSWriterProperties(writerProperties);
  }



  // ********** Property setters **********
  // ********** Property setters **********



  /**
   * Set the maximum file size of an HDFS file.
   *
   * @param size - Size in bytes.
   */
  public void setMaxFileSize(String size) {
    // forwarding to the properties class
    writerProperties.setMaxFileSize(size);
  }

  /**
   * Each setter here only forwards its value to writerProperties; the handler stores and checks
   * nothing itself.
   */
  public void setPathMappingTemplate(String pmt) {
    writerProperties.setPathMappingTemplate(pmt);
  }

  public void setSchemaFilePath(String path) {
    writerProperties.setSchemaFilePath(path);
  }

  public void setFileRollInterval(String interval) {
    writerProperties.setFileRollInterval(interval);
  }

  public void setInactivityRollInterval(String interval) {
    writerProperties.setInactivityRollInterval(interval);
  }

  public void setFileNameMappingTemplate(String fnmt) {
    writerProperties.setFileNameMappingTemplate(fnmt);
  }

  public void setHsync(boolean hsync) {
    writerProperties.setHsync(hsync);
  }



  // ********** Event Processors **********
  // ********** Event Processors **********



  /**
   * {@inheritDoc}
   * Logs the begin transaction event.
   */
  @Override
  public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
    logger.debug("Invoked HDFS Handler method \"transactionBegin\".");
    
    // Lets the superclass handle the event first, then logs the transaction count and ID when
    // debug is on.
    super.transactionBegin(e, tx);

    if (logger.isDebugEnabled()) {
      String eventFormat = String.format("Received begin tx event, numTx=%d : position=%s", operationData.getNumTxs(), tx.getTranID());
      logger.debug(eventFormat);
    }
    return GGDataSource.Status.OK;
  }


  @Override
  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction transaction, DsOperation operation) {
    logger.debug("Invoked HDFS Handler method \"operationAdded\".");
    
    GGDataSource.Status status = GGDataSource.Status.OK;

    super.operationAdded(e, transaction, operation);

    // Process each operation immediately in operation mode or when formatting per operation.
    if (isOperationMode() || getFormatPerOp()) {
      // Wraps the raw transaction and operation in the Tx and Op adapter types with the current
      // metadata and config; processOp's status becomes this method's result, and in any other
      // mode OK is returned without processing.
      Tx tx = new Tx(transaction, getMetaData(), getConfig());

      TableMetaData tMeta = operation.getTableMetaData();

      Op op = new Op(operation, tMeta, getConfig());
      status = processOp(tx, op);
    }

    return status;
  }


  /**
   * Increment the operation counters, i.e. 'insert', 'update', 'delete'.
   *
   * @param op -Goldengate custom operation object.
   */

  protected void incrementCounters(Op op) {
    // An operation type that is none of insert, update or delete changes no counter.
    if (op.getOpType().isInsert()) {
      operationData.incrementNumInserts();
    } else if (op.getOpType().isUpdate()) {
      operationData.incrementNumUpdates();
    } else if (op.getOpType().isDelete()) {
      operationData.incrementNumDeletes();
    }
  }



  /**
   * {@inheritDoc}
   * Counts the metadata change event.
   */
  @Override
  public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
    // Counted before the superclass runs, so the event is counted whatever that call returns.
    operationData.incrementMetadataChangeEventOps();
    logger.debug("Invoked HDFS Handler method \"metaDataChanged\".");

    return super.metaDataChanged(e, meta);
  }


  /**
   * Builds a one-line summary from the counters, for example "Status report: mode=...,
   * transactions=3, operations=10, inserts=7, ...".
   */
  public String reportStatus() {
    logger.debug("Invoked HDFS Handler method \"reportStatus\".");
    
    StringBuilder sb = new StringBuilder();
    sb.append("Status report: ");
    sb.append("mode=").append(getMode());
    sb.append(", transactions=").append(operationData.getNumTxs());
    sb.append(", operations=").append(operationData.getNumOps());
    sb.append(", inserts=").append(operationData.getNumInserts());
    sb.append(", updates=").append(operationData.getNumUpdates());
    sb.append(", deletes=").append(operationData.getNumDeletes());
    sb.append(", ddl operations=").append(operationData.getNumDdlOps());
    sb.append(", metadata change events=").append(operationData.getMetadataChangeEventOps());

    return sb.toString();
  }



  // ********** Partitioner **********
  // ********** Partitioner **********


  protected void instantiatePartitioner() {
    // Fills in the default partitioner class only when none was set, so a configured partitioner
    // is kept.
    if (partitioner == null) { // doesn't have to be configured in the properties
      setPartitioner("oracle.goldengate.partitioner.hdfs.HDFSPartitioner");
    }
  }

  /**
   * Joins the partition keys of the operation into a path.
   *
   * @return partition path, or null if there are no partition keys
   */
  protected String getPartitionKeys(String tableName, TableMetaData tMeta, DsOperation op) throws Exception {
    // Needs the partitioner to be set, for example by instantiatePartitioner; exceptions from the
    // partitioner propagate to the caller.
    List<String> partitionKeys = partitioner.getPartitionKeys(tableName, tMeta, op);

    // No keys give null, which callers must handle; one key is returned unchanged; keys ["us",
    // "east"] become "us" then "us/east", since a slash is added only after the first key.
    if (partitionKeys == null || partitionKeys.size() < 1) {
      return null;

    } else if (partitionKeys.size() == 1) {
      return partitionKeys.get(0);

    } else {
      StringBuilder sb = new StringBuilder();
      for (String str : partitionKeys) {
        if (sb.length() > 0)
          sb.append("/");
        sb.append(str);
      }
      return sb.toString();
    }
  }


  /** gets partition keys and types from the partitioner */
  protected Map<String, String> getPartitionKeysTypes(final String tableName, TableMetaData tMeta) {
    return partitioner.getPartitionKeysTypes(tableName, tMeta);
  }


  /**
   * Called by operationAdded for each operation handled immediately; its status is returned to the
   * caller of operationAdded.
   */
  public abstract GGDataSource.Status processOp(Tx tx, Op op);


  @Override
  public GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName,
      String ddlText) {
    // Counted before delegating, so the DDL count rises whatever the superclass call returns.
    operationData.incrementDdlOps();
    return super.ddlOperation(opType, objectType, objectName, ddlText);
  }


}// end HDFSAbstractHandler
