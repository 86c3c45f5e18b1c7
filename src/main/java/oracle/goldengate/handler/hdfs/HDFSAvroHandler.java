package oracle.goldengate.handler.hdfs;

import java.io.IOException;
import java.util.Map;

import oracle.goldengate.datasource.AuthType;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.format.NgObjectFormattedData;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HDFS Avro Handler inherits from the {@link HDFSAbstractHandler} and extends its
 * functionality to provide the ability to convert operations to Avro records and write the
 * data to a file in HDFS in a pure Avro format using the Avro object container file format
 * defined in the Avro specification.  If the HDFS Avro Handler has been configured
 * "per operation" then the operation is converted to an Avro record and written immediately
 * to an HDFS file.  If the HDFS Avro Handler is configured "per transaction" then the operation
 * record is buffered.  The buffered records are converted to Avro and written to an HDFS file when the
 * transaction commit event is received.
 */
public class HDFSAvroHandler extends HDFSAbstractHandler
{
	private static final Logger logger = LoggerFactory.getLogger(HDFSAvroHandler.class);

	/**
	 * Responsible for streaming output to HDFS.
	 */
	private HDFSFileManager hdfsFileManager = new HDFSFileManager(new HDFSAvroFileWriterFactory());

	/**
	 * Responsible for table creation and schema evolution in Hive.
	 */
	private HiveJDBCAvroTableCreator hiveAvroTableCreator;


	/**
	 * Constructor for the HDFS Avro Handler.
	 */
	public HDFSAvroHandler()
	{
		// The base handler is created in operation mode; transactionCommit checks the mode at run
		// time to decide whether to process buffered operations.
		super(TxOpMode.op);

		// Writer properties are handed to the file manager in the constructor, before any
		// configuration setter runs.
		this.hdfsFileManager.setWriterProperties(this.writerProperties);


		this.hiveAvroTableCreator = new HiveJDBCAvroTableCreator();
	}
	/**
	 * Overriding the default HDFSAbstractHandler implementation here
	 * enforcing that the Avro Handler must be partitioned by table.
	 * Due to the complexity and wide variety of Avro schemas,
	 * partitioning by transactions or operations is not appropriate
	 * for the Avro Handler.
	 *
	 * @param partitionByTableText Must be set to "true" for the Avro Handler.
	 */

	public void setPartitionByTable(String partitionByTableText)
	{
		// parseBoolean yields false for null and for any text other than "true" in any case, so a
		// missing or misspelled value is rejected below.
		boolean partitionByTable = Boolean.parseBoolean(partitionByTableText);

		if (!partitionByTable)
		{
			throw new ConfigException("The HDFS Avro Handler must be partitioned by table.  Please modify configuration.");
		}

		this.writerProperties.setPartitionByTable(partitionByTable);

	}

	/**
	 * Overriding the default HDFSAbstractHandler implementation here
	 * enforcing that the Avro Handler must be set to roll on
	 * metadata change.  This rolling on metadata change ensures that an HDFS
	 * files only write records for one specific and consistent Avro schema.
	 *
	 * @param rollOnChangeText Must be set to "true" for the Avro Handler.
	 */

	public void setRollOnMetadataChange(String rollOnChangeText)
	{
		// As with partitioning, null or any text other than "true" yields false and is rejected.
		boolean rollOnChange = Boolean.parseBoolean(rollOnChangeText);

		if (!rollOnChange)
		{
			throw new ConfigException("The HDFS Avro Handler must roll on metadata change.  Please modify configuration.");
		}

		this.writerProperties.setRollOnMetadataChange(rollOnChange);
	}

    /**
     * The codec text is stored as given and is checked only where the writer properties use it.
     */
    public void setCompressionCodec(String compressionCodec){
        this.writerProperties.setCompressionCodec(compressionCodec);
    }


    /**
	 * Configuration handler for the HDFS Avro Handler in the Adapter properties file for the
	 * JDBC URL to connect to Hive in order to create the Hive Avro backed tables.
	 *
	 * @param jdbcUrl The Hive JDBC URL.
	 */

	public void setHiveJdbcUrl(String jdbcUrl)
	{
		this.hiveAvroTableCreator.setHiveConnectionURL(jdbcUrl);
	}

	/**
	 * Configuration handler for the HDFS Avro Handler in the Adapter properties file for the
	 * Hive JDBC username.
	 *
	 * @param username The Hive JDBC username.
	 */

	public void setHiveJdbcUsername(String username)
	{
		this.hiveAvroTableCreator.setHiveUsername(username);
	}

	/**
	 * Configuration handler for the HDFS Avro Handler in the Adapter properties file for the
	 * Hive JDBC password.
	 *
	 * @param password The Hive JDBC password.
	 */

	public void setHiveJdbcPassword(String password)
	{
		this.hiveAvroTableCreator.setHivePassword(password);
	}

	/**
	 * Configuration handler for the HDFS Avro Handler in the Adapter properties file for the
	 * Hive JDBC driver.
	 *
	 * @param driver The Hive JDBC driver to be used.
	 */

	public void setHiveJdbcDriver(String driver)
	{
		this.hiveAvroTableCreator.setHiveDriver(driver);
	}


	/**
	 * Initializes the handler, logs a configuration summary and
	 * authenticates the file manager and schema writer.
	 *
	 * @param conf 		configuration of the handler
	 *
	 * @param metaData 	metadata of the handler
	 */

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData)
	{
		// The partitioner is created before super.init and is read again by the summary below.
		instantiatePartitioner();

        //Set the avro format handler as default if not overridden.
        if(formatter==null){
            // The Avro row format is applied only when no formatter was configured, and before
            // super.init so initialization sees a formatter.
            setFormat("avro_row_hdfs");
        }

		super.init(conf, metaData);

		TemplateNameMapper fileNameMapper = this.writerProperties.instantiateFileNameMapping();
		TemplateNameMapper pathMapper = this.writerProperties.instantiatePathMapping();

		// Hive table creation needs a schema location in HDFS to reference. This check comes after
		// super.init so the schema path property has already been applied.
		if (this.hiveAvroTableCreator.getHiveConnectionURL() != null && this.writerProperties.getSchemaFilePath() == null)
		{
			throw new ConfigException("The HDFS Avro Handler is configured to create Hive tables for the data"
					+ " loaded to HDFS by providing the Hive JDBC URL of ["
					+ this.hiveAvroTableCreator.getHiveConnectionURL() + "].  However, the required HDFS schema"
					+ " location to write Avro schemas has not been configured.  This configuration is"
					+ " inconsistent.");
		}

		if (logger.isInfoEnabled())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("**** Begin HDFS Avro Handler - Configuration Summary ****");
			sb.append(System.lineSeparator());
			sb.append("  Mode of operation is set to ");
			sb.append(this.getMode());
			sb.append(".");
			sb.append(System.lineSeparator());
			if (this.writerProperties.getPartitionByTable())
			{
				sb.append("  Data streamed to HDFS will be partitioned by table.");
			}
			else
			{
				sb.append("  Data streamed to HDFS will not be partitioned by table.");
			}
			sb.append(System.lineSeparator());
			sb.append("  File names will be generated in HDFS using the template [");
			fileNameMapper.logState(sb);
			sb.append("].");
			sb.append(System.lineSeparator());
			sb.append("  The path in HDFS for data files will be generated using the template [");
			pathMapper.logState(sb);
			sb.append("].");
			sb.append(System.lineSeparator());
			if (getIncludeTokens())
			{
				sb.append("  Tokens will be included in the output.");
			}
			else
			{
				sb.append("  Tokens will not be included in the output.");
			}
			sb.append(System.lineSeparator());
			sb.append("  The maximum HDFS file size has been set to ");
			sb.append(this.writerProperties.getMaxFileSize());
			sb.append(" bytes.");
			sb.append(System.lineSeparator());
			// An interval of zero or less means time-based rolling is off; the same rule applies
			// to the inactivity interval below.
			if (this.writerProperties.getFileRollInterval() > 0)
			{
				sb.append("  File rolling based on time is configured to occur every ");
				sb.append(this.writerProperties.getFileRollInterval());
				sb.append(" milliseconds.");
			}
			else
			{
				sb.append("  Rolling of HDFS files based on time is configured as off.");
			}
			sb.append(System.lineSeparator());
			if (this.writerProperties.getInactivityRollInterval() > 0)
			{
				sb.append("  Rolling of HDFS files on write inactivity has been configured to occur after ");
				sb.append(this.writerProperties.getInactivityRollInterval());
				sb.append(" milliseconds.");
			}
			else
			{
				sb.append("  Rolling of HDFS files based on write inactivity is configured as off.");
			}
			sb.append(System.lineSeparator());
			if (this.writerProperties.getRollOnMetadataChange())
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
			partitioner.getPartitionLoggingInfo(sb);
			sb.append("  HDFS Handler Authentication type has been configured to use [");
			sb.append(this.getAuthType()).append("]");
			sb.append(System.lineSeparator());
			if (this.getAuthType() == AuthType.kerberos)
			{
				sb.append("    Kerberos Principal [").append(this.getKerberosPrincipal()).append("]");
				sb.append(System.lineSeparator());
				sb.append("    Kerberos keytab file path [").append(this.getKerberosKeytabFile()).append("]");
				sb.append(System.lineSeparator());
			}

			sb.append("  The configured Avro compression codec is [");
			sb.append(this.writerProperties.getCompressionCodec().toString());
			sb.append("].");
			sb.append(System.lineSeparator());

			if (this.writerProperties.getSchemaFilePath() == null)
			{
				sb.append("  The HDFS Avro Handler is not configured to persist Avro schemas to HDFS.");
			}
			else
			{
				sb.append("  The HDFS Avro Handler is configured to persist Avro Schemas in the HDFS directory [");
				sb.append(this.writerProperties.getSchemaFilePath());
				sb.append("].");
			}
			sb.append(System.lineSeparator());

			if (this.hiveAvroTableCreator.getHiveConnectionURL() == null)
			{
				sb.append("  The HDFS Avro Handler is not configured to create Hive tables for the data loaded into HDFS.");
				sb.append(System.lineSeparator());
			}
			else
			{
				sb.append("  The HDFS Avro Handler is configured to create Hive tables for the data loaded to HDFS.");
				sb.append(System.lineSeparator());
				sb.append("    The Hive JDBC connection URL is configured as [");
				sb.append(this.hiveAvroTableCreator.getHiveConnectionURL());
				sb.append("].");
				sb.append(System.lineSeparator());
				sb.append("    The Hive JDBC driver class is configured as [");
				sb.append(this.hiveAvroTableCreator.getHiveDriver());
				sb.append("].");
				sb.append(System.lineSeparator());
				if (this.hiveAvroTableCreator.getHiveUsername() != null)
				{
					// The username is only compared with the JVM user.name property and is never
					// written to the log.
					if (!this.hiveAvroTableCreator.getHiveUsername().equals(System.getProperty("user.name")))
					{
						sb.append("    The Hive JDBC username is set to use a custom value.");
					}
					else
					{
						sb.append("    The Hive JDBC username is set to use the system default.");
					}
				}
				else
				{
					sb.append("    The Hive JDBC username is set to null.");
				}
				sb.append(System.lineSeparator());
				// Only whether a password is set is logged, never its value.
				if (this.hiveAvroTableCreator.isHivePasswordSet())
				{
					sb.append("    The Hive JDBC password has been set.");
				}
				else
				{
					sb.append("    The Hive JDBC password is unset.");
				}
				sb.append(System.lineSeparator());
			}

			if(this.writerProperties.getHsync()){
				sb.append("  The HDFS Handler has been configured to call the HDFS " +
						"hsync method at transaction commit to ensure write durability.");
				sb.append(System.lineSeparator());
			}

			sb.append("**** End HDFS Handler - Configuration Summary ****");
			sb.append(System.lineSeparator());

			logger.info(sb.toString());
		}

		// Authentication runs after the summary is logged. The same properties object is handed to
		// both the file manager and the schema writer so data and schema files use one identity.
		AuthenticationProperties authenticationProperties = new AuthenticationProperties(
				this.getAuthType(),
				this.getKerberosKeytabFile(),
				this.getKerberosPrincipal()
		);
		authenticationProperties.authenticate();
		this.hdfsFileManager.setAuthenticationProperties(authenticationProperties);
		this.schemaWriter.setAuthenticationProperties(authenticationProperties);
	}

	/**
	 * The handler manages a transaction as well as writing the data to a target system.
	 * <p>
	 * The implementer should carefully consider the implications of failing to
	 * 	successfully persist the data (by throwing an exception and, depending
	 * 	on the adapter, cause the pipeline to abend):
	 *
	 * @param event	An event containing the transaction data
	 * @param transaction A wrapper around a collection of operations that represent
	 *                    a transaction from the source database.
	 *
	 * @return OK on success or ABEND on failure
	 */
	@Override
	public Status transactionCommit(DsEvent event, DsTransaction transaction)
	{
		logger.debug("Invoked HDFS Handler method \"transactionCommit\".");

		super.transactionCommit(event, transaction);

		Status status = Status.OK;

		operationData.incrementNumTxs();

		Tx tx = new Tx(transaction, this.getMetaData(), this.getConfig());

		// Buffered operations are formatted and written here at commit only in transaction mode
		// with per-operation formatting off; otherwise each operation was already written by
		// processOp as it arrived, and this loop is skipped. The first non-OK operation stops the
		// loop and its status is kept.
		if (!isOperationMode() && !getFormatPerOp()) {
            for (Op op : tx)
            {
                status = processOp(tx, op);

                if (status != Status.OK)
                {
                    break;
                }
            }
        }

		// A failure in the file manager's background thread turns the commit into ABEND even when
		// every operation above returned OK.
		if (this.hdfsFileManager.hasManagerThreadErrorOccurred())
		{
			logger.error("The HDFS file manager thread has experienced a failure.");
			status = Status.ABEND;
		}

		if (status == Status.OK)
		{

			logger.debug("Calling HDFS hflush for transaction commit pos="+tx.getTranID());

			// Files are flushed only when nothing failed, and the flush result becomes the commit
			// status.
			status = hdfsFileManager.flushAll();
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("  Received transaction commit event, transaction count=" +
					this.operationData.getNumTxs() +
					", pos=" + tx.getTranID() +
					" (total_ops= " + tx.getTotalOps() +
					", buffered=" + tx.getSize() + ")" +
					", ts=" + tx.getTimestamp());
		}

		return status;
	}


	/**
	 * This function performs the conversion of the incoming operation to a GenericRecord.
	 *
	 * @param op A wrapper around an operation or a transaction from the source database.
	 * @return OK on success or ABEND on failure
	 */
	@Override
	public Status processOp(Tx currentTx, Op op)
	{
		Status status = Status.OK;
		if (logger.isDebugEnabled())
		{
			logger.debug(
					"Process operation: table=[" + op.getTableName() +
							"], op pos=" + op.getPosition() +
							", tx pos=" + currentTx.getTranID() +
							", op ts=" + op.getTimestamp());
		}

		// Counters are incremented before formatting, so operations that later fail are still
		// counted.
		incrementCounters(op);

		@SuppressWarnings("deprecation")
		TableName tname = op.getTableName();
		String origTableName = tname.getOriginalName();
		TableMetaData tMeta = op.getTableMeta();

		NgObjectFormattedData data = (NgObjectFormattedData)this.formatter.createNgFormattedData();
		String partitionKeys = null;
		String hdfsSchemaUri = null;
		boolean isWriterNew = false;
		String location = null;

		try
		{
			this.formatter.formatOp(currentTx.getTransaction(), op.getOperation(), tMeta, data);
			// Partition keys are computed only after formatting succeeds; a formatting exception
			// leaves them null and sets ABEND, which skips the schema, write and Hive steps.
			partitionKeys = getPartitionKeys(origTableName, tMeta, op.getOperation());
		}
		catch (Exception exception)
		{
			logger.error("HDFS Avro Handler failed to process operation: table=[" +
							op.getTableName() +
							"], op pos=" + op.getPosition() +
							", tx pos=" + currentTx.getTranID() +
							", op ts=" + op.getTimestamp()
					, exception);
			status = Status.ABEND;
		}

		// The schema is written only when the formatter produced schema bytes for this operation,
		// and only if formatting succeeded.
		if (data.getSchemaAsBytes()  != null && status == Status.OK)
		{
			status = schemaWriter.writeSchema(tname.getOriginalName(), data.getSchemaSuffix(),data.getSchemaAsBytes());
			// The URI is read before clear() because clear() resets the writer's state for the
			// next schema.
			hdfsSchemaUri = this.schemaWriter.getUriString();
			this.schemaWriter.clear();
		}

		if (this.hdfsFileManager.hasManagerThreadErrorOccurred())
		{
			logger.error("The HDFS file manager thread has experienced a failure.");
			status = Status.ABEND;
		}

		if(status == Status.OK)
		{
			// Writers are looked up by original table name plus partition keys, so each partition
			// of a table streams to its own file.
			HDFSAvroFileWriter writer = ((HDFSAvroFileWriter)this.hdfsFileManager.getHDFSFileWriter(origTableName, partitionKeys, tname));

			for(int i = 0; i < data.size(); i++)
			{

				GenericRecord rec = (GenericRecord) data.getObjects(i);
				Schema schema = (Schema) data.getSchemas(0);

				status = writer.write(rec, schema);
				if(status != Status.OK)
				{
					logger.error(
							"HDFS Avro Handler failed to write to HDFS for operation: table=[" +
									op.getTableName() +
									"], op pos=" + op.getPosition() +
									", tx pos=" + currentTx.getTranID() +
									", op ts=" + op.getTimestamp());
					break;
				}
			}

			if (status == Status.OK)
			{
				// The new-writer flag is read and then reset, so partition registration below runs
				// only once for each newly opened file rather than once per operation.
				isWriterNew = writer.isWriterNew();
				writer.unnewWriter();
			}

			// The location is taken even after a failed write, but the Hive step below runs only
			// on OK.
			location = writer.getLocation();
		}
		if (status == Status.OK && this.hiveAvroTableCreator.isHiveIntegrationEnabled())
		{

			// If we're configured to write the schema to the filesystem, then we can register it.  Otherwise just register the partitions.
			if (hdfsSchemaUri != null && !hdfsSchemaUri.isEmpty())
			{
				// Need to get the partition key types.
				Map<String,String> map = getPartitionKeysTypes(origTableName, tMeta);
				// A persisted schema URI lets the table itself be created or evolved along with
				// its partitions; without one, only partitions can be registered, and only for a
				// new file with partition keys.
				status = this.hiveAvroTableCreator.createTableRegisterPartitions(tname.getOriginalSchemaName(), tname.getOriginalShortName(), location, hdfsSchemaUri, map);

			}
			else if (partitionKeys != null)
			{
				if (isWriterNew)
				{
					status = this.hiveAvroTableCreator.registerPartitions(tname.getOriginalSchemaName(), tname.getOriginalShortName());
				}
			}
		}

		return status;
	}


	/**
	 * Method to perform any necessary cleanup of resources at the termination
	 * of the handler.
	 */
	@Override
	public void destroy() {
		logger.debug("Invoked HDFS Avro Handler method \"destroy\".");

		try
		{
			// An IOException while closing files is logged but not rethrown, so super.destroy
			// still runs.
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
		// The file manager sees the DDL event only when the base handler returned OK.
		Status status = super.ddlOperation(opType, objectType, objectName, ddlText);

		if (status == Status.OK)
		{
			status = this.hdfsFileManager.ddlOperation(opType, objectType, objectName, ddlText);
		}

		return status;
	}

	@Override
	public Status metaDataChanged(DsEvent event, DsMetaData meta)
	{
		// The file manager sees the metadata change only when the base handler returned OK;
		// roll-on-metadata-change is enforced on for this handler.
		Status status = super.metaDataChanged(event, meta);

		if (status == Status.OK)
		{
			status = this.hdfsFileManager.metaDataChanged(event, meta);
		}

		return status;
	}
}
