// Stand-in for the GoldenGate Java adapter API: the base of handlers that write formatted operations.
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.AuthType;
import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.format.AvroFormatter;
import oracle.goldengate.datasource.format.DelimitedTextFormatter;
import oracle.goldengate.datasource.format.JsonFormatter;
import oracle.goldengate.datasource.format.NgFormatter;
import oracle.goldengate.datasource.format.XmlFormatter;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.partitioner.NgPartitioner;
import oracle.goldengate.util.ConfigException;

public abstract class NgFormattedOutputHandler implements DataSourceListener {
    /** Counts what the handler wrote. */
    public static class HandlerMetric {
        private long messageBytes;

        public void addMessageBytes(long bytes) {
            messageBytes += bytes;
        }
    }

    private static final String PARTITIONER_PREFIX = "partitioner.";

    protected NgFormatter formatter;
    protected NgPartitioner partitioner;
    protected HandlerMetric handlerMetric = new HandlerMetric();

    private TxOpMode mode;
    private boolean includeTokens = false;
    private boolean formatPerOp = false;
    private AuthType authType = AuthType.none;
    private String kerberosPrincipal;
    private String kerberosKeytabFile;
    private DsConfiguration config;
    private DsMetaData metaData;

    public NgFormattedOutputHandler(TxOpMode mode) {
        this.mode = mode;
    }

    public void setFormat(String format) {
        switch (format) {
            case "delimitedtext":
            case "sequencefile":
                formatter = new DelimitedTextFormatter();
                break;
            case "json":
            case "json_row":
            case "json_op":
                formatter = new JsonFormatter();
                break;
            case "xml":
                formatter = new XmlFormatter();
                break;
            case "avro":
            case "avro_row":
            case "avro_row_ocf":
            case "avro_op":
            case "avro_op_ocf":
            case "avro_row_hdfs":
                formatter = new AvroFormatter();
                break;
            default:
                if (!format.contains(".")) {
                    throw new ConfigException("The format [" + format + "] is unknown.");
                }
                formatter = (NgFormatter) newInstance(format);
        }
    }

    public void setPartitioner(String className) {
        partitioner = (NgPartitioner) newInstance(className);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ConfigException("Unable to create an instance of [" + className + "].", e);
        }
    }

    public void setMode(String mode) {
        this.mode = TxOpMode.valueOf(mode.trim().toLowerCase());
    }

    public TxOpMode getMode() {
        return mode;
    }

    public boolean isOperationMode() {
        return mode == TxOpMode.op;
    }

    public void setIncludeTokens(boolean includeTokens) {
        this.includeTokens = includeTokens;
    }

    public boolean getIncludeTokens() {
        return includeTokens;
    }

    public void setFormatPerOp(boolean formatPerOp) {
        this.formatPerOp = formatPerOp;
    }

    public boolean getFormatPerOp() {
        return formatPerOp;
    }

    public void setAuthType(String authType) {
        this.authType = AuthType.valueOf(authType.trim().toLowerCase());
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setKerberosPrincipal(String kerberosPrincipal) {
        this.kerberosPrincipal = kerberosPrincipal;
    }

    public String getKerberosPrincipal() {
        return kerberosPrincipal;
    }

    public void setKerberosKeytabFile(String kerberosKeytabFile) {
        this.kerberosKeytabFile = kerberosKeytabFile;
    }

    public String getKerberosKeytabFile() {
        return kerberosKeytabFile;
    }

    public DsMetaData getMetaData() {
        return metaData;
    }

    public DsConfiguration getConfig() {
        return config;
    }

    /** Keeps the configuration and metadata, and hands each partitioner.&lt;TABLE&gt; property to the partitioner. */
    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        this.config = conf;
        this.metaData = metaData;
        if (formatter == null) {
            setFormat("delimitedtext");
        }
        for (String name : conf.getProperties().stringPropertyNames()) {
            if (name.startsWith(PARTITIONER_PREFIX) && partitioner != null) {
                partitioner.setPartitionInfo(name.substring(PARTITIONER_PREFIX.length()), conf.getProperties().getProperty(name));
            }
        }
    }

    @Override
    public Status transactionBegin(DsEvent e, DsTransaction tx) {
        return Status.OK;
    }

    @Override
    public Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        return Status.OK;
    }

    @Override
    public Status transactionCommit(DsEvent e, DsTransaction tx) {
        return Status.OK;
    }

    @Override
    public Status metaDataChanged(DsEvent e, DsMetaData meta) {
        this.metaData = meta;
        return Status.OK;
    }

    @Override
    public Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
        return Status.OK;
    }

    @Override
    public void destroy() {
    }
}
