// Stand-in for the GoldenGate Java adapter API: the host's part, loading a handler and sending it a file of operations.
package oracle.goldengate.runner;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

/**
 * Usage: HandlerRunner &lt;handler properties file&gt; &lt;operations file&gt;. Exit code 0 when every event
 * was answered OK, 1 otherwise.
 */
public class HandlerRunner {
    private final DataSourceListener handler;
    private final DsMetaData metaData = new DsMetaData();
    private DsTransaction tx;
    private long position = 0;

    /** Creates the handler of the properties file, sets its properties and calls its init. */
    public HandlerRunner(String propertiesFile) throws Exception {
        Properties props = new Properties();
        try (Reader reader = new FileReader(propertiesFile)) {
            props.load(reader);
        }
        // The whole gg.handlerlist value is used as one handler name, so this stub loads a single
        // handler; GoldenGate reads that property as a comma-separated list and loads each handler
        // named in it.
        String prefix = "gg.handler." + props.getProperty("gg.handlerlist", "").trim() + ".";
        Properties handlerProps = new Properties();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                handlerProps.setProperty(key.substring(prefix.length()), props.getProperty(key).trim());
            }
        }
        String fileName = new File(propertiesFile).getName();
        // The group name comes from the properties file's name without its extension, for example
        // "orders.props" gives "orders", whereas in GoldenGate it is the name of the Replicat
        // process that runs the handler.
        TemplateNameMapper.setGroupName(fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName);

        Object type = Class.forName(handlerProps.getProperty("type")).getDeclaredConstructor().newInstance();
        if (type instanceof HandlerFactory) {
            ((HandlerFactory) type).setHandlerProperties(handlerProps);
            handler = ((HandlerFactory) type).instantiateHandler();
        } else {
            handler = (DataSourceListener) type;
        }
        for (String key : handlerProps.stringPropertyNames()) {
            if (!key.equals("type") && !key.startsWith("partitioner.")) {
                setProperty(key, handlerProps.getProperty(key));
            }
        }
        try {
            handler.init(new DsConfiguration(handlerProps), metaData);
        } catch (RuntimeException e) {
            handler.destroy();
            throw e;
        }
    }

    private void setProperty(String key, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : handler.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                Class<?> param = m.getParameterTypes()[0];
                if (param == String.class || param == boolean.class) {
                    try {
                        m.invoke(handler, param == String.class ? value : Boolean.parseBoolean(value));
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                    return;
                }
            }
        }
        throw new ConfigException("The handler has no property [" + key + "].");
    }

    /** Sends the event of one line of an operations file to the handler. */
    public Status process(String line) throws Exception {
        if (line.trim().isEmpty() || line.startsWith("#")) {
            return Status.OK;
        }
        String[] fields = line.split("\\|", -1);
        switch (fields[0]) {
            case "TABLE":
                List<ColumnMetaData> columns = new ArrayList<>();
                for (int i = 2; i < fields.length; i++) {
                    columns.add(new ColumnMetaData(new ColumnName(fields[i]), i - 2));
                }
                TableMetaData tMeta = new TableMetaData(new TableName(fields[1]), columns);
                metaData.setTableMetaData(tMeta);
                return handler.metaDataChanged(new DsEvent(tMeta), metaData);
            case "INSERT":
            case "UPDATE":
            case "DELETE":
            case "TRUNCATE":
                return operation(DsOperation.OpType.valueOf(fields[0]), fields);
            case "COMMIT":
                DsTransaction committed = tx != null ? tx : new DsTransaction(String.valueOf(position));
                tx = null;
                return handler.transactionCommit(new DsEvent(committed), committed);
            case "DDL":
                return handler.ddlOperation(DsOperation.OpType.valueOf(fields[1]), ObjectType.valueOf(fields[2]),
                        fields[3], fields.length > 4 ? fields[4] : "");
            case "SLEEP":
                Thread.sleep(Long.parseLong(fields[1]));
                return Status.OK;
            default:
                throw new GGException("Unknown event [" + line + "].");
        }
    }

    private Status operation(DsOperation.OpType opType, String[] fields) {
        TableMetaData tMeta = metaData.getTableMetaData(fields[1]);
        if (tMeta == null) {
            throw new GGException("The table [" + fields[1] + "] has no TABLE line before its operations.");
        }
        List<DsColumn> columns = new ArrayList<>();
        for (int i = 0; i < tMeta.getColumns().size(); i++) {
            DsColumn.Value value = new DsColumn.Value(i + 2 < fields.length && !fields[i + 2].isEmpty() ? fields[i + 2] : null);
            columns.add(opType.isTruncate() ? new DsColumn(null, null)
                    : opType.isDelete() ? new DsColumn(value, null) : new DsColumn(null, value));
        }
        DsOperation op = new DsOperation(opType, tMeta, columns, String.valueOf(++position));
        Status status = Status.OK;
        if (tx == null) {
            tx = new DsTransaction(op.getPosition());
            status = handler.transactionBegin(new DsEvent(tx), tx);
        }
        tx.addOperation(op);
        return status != Status.OK ? status : handler.operationAdded(new DsEvent(op), tx, op);
    }

    /** Ends the run: destroys the handler and returns its status report. */
    public String finish() {
        handler.destroy();
        return handler.reportStatus();
    }

    /** @return the exit code: 0 when the whole operations file was answered OK, else 1 */
    public static int run(String propertiesFile, String operationsFile) {
        HandlerRunner runner = null;
        try {
            runner = new HandlerRunner(propertiesFile);
            for (String line : Files.readAllLines(Paths.get(operationsFile))) {
                Status status = runner.process(line);
                if (status != Status.OK) {
                    throw new GGException("The handler answered " + status + " to [" + line + "].");
                }
            }
            System.out.println(runner.finish());
            return 0;
        } catch (Exception e) {
            if (runner != null) {
                runner.handler.destroy();
            }
            for (Throwable t = e; t != null; t = t.getCause()) {
                System.err.println(t);
            }
            return 1;
        }
    }

    public static void main(String[] args) {
        System.exit(run(args[0], args[1]));
    }
}
