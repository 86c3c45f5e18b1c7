/*
 * Writes each record as one value of a Hadoop SequenceFile, with a NullWritable key and a
 * BytesWritable value. A new, uniquely named file is opened on the first write, and the writer
 * rolls to a new file when the next record would push the byte count past the configured maximum.
 * write, close, open and hflush share the writer with the current file name, byte count, write
 * times and dirty flag from the base class. close resets all of these, so the next write reopens.
 * write and hflush are synchronized, while close and open are not synchronized themselves.
 */
package oracle.goldengate.handler.hdfs;

import java.io.IOException;
import java.util.Date;

import oracle.goldengate.datasource.GGDataSource.Status;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  HDFS Handler implementation using Hadoop SequenceFiles.
 */
public class HDFSSequenceFileWriter extends HDFSFileWriter {
	private static final Logger logger = LoggerFactory.getLogger(HDFSSequenceFileWriter.class);
	
	/**
	 * Null whenever no file is open; write uses null to decide to call open, and close sets it
	 * back to null even when closing fails.
	 */
	private SequenceFile.Writer sequenceFileWriter;

	@Override
	public synchronized Status write(byte[] bytes) {
		Status status = Status.OK;

		try {
			if (sequenceFileWriter == null) {
				open();
			}

			// Rolls only when the file already holds data, so a record larger than the maximum is
			// still written alone into a fresh file. Example: max 1024, 1000 written, 100-byte
			// record: 1024 < 1100, so the file is closed and a new one opened before appending.
			if ((writerProperties.getMaxFileSize() < bytes.length + bytesWritten) && (bytesWritten != 0L)) {
				if (logger.isDebugEnabled()) {
					StringBuilder msg = new StringBuilder();
					msg.append("Rolling HDFS file [");
					msg.append(currentFileName);
					msg.append("] based on size.");
					msg.append("  Max size: ");
					msg.append(writerProperties.getMaxFileSize());
					msg.append(" Current size: ");
					msg.append(bytesWritten);
					msg.append(" Current write size: ");
					msg.append(bytes.length);
					logger.debug(msg.toString());
				}
				close();
				open();
			}

			BytesWritable bytesWritable = new BytesWritable(bytes);
			sequenceFileWriter.append(NullWritable.get(), bytesWritable);
			// Marks the file dirty, so hflush flushes only when something was appended since the
			// last flush.
			needsFlush = true;

			Date date = new Date();
			lastWrite = date.getTime();

			// bytesWritten is still zero only for the first record of a file, so firstWrite
			// records when this file began receiving data.
			if (bytesWritten == 0L) {
				firstWrite = date.getTime();
			}
			// Counts payload bytes only, not SequenceFile header or record framing, so the file on
			// disk is larger than this count.
			bytesWritten += bytes.length;
		} catch (IOException ioe) {
			StringBuilder msg = new StringBuilder();
			msg.append("The HDFS write bytes to file [");
			msg.append(currentFileName);
			msg.append("] failed.");
			logger.error(msg.toString(), ioe);
			status = Status.ABEND;
		}

		return status;
	}

	@Override
	protected void close() throws IOException {
		if (sequenceFileWriter == null) {
			return;
		}

		try {
			if (logger.isDebugEnabled()) {
				StringBuilder msg = new StringBuilder();
				msg.append("Closing the HDFS file [");
				msg.append(currentFileName);
				msg.append("].");
				logger.debug(msg.toString());
			}

			sequenceFileWriter.hflush();
			sequenceFileWriter.close();
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Failed to close the HDFS output stream to file [");
			msg.append(currentFileName);
			msg.append("]");
			logger.error(msg.toString(), e);
			throw new IOException(msg.toString(), e);
		} finally {
			// The reset runs even when flush or close fails, so the failed file is abandoned and
			// the next write opens a new one.
			currentFileName = null;
			sequenceFileWriter = null;
			needsFlush = false;
			bytesWritten = 0L;
			firstWrite = 0L;
			lastWrite = 0L;
		}
	}

	private void open() throws IOException {
		try {
			// A fresh name is generated on every open, so each roll targets a new path.
			currentFileName = generateHDFSFileName();

			// The Hadoop configuration is built once from the classpath resources and kept for
			// later opens.
			if (hadoopConf == null) {
				hadoopConf = new Configuration();
				HDFSConfiguration.logConfiguration(hadoopConf);
			}

			if (logger.isDebugEnabled()) {
				StringBuilder msg = new StringBuilder();
				msg.append("Creating the HDFS file [");
				msg.append(currentFileName);
				msg.append("].");
				logger.debug(msg.toString());
			}

			Path hadoopFilePath = new Path(currentFileName);
			FileSystem hadoopFs = hadoopFilePath.getFileSystem(hadoopConf);
			String scheme = hadoopFs.getScheme();
			// A file scheme means the default file system resolved to local disk; writing
			// continues and only a warning is logged.
			if (scheme.equals("file")) {
				logger.warn("HDFS Handler is configured to write to the local file system.  Is this the intention?  The HDFS core-site.xml file may not be correctly included in the classpath.");
			}
			
			// An existing path makes open fail instead of overwriting, which write turns into
			// ABEND.
			if (hadoopFs.exists(hadoopFilePath)) {
				StringBuilder msg = new StringBuilder();
				msg.append("HDFS file [");
				msg.append(currentFileName);
				msg.append("] cannot be created.  File already exists.");
				throw new IOException(msg.toString());
			}

			sequenceFileWriter = SequenceFile.createWriter(hadoopConf,
							SequenceFile.Writer.file(hadoopFilePath),
							SequenceFile.Writer.keyClass(NullWritable.class),
							SequenceFile.Writer.valueClass(BytesWritable.class),
							SequenceFile.Writer.compression(writerProperties.getCompressionType(), writerProperties.getHdfsCompressionCodec()));

			// Counters restart for the new file; firstWrite is set by the first write into it.
			needsFlush = false;
			bytesWritten = 0L;
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Failed to create the HDFS output stream to file [");
			msg.append(currentFileName);
			msg.append("]");
			logger.error(msg.toString(), e);
			throw new IOException(msg.toString(), e);
		}
	}

	@Override
	protected void postFileRollProcessing() throws IOException {
		// Opens the next file right away only when configured; otherwise the next write opens it
		// lazily.
		if (writerProperties.getOpenNextFileAtRoll()) {
			open();
		}
	}

	@Override
	public synchronized Status hflush() {
		Status status = Status.OK;

		try {
			if (sequenceFileWriter != null) {
				if (needsFlush) {
					sequenceFileWriter.hflush();
					needsFlush = false;
				}
			}
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder();
			msg.append("The HDFS hflush operation on sequence file [");
			msg.append(currentFileName);
			msg.append("] failed.");
			logger.error(msg.toString(), e);
			status = Status.ABEND;
		}

		return status;
	}
}
