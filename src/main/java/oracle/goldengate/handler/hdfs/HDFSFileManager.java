package oracle.goldengate.handler.hdfs;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.format.NgUtil;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to manage HDFS Files.
 */
public class HDFSFileManager {
	
    private class HDFSFileManagerThread extends Thread {
        private AtomicBoolean running = new AtomicBoolean(true);

        @Override
        public void run() {
        	try {
        		do {
        			long waitTime = rollFiles();
        			this.block(waitTime);
        		} while (running.get());
        		logger.info("HDFS Handler file rolling thread is exiting.");
        	} catch (Exception e) {
        		logger.error("The HDFS Handler file rolling thread experienced an exception.  The thread will exit.", e);
        		// The caller threads only see this failure through hasManagerThreadErrorOccurred.
        		mgrThreadError.set(true);
        	}
        }
        
        /**
         * Roll all the eligible files.  
         * @return Return the wait period based on either file rolling interval or inactivity interval, whichever needs to occur sooner.  If no files exist then the wait will be -1.
         */
        private long rollFiles() throws IOException, Exception {
        	// The result is the shortest wait any writer asks for. If writers return 5000 and
        	// 2000, the thread sleeps 2000 ms before the next pass.
        	long compositeWaitTime = -1;        	
        	
        	for (HDFSAbstractFileWriter writer : hdfsWriterMap.values()) {
        		long waitTime = writer.executeRoll();
        		// A non-positive wait ends the thread through the catch in run(). That sets
        		// mgrThreadError, which flushAll then reports as ABEND.
        		if (waitTime <= 0) {
        			throw new Exception("The HDFS writer execute roll returned a negative wait period of [" + waitTime + "].");
        		}
        		
        		if (compositeWaitTime == -1) {
        			compositeWaitTime = waitTime;
        		} else {
        			if (compositeWaitTime > waitTime) {
        				compositeWaitTime = waitTime;
        			}
        		}
        		
        		// A stop request is checked between writers, so shutdown does not wait for every
        		// writer to roll.
        		if (!running.get()) {
        			return compositeWaitTime;
        		}
        	}
        	return compositeWaitTime;
		}
        
        /**
         * Checking running while holding the monitor that stopThread also takes means a stop
         * issued before the wait begins is seen here and no wait starts. A stop issued during the
         * wait ends it early through notify.
         */
        private synchronized void block(long milli) {
			try {
				if (running.get()) {
					this.wait(milli);
				}
			} catch (InterruptedException e) {
			}
		}
               
        /**
         * Clearing the flag and notifying under the same lock wakes a thread that is blocked in
         * block() right away instead of after its full wait period.
         */
        public synchronized void stopThread() {
        	running.set(false);
        	this.notify();
        }
    }
	
	private static final Logger logger = LoggerFactory.getLogger(HDFSFileManager.class);

	/**
	 * Thread for managing the HDFS output files.  This thread handles performing handler rolls based on either
	 * the file roll interval or inactivity.
	 */
	private HDFSFileManagerThread mgrThread;
	
	/**
	 * Map of all of the HDFS writers.
	 */
	private ConcurrentMap<HDFSWriterLocator, HDFSAbstractFileWriter> hdfsWriterMap;
	
	/**
	 * HDFS writer properties.
	 */
	private HDFSWriterProperties writerProperties;
	
	private boolean threadStarted = false;
	
	private AuthenticationProperties authenticationProperties;
	
	private HDFSFileWriterFactory hdfsFileWriterFactory;
        
	/**
	 * Written by the rolling thread and read by caller threads, so it is atomic.
	 */
	private AtomicBoolean mgrThreadError;
	
	/**
	 * Tables that have already seen a metadata change.  Used when "gg.handler.hdfs.partitionByTable" is false.
	 * The first metadata change of a table only records the table; later changes roll all of the writers.
	 */
	private List<String> tableMetadataChangeList = null;
	
	/**
	 * Constructor for the class.
	 * @param factory Factory used to create the HDFS file writers.
	 */
	public HDFSFileManager(HDFSFileWriterFactory factory) {		
		this.hdfsFileWriterFactory = factory;
		this.mgrThread = new HDFSFileManagerThread();
		this.hdfsWriterMap = new ConcurrentHashMap<HDFSWriterLocator, HDFSAbstractFileWriter>();
		this.mgrThreadError = new AtomicBoolean(false);
	}
	
	public void setWriterProperties(HDFSWriterProperties wp) {
		this.writerProperties = wp;
	}

	public AuthenticationProperties getAuthenticationProperties() {
		return authenticationProperties;
	}

	public void setAuthenticationProperties(AuthenticationProperties authenticationProperties) {
		this.authenticationProperties = authenticationProperties;
	}
        
	/**
	 * Start the manager thread if it is needed.  Only start the thread if either file roll interval or inactivity roll interval is set.
	 */
	private void startMgrThread() {
		if (this.threadStarted) {
			return;
		}
		
		if ((this.writerProperties.getFileRollInterval() > 0) || (this.writerProperties.getInactivityRollInterval() > 0)) {
         	logger.info("Starting the HDFS Handler file rolling thread.");
			this.mgrThread.start();
			this.threadStarted = true;
		}
	}
	
	private void stopMgrThread() {
		if (!this.threadStarted) {
			return;
		}
		
		logger.info("Stopping the HDFS Handler file rolling thread.");
		this.mgrThread.stopThread();
		try {
			// The wait is capped at 10 seconds. An interrupt here is ignored and shutdown
			// continues.
			this.mgrThread.join(10000);
		} catch (InterruptedException e) {
		}
	}
        
	/**
	 * Get the handle to the HDFS writers.
	 * @param origTableName The original table name for the write.
	 * @param partitionPath The partition path for the write.
	 * @param tn The qualified table name for the write.
	 * @return The HDFS writer for the table and partition.
	 */
	public HDFSAbstractFileWriter getHDFSFileWriter(String origTableName, String partitionPath, TableName tn) {
		// Without partitioning by table, every table maps to the empty name, so all tables share
		// one writer per partition path.
		if (!this.writerProperties.getPartitionByTable()) {
			origTableName = "";
		}		
		HDFSWriterLocator locator = new HDFSWriterLocator(origTableName, partitionPath);
		
    	if (logger.isDebugEnabled()) {
    		logger.debug("HDFSFileWriter requesting writer for table [" + locator.getTableName() + "] and partition [" + locator.getPartition() + "].");
    	}
		
		HDFSAbstractFileWriter writer = this.hdfsWriterMap.get(locator); 
		
		if (writer != null) {		
			return writer;
		}
		
		writer = this.hdfsFileWriterFactory.createFileWriter();
		writer.setName(origTableName);
		writer.setTableName(tn);
		writer.setPartitionPath(partitionPath);
		writer.setHDFSWriterProperties(this.writerProperties);
		writer.setAuthenticationProperties(authenticationProperties);
		
		// Create the file and all of its streams.
		writer.create();
		this.hdfsWriterMap.put(locator, writer);
		
		// The thread starts lazily, only once a writer exists. It starts only when a file roll or
		// inactivity interval is positive.
		this.startMgrThread();
				
		return writer;
	}
	
	/**
	 * Flush unsynced writes to all the HDFS files.
	 */
	public GGDataSource.Status flushAll() {
        logger.debug("HDFSFileWriter performing flush all.");
		GGDataSource.Status status = GGDataSource.Status.OK;

        for (HDFSAbstractFileWriter writer : this.hdfsWriterMap.values()) {
            // The loop stops at the first writer that does not return OK, and later writers are
            // not flushed.
            status = writer.hflush();
            if (status != GGDataSource.Status.OK) {
            	break;
            }
        }
        // A failure of the rolling thread overrides any flush result with ABEND.
        if (this.hasManagerThreadErrorOccurred()) {
        	logger.error("The HDFS file manager thread has experienced a failure.");
        	status = GGDataSource.Status.ABEND;
        }
        		
		return status;
	}
		
	public void destroy() throws IOException {
        logger.debug("HDFSFileWriter performing destroy.");
		
		// The thread is stopped first so it does not roll writers while they are being destroyed.
		this.stopMgrThread();
		
        for (HDFSAbstractFileWriter writer : this.hdfsWriterMap.values()) {
        	writer.destroy(); 
        }
        this.hdfsWriterMap.clear();
		
        // This closes every cached Hadoop FileSystem in the process, not only the ones these
        // writers used.
        FileSystem.closeAll();
	}
	
	public boolean hasManagerThreadErrorOccurred() {
		return this.mgrThreadError.get();
	}
	
    public GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
    	GGDataSource.Status status = GGDataSource.Status.OK;
    	
    	// A roll happens only when roll on metadata change is enabled and the DDL changes the
    	// schema.
    	if (this.writerProperties.getRollOnMetadataChange() && NgUtil.ddlOperationRequiresSchemaChange(opType, objectType)) {	
    		status = rollForMetadataChange(objectName);
    	}
    	    	    	    	
    	return status;
    }
    
    private String getLookupName(String lower, String partitionName) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(lower);
    	if (partitionName != null && !partitionName.isEmpty()) {
    		if (sb.length() < 1) {
    			sb.append("/");
    		}
    		sb.append(partitionName);
    	}
    	    	    	    	   	    
    	return sb.toString();
    }
        
	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
    	GGDataSource.Status status = GGDataSource.Status.OK;
    	
    	if (this.writerProperties.getRollOnMetadataChange()) {
    		TableMetaData tMeta = (TableMetaData)e.getEventSource();
    		String origTableName = tMeta.getTableName().getOriginalName();    		
    		status = rollForMetadataChange(origTableName);
    	}
    	    	    	    	
    	return status;
	}
	
	/**
	 * This method rolls files when metadata has changed.
	 * 
	 * @param tableName The original name of the table whose metadata changed.
	 */
	private GGDataSource.Status rollForMetadataChange(String tableName) {
		
		GGDataSource.Status status = GGDataSource.Status.OK;
		
		if (this.writerProperties.getPartitionByTable()) {
			// Roll every writer of the changed table.
			for (HDFSWriterLocator locator : this.hdfsWriterMap.keySet()) {
				if (tableName.equals(locator.getTableName())) {
					HDFSAbstractFileWriter writer = this.hdfsWriterMap.get(locator);
					try {
						writer.executeRollOnMetadataChange();
					} catch (IOException ioe) {
						logger.error("Rolling of HDFS file for table [" + tableName + "] for metadata change failed.", ioe);
						status = GGDataSource.Status.ABEND;
					}
				}
			}
		} else {
			if (this.tableMetadataChangeList == null) {
				this.tableMetadataChangeList = new LinkedList<String>();
			}
			// The first metadata change seen for a table is only recorded. Each later change rolls
			// every writer, stopping at the first failure.
			if (this.tableMetadataChangeList.contains(tableName)) {
				for (HDFSAbstractFileWriter writer : this.hdfsWriterMap.values()) {
					try {
						writer.executeRollOnMetadataChange();
					} catch (IOException ioe) {
						logger.error("Rolling of HDFS file for table [" + tableName + "] for metadata change failed.", ioe);
						status = GGDataSource.Status.ABEND;
						break;
					}
				}												
			} else {
				this.tableMetadataChangeList.add(tableName);
			}
		}
		
		return status;
	}
}
