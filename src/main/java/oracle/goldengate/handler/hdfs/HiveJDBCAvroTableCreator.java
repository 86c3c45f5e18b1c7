/*
 * Connects to Hive over JDBC to create a database and an external Avro-backed table that points at
 * an HDFS location and schema URL, and registers partitions with MSCK REPAIR TABLE. Each public
 * operation opens its own connection and statement, and runs its SQL in order through the shared
 * stm field: database check or create, USE, table check or create, then partition repair. It then
 * disconnects in a finally block and reports any failure as an ABEND status. escapeObjectName
 * wraps identifiers in backquotes and string literals in single quotes. Integration counts as
 * enabled only when a non-empty connection URL is set.
 */
package oracle.goldengate.handler.hdfs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import oracle.goldengate.datasource.GGDataSource.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for creating and managing Hive tables via JDBC.
 */
public class HiveJDBCAvroTableCreator {
	private static final Logger logger = LoggerFactory.getLogger(HiveJDBCAvroTableCreator.class);
	
	/**
	 * Static, so the driver class set through any instance, including each constructor's reset to
	 * the Hive default, is seen by all instances.
	 */
	private static String driverName;
	/**
	 * Set by connect and cleared by disconnect, so both are valid only inside one public call; the
	 * class adds no locking around them.
	 */
	private Connection con;
	private Statement stm;
	/**
	 * Defaults to the operating system account running the JVM.
	 */
	private String username = System.getProperty("user.name");
	private String password = "";
	private String hiveURL = null;
	
	public HiveJDBCAvroTableCreator() {
		// Default Hive JDBC driver class
		driverName = "org.apache.hive.jdbc.HiveDriver";
	}
	
	public void setHiveUsername(String un) {
		username = un;
	}
	
	public String getHiveUsername() {
		return(username);
	}
	
	public void setHivePassword(String pw) {
		password = pw;
	}
	
	public boolean isHivePasswordSet() {
		// Only an empty string counts as unset; a null password reports true.
		if (password != null && password.isEmpty()) {
			return(false);
		}
		return(true);
	}
	
	public void setHiveConnectionURL(String url) {
		hiveURL = url;
	}
	
	public String getHiveConnectionURL() {
		return(hiveURL);
	}

	public void setHiveDriver(String driver) {
		driverName = driver;
	}

	public String getHiveDriver() {
		return(driverName);
	}
	
	public boolean isHiveIntegrationEnabled() {
		if (hiveURL != null && ! hiveURL.isEmpty()) {
			return(true);
		}
		return(false);
	}
	
	public Status createTableRegisterPartitions(String dbName, String tableName,
			                                    String location, String uriString, Map<String, String> partitions) {
		logger.info("Creating table and registering partitions (if applicable) in Hive for table [" + tableName + "] in datbase [" + dbName + "].");

		Status status = Status.OK;
		
		try {
			connect();
		
			// A missing database name falls back to Hive's default database.
			if (dbName == null || dbName.isEmpty()) {
				dbName = "default";
			}
		
			if (! databaseExists(dbName)) {
				logger.info("Creating Hive database [" + dbName + "].");
				createDatabase(dbName);
			}
			else {
				logger.info("The Hive database [" + dbName + "] already exists.");
			}
		
			useDatabase(dbName);
		
			if (! tableExists(tableName)) {
				logger.info("Creating Hive table [" + tableName + "] in database [" + dbName + "].");
				createTable(tableName, location, uriString, partitions);
			}
			else {
				logger.info("The Hive table [" + tableName + "] already exists in database [" + dbName + "].");
			}
			
			// MSCK REPAIR scans the table location and adds partition directories that the
			// metastore does not yet list.
			if (partitions != null && ! partitions.isEmpty()) {
				recoverPartitions(tableName);
			}
		} catch (Exception e) {
			logger.error("Failed to create Hive table.", e);
			status = Status.ABEND;
			// Returning from the catch still runs the finally block, so the connection is closed
			// on failure too.
			return(status);
		} finally {
			disconnect();
		}
		
		return(status);
	}
	
	public Status registerPartitions(String dbName, String tableName) {
		logger.info("Registering additional partitions in Hive for table [" + tableName + "] in datbase [" + dbName + "].");
		
		Status status = Status.OK;
		try {
			connect();
		
			if (dbName == null || dbName.isEmpty()) {
				dbName = "default";
			}
		
			// Only logs when the database exists; a missing database is not created here, so USE
			// below fails and the call returns ABEND.
			if (databaseExists(dbName)) {
				logger.info("The database [" + dbName + "] already exists.");
			}
		
			useDatabase(dbName);
			
			// The result is not used; only a failing query affects the outcome, by aborting with
			// ABEND.
			tableExists(tableName);
		
			recoverPartitions(tableName);
		} catch (Exception e) {
			logger.error("The Hive registration of additional partions failed.",e);
			status = Status.ABEND;
			return(status);
		} finally {
			disconnect();
		}
		
		return(status);
	}
	
	private void connect() throws Exception {
		try {
			// Loading the driver class registers it with DriverManager; a new connection is opened
			// on every call.
			Class.forName(driverName);
			con = DriverManager.getConnection(hiveURL, username, password);
			stm = con.createStatement();			
		} catch (Exception e) {
			logger.error("Failed to make a JDBC connection to Hive.", e);
			throw e;
		}
	}
	
	private void disconnect() {
		// Close errors are logged, not thrown, and both fields are nulled regardless, so the next
		// connect starts fresh.
		try {
			if (stm != null) {
				stm.close();
			}
			
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			logger.error("Hive JDBC disconnect failed.", e);		
		} finally {
			stm = null;
			con = null;			
		}
	}
	
	private boolean databaseExists(String dbName) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("SHOW DATABASES LIKE ");
		// SHOW DATABASES LIKE takes a pattern and may return several names, so each row is
		// compared with the exact name, ignoring case.
		sb.append(escapeObjectName(dbName, "'"));
		String sqlStr = sb.toString();
		logSQLStatement(sqlStr);

		try {
			ResultSet rs = stm.executeQuery(sqlStr);
			while (rs.next()) {
				if (dbName.equalsIgnoreCase(rs.getString(1))) {
					return(true);
				}
			}

		} catch (SQLException e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Failed when checking if a Hive database [");
			msg.append(dbName);
			msg.append("] exists.  SQL statement[");
			msg.append(sqlStr);
			msg.append("].");
			logger.error(msg.toString(), e);
			throw e;
		}

		return(false);
	}

	private void createDatabase(String dbName) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE DATABASE ");
		sb.append(escapeObjectName(dbName, "`"));
		String sqlStr = sb.toString();
		logSQLStatement(sqlStr);
		try {
			stm.execute(sqlStr);
		} catch (SQLException e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Failed when creating Hive database [");
			msg.append(dbName);
			msg.append("].  SQL statement[");
			msg.append(sqlStr);
			msg.append("].");
			logger.error(msg.toString(), e);
			throw e;
		}
	}
	
	private void useDatabase(String dbName) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("USE ");
		sb.append(escapeObjectName(dbName, "`"));
		String sqlStr = sb.toString();
		logSQLStatement(sqlStr);
		try {
			stm.execute(sqlStr);
		} catch (SQLException e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Failed to switch to Hive database [");
			msg.append(dbName);
			msg.append("].  SQL statement[");
			msg.append(sqlStr);
			msg.append("].");
			logger.error(msg.toString(), e);
			throw e;
		}
	}
	
	private boolean tableExists(String tableName) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("SHOW TABLES LIKE ");
		sb.append(escapeObjectName(tableName, "'"));
		String sqlStr = sb.toString();
		logSQLStatement(sqlStr);
		try {
			ResultSet rs = stm.executeQuery(sqlStr);
			while (rs.next()) {
				if (tableName.equalsIgnoreCase(rs.getString(1))) {
					return(true);
				}
			}

		} catch (SQLException e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Failed when checking Hive if table [");
			msg.append(tableName);
			msg.append("] exists.  SQL statement[");
			msg.append(sqlStr);
			msg.append("].");
			logger.error(msg.toString(), e);
			throw e;
		}

		return(false);
	}
	
	/**
	 * For table orders with partitions {dt=string}, this builds: CREATE EXTERNAL TABLE `orders`
	 * PARTITIONED BY (`dt` string) ROW FORMAT SERDE ... LOCATION 'location' TBLPROPERTIES
	 * ('avro.schema.url'='uri'). Partition types are appended unquoted from the map values, and
	 * the column order follows the map's iteration order.
	 */
	private void createTable(String tableName, String location, String schemaURI, Map<String, String> partitions) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE EXTERNAL TABLE ");
		sb.append(escapeObjectName(tableName, "`"));
		
		if (partitions != null && partitions.size() > 0) {
			sb.append(" PARTITIONED BY (");
			boolean firstPass = true;
			for (String key : partitions.keySet()) {
				if (! firstPass) {
					sb.append(",");
				}
				sb.append(escapeObjectName(key, "`"));
				sb.append(" ");
				sb.append(partitions.get(key));
				firstPass = false;
			}
			sb.append(")");
		}
		sb.append(" ROW FORMAT SERDE 'org.apache.hadoop.hive.serde2.avro.AvroSerDe' ");
		sb.append("STORED AS INPUTFORMAT 'org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat' ");
		sb.append("OUTPUTFORMAT 'org.apache.hadoop.hive.ql.io.avro.AvroContainerOutputFormat' ");
		sb.append("LOCATION ");
		sb.append(escapeObjectName(location, "'"));
		sb.append(" ");
		sb.append("TBLPROPERTIES ('avro.schema.url'=");
		sb.append(escapeObjectName(schemaURI, "'"));
		sb.append(")");
		
		String sqlStr = sb.toString();
		logSQLStatement(sqlStr);
		
		try {
			stm.execute(sqlStr);
		} catch (SQLException e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Failed to create Hive table [");
			msg.append(tableName);
			msg.append("].  SQL statement[");
			msg.append(sqlStr);
			msg.append("].");
			logger.error(msg.toString());
			throw e;
		}
	}
	
	private void recoverPartitions(String tableName) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("MSCK REPAIR TABLE ");		
		sb.append(escapeObjectName(tableName, "`"));
		String sqlStr = sb.toString();
		logSQLStatement(sqlStr);
		
		try {
			stm.execute(sqlStr);
		} catch (SQLException e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Failed to recover Hive partitions for table [");
			msg.append(tableName);
			msg.append("].  SQL statement[");
			msg.append(sqlStr);
			msg.append("].");
			logger.error(msg.toString());
			throw e;
		}		
	}
	
	private void logSQLStatement(String sqlStr) {
		if (logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Executing the Hive JDBC SQL statement [");
			msg.append(sqlStr);
			msg.append("].");
			logger.debug(msg.toString());
		}		
	}
	
	/**
	 * Doubles each quote inside the name and wraps the result, so it's with a single quote becomes
	 * 'it''s'. The quote is used as a regex and as a replacement string, which works because
	 * backquote and single quote have no special meaning in either.
	 */
	private String escapeObjectName(String originalStr, String quote) {
		StringBuilder sb = new StringBuilder();
		sb.append(quote);
		sb.append(originalStr.replaceAll(quote, quote + quote));
		sb.append(quote);
		return(sb.toString());
	}
}
