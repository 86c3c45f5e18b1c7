package oracle.goldengate.handler.hdfs;

import java.io.IOException;
import java.util.Date;

import oracle.goldengate.datasource.GGDataSource;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A datahandler to write avro records to given file in HDFS
 * 
 *
 */
public class HDFSAvroFileWriter extends HDFSAbstractFileWriter {

  // Define a static logger variable so that it references the Logger instance
  // named
  // `HDFSAvroFileWriter`.
  private static final Logger logger = LoggerFactory.getLogger(HDFSAvroFileWriter.class);

  /**
   * Non-null only while a file is open; close() resets it to null.
   */
  private DataFileWriter writer;

  /**
   * Starts true and is cleared only by unnewWriter(); nothing in this class sets it back.
   */
  private boolean writerNew = true;

  /**
   * Returns the HDFS location set in the HDFS instance.
   *
   * @return path
   */
  public synchronized String getLocation() {
    return dataFilePath;
  }

  /**
   * Writes one avro record to the HDFS instance.
   *
   * @return status
   */
  public synchronized GGDataSource.Status write(GenericRecord rec, Schema schema) {
    GGDataSource.Status status = GGDataSource.Status.OK;

    try {
      // Make sure we have a valid HDFS output stream to write to.
      if (hadoopOutputStream == null) {
        // Opens lazily, either on the first write or on the first write after close().
        open(schema); // create new hadoopOutputStream
      }

      // close the current file and open a new one
      if (writerProperties.getMaxFileSize() < bytesWritten && firstWrite != 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("Rolling HDFS file [" + currentFileName + "] based on size.  Max size: "
              + writerProperties.getMaxFileSize() + " Current size: " + bytesWritten);
        }
        close(); // close the current file
        open(schema); // will create a new one
      }

      writer.append(rec);
      // Flushing first makes getPos() below include the appended record's bytes.
      writer.flush();

      bytesWritten = hadoopOutputStream.getPos();

      needsFlush = true;

      // Update rolling data roll counters.
      Date date = new Date();
      lastWrite = date.getTime();
      // Set only for the first record of each file; close() resets it to 0.
      if (firstWrite == 0) {
        firstWrite = date.getTime();
      }

    } catch (Exception e) {
      logger.error("The HDFS write bytes to file [" + currentFileName + "] failed.", e);
      // Errors are returned as ABEND, not thrown to the caller.
      status = GGDataSource.Status.ABEND;
    }

    return status;
  }

  /**
   * Overrides the close method of the super class.
   *
   * @throws IOException
   */
  @Override
  protected void close() throws IOException {
    // No-op when no file is open.
    if (hadoopOutputStream == null) {
      return;
    }

    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Closing the HDFS file [" + currentFileName + "].");
      }
      writer.close();
      hadoopOutputStream.close(); // close the output stream
    } catch (Exception e) {
      logger.error("Failed to close the HDFS output stream to file [" + currentFileName + "]", e);
      throw new IOException("Failed to close the HDFS output stream to file [" + currentFileName + "]", e);
    } finally {
      // Runs even when closing fails, so the next write always opens a new file.
      currentFileName = null;
      hadoopOutputStream = null;
      writer = null;

      needsFlush = false;
      bytesWritten = 0;
      firstWrite = 0;
      lastWrite = 0;
    }
  }


  /**
   * creates a new file into which we can write
   * 
   * @throws IOException
   */
  private void open(Schema schema) throws IOException {
    try {
      currentFileName = generateHDFSFileName();

      // Created once and reused for every later file.
      if (hadoopConf == null) {
        hadoopConf = new Configuration();
        HDFSConfiguration.logConfiguration(hadoopConf);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Creating the HDFS file [" + currentFileName + "].");
      }

      Path hadoopFilePath = new Path(currentFileName);

      FileSystem hadoopFs = hadoopFilePath.getFileSystem(hadoopConf);

      String scheme = hadoopFs.getScheme();

      // A local file system only produces a warning; writing continues.
      if (scheme.equals("file")) {
        logger
            .warn("HDFS Handler is configured to write to the local file system.  "
                + "Is this the intention?  The HDFS core-site.xml file may not be correctly included in the classpath.");
      }

      // An existing file is never overwritten; open() fails instead.
      if (hadoopFs.exists(hadoopFilePath)) {
        throw new IOException("HDFS file [" + currentFileName + "] cannot be created.  File already exists.");

      } else {
        hadoopOutputStream = hadoopFs.create(hadoopFilePath);
        
        DatumWriter<GenericRecord> datum = new GenericDatumWriter<GenericRecord>(schema);

        writer = new DataFileWriter(datum);
        // The codec must be set before create() opens the Avro container.
        writer.setCodec(writerProperties.getCompressionCodec());
        writer.create(schema, hadoopOutputStream);
        needsFlush = false;
        bytesWritten = 0;
      }
    } catch (IOException ioe) {
      logger.error("Failed to create the HDFS output stream to file [" + currentFileName + "]", ioe);
      throw new IOException("Failed to create the HDFS output stream to file [" + this.currentFileName + "]", ioe);
    }
  }

  /**
   * Nothing to do after a roll for Avro files.
   * 
   * @throws IOException
   */
  @Override
  protected void postFileRollProcessing() throws IOException {
  }


  public boolean isWriterNew() {
    return writerNew;
  }

  public void unnewWriter() {
    writerNew = false;
  }



}
