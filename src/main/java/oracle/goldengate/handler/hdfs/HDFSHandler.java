/*
 * Streams replicated operations to HDFS as byte arrays. init builds the partitioner, runs the
 * parent init, logs a configuration summary, then authenticates and gives one authentication
 * object to both the file manager and the schema writer. Each operation is formatted, its schema
 * is written when the formatter produced one, and its records are appended to a writer that the
 * file manager picks by table and partition keys. At commit, buffered operations are processed
 * here only in the whole-transaction, whole-format case; then a file-manager thread failure forces
 * ABEND, and otherwise every open writer is flushed. The setters change the shared
 * writerProperties that init and the file manager read.
 */
package oracle.goldengate.handler.hdfs;

import java.io.IOException;

import oracle.goldengate.datasource.AuthType;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.format.NgFormattedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an HDFS Handler for Oracle GoldenGate.  This handler streams
 * GoldenGate records formatted as byte arrays to HDFS.
 */
public class HDFSHandler extends HDFSAbstractHandler
{
    private static final Logger logger = LoggerFactory.getLogger(HDFSHandler.class);
    /**
     * Built during field initialization from the inherited writerProperties, which is handed to
     * the byte-array writer factory here and again to the manager in the constructor.
     */
    private HDFSFileManager hdfsFileManager =
            new HDFSFileManager(new HDFSByteArrayFileWriterFactory(writerProperties));

    public HDFSHandler()
    {
        // Passes op mode to the parent; transactionCommit formats buffered operations itself only
        // when the handler is not in operation mode.
        super(TxOpMode.op);
        hdfsFileManager.setWriterProperties(writerProperties);
    }

    public void setPartitionByTable(String pbt)
    {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so null, an empty
        // string or "yes" all turn partitioning by table off.
        writerProperties.setPartitionByTable(Boolean.parseBoolean(pbt));
    }

    public void setRollOnMetadataChange(String rollOnChange)
    {
        // Parsed like setPartitionByTable: any value other than a case-insensitive "true", null
        // included, disables rolling on metadata change.
        writerProperties.setRollOnMetadataChange(Boolean.parseBoolean(rollOnChange));
    }

    public void setOpenNextFileAtRoll(boolean openFileAtRoll)
    {
        // Unlike the two setters above, this one takes a boolean, so no string parsing happens
        // here.
        writerProperties.setOpenNextFileAtRoll(openFileAtRoll);
    }

    @Override
    public void init(DsConfiguration conf, DsMetaData metaData)
    {
        // The partitioner is created before the parent init runs.
        instantiatePartitioner();

        // Parent initialization runs only after the partitioner exists, and before the mappers and
        // summary read writerProperties.
        super.init(conf, metaData);
        // Both mappers are built on every init, but below they are only used to print their
        // templates into the summary.
        TemplateNameMapper templateNameMapper = writerProperties.instantiateFileNameMapping();
        TemplateNameMapper pathMapper = writerProperties.instantiatePathMapping();


        // The whole summary is built only when info logging is on; authentication further down
        // runs either way.
        if (logger.isInfoEnabled())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("**** Begin HDFS Handler - Configuration Summary ****");
            sb.append(System.lineSeparator());
            sb.append("  Mode of operation is set to ");
            sb.append(this.getMode());
            sb.append(".");
            sb.append(System.lineSeparator());

            if(writerProperties.getPartitionByTable())
            {
                sb.append("  Data streamed to HDFS will be partitioned by table.");
            }
            else
            {
                sb.append("  Data streamed to HDFS will not be partitioned by table.");
            }
            sb.append(System.lineSeparator());

            sb.append("  File names will be generated in HDFS using the template [");
            templateNameMapper.logState(sb);
            sb.append("].");
            sb.append(System.lineSeparator());

            sb.append("  The path in HDFS for data files will be generated using the template [");
            pathMapper.logState(sb);
            sb.append("].");
            sb.append(System.lineSeparator());

            if (this.getIncludeTokens())
            {
                sb.append("  Tokens will be included in the output.");
            }
            else
            {
                sb.append("  Tokens will not be included in the output.");
            }
            sb.append(System.lineSeparator());

            sb.append("  The maximum HDFS file size has been set to ");
            sb.append(writerProperties.getMaxFileSize());
            sb.append(" bytes.");
            sb.append(System.lineSeparator());

            // Only a positive interval counts as time-based rolling; zero or a negative value is
            // reported as off.
            if (writerProperties.getFileRollInterval() > 0)
            {
                sb.append("  File rolling based on time is configured to occur every ");
                sb.append(writerProperties.getFileRollInterval());
                sb.append(" milliseconds.");
            }
            else
            {
                sb.append("  Rolling of HDFS files based on time is configured as off.");
            }
            sb.append(System.lineSeparator());

            if (writerProperties.getInactivityRollInterval()  > 0)
            {
                sb.append("  Rolling of HDFS files on write inactivity has been configured to occur after ");
                sb.append(writerProperties.getInactivityRollInterval());
                sb.append(" milliseconds.");
            }
            else
            {
                sb.append("  Rolling of HDFS files based on write inactivity is configured as off.");
            }
            sb.append(System.lineSeparator());

            if (writerProperties.getOpenNextFileAtRoll())
            {
                sb.append("  New HDFS files will be created when the current HDFS file is rolled.  The process will not wait until data is available to create the HDFS file.");
            }
            else
            {
                sb.append("  New HDFS files will not be created when the current HDFS file is rolled.  The process will wait until data is available to create the HDFS file.");
            }
            sb.append(System.lineSeparator());

            if (writerProperties.getRollOnMetadataChange())
            {
                sb.append("  Rolling of HDFS files in the case of a metadata change event is enabled.");
            }
            else
            {
                sb.append("  Rolling of HDFS files in the case of a metadata change event is disabled.");
            }
            sb.append(System.lineSeparator());


            sb.append("  HDFS partitioning information:");
            sb.append(System.lineSeparator());

            // The partitioner appends its own description straight into the same builder.
            partitioner.getPartitionLoggingInfo(sb);

            // A null schema path is reported as no schema directory; any non-null path, even an
            // empty one, is printed as a directory.
            if (writerProperties.getSchemaFilePath() != null)
            {
                sb.append("  Schema information will be written to HDFS directory [");
                sb.append(writerProperties.getSchemaFilePath());
                sb.append("].");
            }
            else
            {
                sb.append("  Schema information will not be written to an HDFS directory.");
            }
            sb.append(System.lineSeparator());


            sb.append("  HDFS Handler Authentication type has been configured to use [");
            sb.append(this.getAuthType()).append("]");
            sb.append(System.lineSeparator());

            // Principal and keytab path are printed only for Kerberos; other auth types show just
            // the type.
            if(this.getAuthType() == AuthType.kerberos)
            {
                sb.append("    Kerberos Principal [").append(this.getKerberosPrincipal()).append("]");
                sb.append(System.lineSeparator());
                sb.append("    Kerberos keytab file path [").append(this.getKerberosKeytabFile()).append("]");
                sb.append(System.lineSeparator());
            }

            if(writerProperties.getHsync())
            {
                sb.append("  The HDFS Handler has been configured to call the HDFS hsync method at transaction commit to ensure write durability.");
                sb.append(System.lineSeparator());
            }

            sb.append("**** End HDFS Handler - Configuration Summary ****");
            sb.append(System.lineSeparator());
            logger.info(sb.toString());
        }

        // Authentication happens after the parent init has set the auth type, principal and
        // keytab.
        AuthenticationProperties authenticationProperties =
                new AuthenticationProperties(this.getAuthType(),
                                             this.getKerberosKeytabFile(),
                                             this.getKerberosPrincipal());
        authenticationProperties.authenticate();

        // The same authenticated properties object is shared by the file manager and the schema
        // writer, so both connect with one identity.
        this.hdfsFileManager.setAuthenticationProperties(authenticationProperties);

        schemaWriter.setAuthenticationProperties(authenticationProperties);
    }

    @Override
    public Status transactionCommit(DsEvent e, DsTransaction transaction)
    {
        logger.debug("Invoked HDFS Handler method \"transactionCommit\".");

        // The parent's commit handling runs first; its returned status is not used here.
        super.transactionCommit(e, transaction);
        GGDataSource.Status status = Status.OK;
        // The transaction count grows before any operation is processed, so a commit that later
        // fails is still counted.
        this.operationData.incrementNumTxs();

        Tx tx = new Tx(transaction, getMetaData(), getConfig());

        // Operations are written here only when neither operation mode nor per-op formatting is
        // set; the loop stops at the first non-OK status, so later operations of the transaction
        // are not written.
        if (!this.isOperationMode() && !this.getFormatPerOp())
        {
            for (Op op : tx)
            {
                status = this.processOp(tx, op);
                if (status != Status.OK)
                {
                    break;
                }
            }
        }

        // Checked even if an operation already failed; a background manager-thread failure always
        // turns the result into ABEND.
        if (this.hdfsFileManager.hasManagerThreadErrorOccurred())
        {
            logger.error("The HDFS file manager thread has experienced a failure.");
            status = Status.ABEND;
        }

        // Flushing happens only when all earlier steps succeeded, and flushAll's status becomes
        // the commit result.
        if (status == Status.OK)
        {
            logger.debug("Calling HDFS hflush for transaction commit pos="+tx.getTranID());
            status = this.hdfsFileManager.flushAll();
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("  Received transaction commit event" +
                         ", transaction count=" + this.operationData.getNumTxs() +
                         ", pos=" + tx.getTranID() +
                         " (total_ops= " +  tx.getTotalOps() +
                         ", buffered=" + tx.getSize() + ")" +
                         ", ts=" + tx.getTimestamp());
        }

        return status;
    }


    @Override
    public Status processOp(Tx currentTx, Op op)
    {
        Status status = Status.OK;

        if (logger.isDebugEnabled())
        {
            logger.debug("Process operation: table=[" + op.getTableName() + "]" +
                    ", op pos=" + op.getPosition() +
                    ", tx pos=" + currentTx.getTranID() +
                    ", op ts=" + op.getTimestamp());
        }

        // Counters grow before formatting, so an operation that then fails is still counted.
        incrementCounters(op);

        TableName tname = op.getTableName();
        // The original table name keys partition-key lookup, schema writing and writer selection
        // below.
        String origTableName = tname.getOriginalName();
        TableMetaData tMeta = op.getTableMeta();


        // A fresh container per operation keeps one operation's formatted records apart from the
        // next.
        NgFormattedData data = formatter.createNgFormattedData();

        String partitionKeys = null;
        // Any exception from formatting or from deriving partition keys is logged and turned into
        // ABEND rather than rethrown; partitionKeys stays null when formatOp throws.
        try
        {
            formatter.formatOp(currentTx.getTransaction(), op.getOperation(), tMeta, data);
            partitionKeys = getPartitionKeys(origTableName, tMeta, op.getOperation());
        }
        catch(Exception e)
        {
            logger.error("HDFS Handler failed to process operation: table=[" + op.getTableName() + "]" +
                    ", op pos=" + op.getPosition() +
                    ", tx pos=" + currentTx.getTranID() +
                    ", op ts=" + op.getTimestamp(), e);
            status = Status.ABEND;
        }

        data.getWrapperSchemaAsBytes();

        // A schema is written only when the formatter produced schema bytes and nothing has failed
        // yet.
        if (data.getSchemaAsBytes() != null && status == Status.OK)
        {
            status = schemaWriter.writeSchema(tname.getOriginalName(), data.getSchemaSuffix(), data.getSchemaAsBytes());
        }

        // The background thread is checked before each write so records are not handed to a
        // manager that has already failed.
        if (this.hdfsFileManager.hasManagerThreadErrorOccurred())
        {
            logger.error("The HDFS file manager thread has experienced a failure.");
            status = Status.ABEND;
        }

        if (status == Status.OK)
        {
            // The writer is chosen by original table name, partition keys and table name, so each
            // table and partition combination writes to its own file.
            HDFSFileWriter writer = (HDFSFileWriter)this.hdfsFileManager.getHDFSFileWriter(origTableName, partitionKeys, tname);

            // Records are written in order; with three records where the second write fails, two
            // records' bytes are added to the metric and the third record is never written.
            for (int i = 0; i < data.size(); i++)
            {
                byte[] byteData = data.getBytes(i);
                status = writer.write(byteData);
                // Bytes are counted before the status check, so a record whose write failed is
                // still counted.
                this.handlerMetric.addMessageBytes(byteData.length);

                if (status != Status.OK)
                {
                    logger.error("HDFS Handler failed to write to HDFS for operation: table=[" + op.getTableName() + "]" +
                            ", op pos=" + op.getPosition() +
                            ", tx pos=" + currentTx.getTranID() +
                            ", op ts=" + op.getTimestamp());

                    return status;
                }
            }
        }
        return status;
    }

    @Override
    public void destroy()
    {
        logger.debug("Invoked HDFS Handler method \"destroy\".");

        try
        {
            // An IOException while closing files is logged and not rethrown, so the parent's
            // destroy still runs.
            this.hdfsFileManager.destroy();
        }
        catch (IOException ioe)
        {
            logger.error("A failure occurred closing the HDFS file output stream.", ioe);
        }

        super.destroy();
    }


    @Override
    public Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText)
    {
        // The file manager sees the DDL event only if the parent accepted it; otherwise the
        // parent's status is returned unchanged.
        Status status = super.ddlOperation(opType, objectType, objectName, ddlText);

        if(status == Status.OK)
        {
            status = this.hdfsFileManager.ddlOperation(opType, objectType, objectName, ddlText);
        }

        return status;

    }

    @Override
    public Status metaDataChanged(DsEvent e, DsMetaData meta)
    {
        // Same order as for DDL: the file manager reacts to the metadata change only when the
        // parent returned OK.
        Status status = super.metaDataChanged(e, meta);
        if(status == Status.OK)
        {
            status = this.hdfsFileManager.metaDataChanged(e, meta);
        }

        return status;
    }

}
