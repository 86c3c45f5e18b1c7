/*
 * Writes byte arrays to one HDFS file at a time. The file is created lazily on the first write,
 * and the writer rolls to a new file when the next write would push the current one past the
 * configured maximum size. write opens the stream if needed, closes and reopens it on size
 * overflow, then updates the byte count and first/last write times kept in inherited fields. close
 * flushes and closes the stream and resets that state even on failure, so the next open starts a
 * fresh file.
 */
package oracle.goldengate.handler.hdfs;

import java.io.IOException;
import java.util.Date;

import oracle.goldengate.datasource.GGDataSource;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to write to HDFS.
 */
public class HDFSFileWriter extends HDFSAbstractFileWriter {
	
	private static final Logger logger = LoggerFactory.getLogger(HDFSFileWriter.class);
		
	public synchronized GGDataSource.Status write(byte[] bytes) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		
		try {
			if (this.hadoopOutputStream == null) {
				this.open();
			}
			
			// Size based file rolling.
			if ((this.writerProperties.getMaxFileSize() < (bytes.length + this.bytesWritten)) && (this.bytesWritten != 0)) {
		    	if (logger.isDebugEnabled()) {
		    		logger.debug("Rolling HDFS file [" + this.currentFileName + "] based on size.  Max size: " + this.writerProperties.getMaxFileSize() + " Current size: " + this.bytesWritten + " Current write size: " + bytes.length);
		    	}
				// The bytesWritten != 0 guard lets an oversized write go into an empty file
				// instead of rolling again: with max 100, 80 written and 30 incoming the file
				// rolls, but 150 bytes into an empty file are written as is.
				this.close();
				this.open();
			}					
			
			this.hadoopOutputStream.write(bytes, 0, bytes.length);
			this.needsFlush = true;
			Date date = new Date();
			this.lastWrite = date.getTime();
			// bytesWritten is zero only on the first write after open, so firstWrite records when
			// the current file began receiving data.
			if (this.bytesWritten == 0) {
				this.firstWrite = date.getTime();
			}
			this.bytesWritten = this.bytesWritten + bytes.length;
		} catch (Exception e) {
			logger.error("The HDFS write bytes to file [" + this.currentFileName + "] failed.", e);
			status = GGDataSource.Status.ABEND;
		}		
		
		return status;
	}
	
	@Override
	protected void close() throws IOException {
		
		if (this.hadoopOutputStream == null) {
			return;
		}
		
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Closing the HDFS file [" + this.currentFileName + "].");
			}
			this.hadoopOutputStream.hflush();
			this.hadoopOutputStream.close();
		} catch (Exception e) {
			logger.error("Failed to close the HDFS output stream to file [" + this.currentFileName + "]", e);
			throw new IOException("Failed to close the HDFS output stream to file [" + this.currentFileName + "]", e);
		} finally {
			this.currentFileName = null;
			this.hadoopOutputStream = null;
			this.needsFlush = false;
			this.bytesWritten = 0L;
			this.firstWrite = 0L;
			this.lastWrite = 0L;
		}			
	}
	
	private void open() throws IOException {
		try {
			this.currentFileName = this.generateHDFSFileName();
			
			// The configuration is built once and reused by every later open.
			if (this.hadoopConf == null) {
				this.hadoopConf = new Configuration();
				HDFSConfiguration.logConfiguration(this.hadoopConf);
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Creating the HDFS file [" + this.currentFileName + "].");
			}
			
			Path hadoopFilePath = new Path(this.currentFileName);			
			FileSystem hadoopFs = hadoopFilePath.getFileSystem(this.hadoopConf);
			String scheme = hadoopFs.getScheme();
			if (scheme.equals("file")) { 
				logger.warn("HDFS Handler is configured to write to the local file system.  Is this the intention?  The HDFS core-site.xml file may not be correctly included in the classpath.");
			}
			
			// An existing path is an error rather than overwritten, so generated names must not
			// repeat.
			if (hadoopFs.exists(hadoopFilePath)) {
				throw new IOException("HDFS file [" + this.currentFileName + "] cannot be created.  File already exists.");
			}
			
			this.hadoopOutputStream = hadoopFs.create(hadoopFilePath);
			this.needsFlush = false;
			this.bytesWritten = 0L;
		} catch (Exception e) {
			logger.error("Failed to create the HDFS output stream to file [" + this.currentFileName + "]", e);
			throw new IOException("Failed to create the HDFS output stream to file [" + this.currentFileName + "]", e);
		}
		
	}
	
	@Override
	protected void postFileRollProcessing() throws IOException {
		
		// When this property is set, the next file is created right after a roll instead of on the
		// next write.
		if (this.writerProperties.getOpenNextFileAtRoll()) {
			open();
		}
	}	
}
