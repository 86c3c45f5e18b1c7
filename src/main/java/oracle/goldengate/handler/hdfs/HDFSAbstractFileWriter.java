package oracle.goldengate.handler.hdfs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.TableName;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes possible using any type of writer in the handler.
 * 
 */
public abstract class HDFSAbstractFileWriter {

  private static final Logger logger = LoggerFactory.getLogger(HDFSAbstractFileWriter.class);

  protected String currentFileName; /* name of the file we are writing to currently */

  protected String name;

  protected String partitionPath;

  protected FSDataOutputStream hadoopOutputStream;

  protected Configuration hadoopConf = null;

  protected AuthenticationProperties authenticationProperties;

  protected HDFSWriterProperties writerProperties;

  protected boolean needsFlush = false;

  protected boolean running = false;

  protected long bytesWritten = 0;

  protected long firstWrite = 0;

  protected long lastWrite = 0;

  private TemplateNameMapper fileNameMapper = null;

  private TemplateNameMapper pathMapper = null;

  private TableName tableName;

  protected String dataFilePath;


  /**
   * Setter for name variable of the writer instance
   * 
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }


  /**
   * Setter for tablename of the writer instance
   * 
   * @param tn
   */
  public void setTableName(TableName tn) {
    this.tableName = tn;
  }



  /**
   * Setter for partitionPath for the writer Instance
   * 
   * @param path
   */
  public void setPartitionPath(String path) {
    this.partitionPath = path;
  }



  /**
   * Setter for HDFSWriter properties
   * 
   * @param props
   */
  public void setHDFSWriterProperties(HDFSWriterProperties props) {
    this.writerProperties = props;
  }


  /**
   * Setter for AuthenticationProperties
   * 
   * @param authenticationProperties
   */
  public void setAuthenticationProperties(AuthenticationProperties authenticationProperties) {
    this.authenticationProperties = authenticationProperties;
  }


  public synchronized void create() {
    running = true;
  }


  public synchronized void destroy() throws IOException {
    close();
    running = false;
  }


  public synchronized void executeRollOnMetadataChange() throws IOException {
    // Only roll if necessary.
    if (bytesWritten > 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("Rolling HDFS file [" + currentFileName + "] because of a metadata change event.");
      }

      close();
      postFileRollProcessing();
    }
  }

  /**
   * The process to roll a file if time of size roll options are enabled.
   * 
   * @return value to wait until next check of roll time
   * @throws IOException
   */
  public synchronized long executeRoll() throws IOException {
    // If the thread is not running then
    // return -1 which will terminate
    // thread.
    if (!running) {
      return -1;
    }

    // If file roll options are not enabled the return -1
    // which will terminate thread.
    if (writerProperties.getFileRollInterval() <= 0 && writerProperties.getInactivityRollInterval() <= 0) {
      return -1;
    }

    Date date = new Date();
    long current = date.getTime();

    // Check for a time based roll event.
    if (writerProperties.getFileRollInterval() > 0 && bytesWritten > 0) {
      if (current - firstWrite >= writerProperties.getFileRollInterval()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Rolling HDFS file [" + currentFileName + "] based on time.  Current time: " + current
              + " First write time: " + firstWrite + " Elapsed period: " + (current - firstWrite));
        }

        close();
        postFileRollProcessing();
      }
    }

    // Check for a data inactivity based roll event.
    if (writerProperties.getInactivityRollInterval() > 0 && bytesWritten > 0) {
      if (current - lastWrite >= writerProperties.getInactivityRollInterval()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Rolling HDFS file [" + currentFileName + "] based on inactivity.  Current time: " + current
              + " Last write time: " + lastWrite + " Elapsed period: " + (current - lastWrite));
        }

        close();
        postFileRollProcessing();
      }
    }

    // Determine when the next data roll time wait period should be.
    return calculateRollWaitPeriod(current);
  }

  /**
   * A flush method wrapping around the ones of the writer.
   * 
   * @return status
   */
  public synchronized GGDataSource.Status hflush() {
    GGDataSource.Status status = GGDataSource.Status.OK;

    try {
      if (hadoopOutputStream != null && needsFlush) {
        // Call hsync() if enabled, otherwise hflush().
        if (writerProperties.getHsync()) {
          hadoopOutputStream.hsync();
        } else {
          hadoopOutputStream.hflush();
        }

        needsFlush = false;
      }
    } catch (Exception e) {
      logger.error("The HDFS hflush operation on file [" + currentFileName + "] failed.", e);
      status = GGDataSource.Status.ABEND;
    }

    return status;
  }

  /**
   * This is called when the writer is stoped and also in case of a metadata change. It is
   * responsible to properly terminate the file writing, add all needed to the writer.
   * 
   * @throws IOException
   */
  protected abstract void close() throws IOException;


  /**
   * A possibility of additional work after the file has been closed on a roll.
   * 
   * @throws IOException
   */
  protected abstract void postFileRollProcessing() throws IOException;



  /**
   * Builds the HDFS file name from the mapped path, the partition path and the mapped file name.
   * 
   * @return hdfs file name
   */
  protected String generateHDFSFileName() {
    if (fileNameMapper == null) {
      fileNameMapper = writerProperties.instantiateFileNameMapping();

    }
    if (pathMapper == null) {
      pathMapper = writerProperties.instantiatePathMapping();
    }

    StringBuilder sb = new StringBuilder();
    this.dataFilePath = pathMapper.performMapping(null, null, tableName, false, null);
    sb.append(dataFilePath);
    if (dataFilePath.isEmpty() || dataFilePath.charAt(dataFilePath.length() - 1) != '/') {
      sb.append("/");
    }
    if (partitionPath != null && !partitionPath.isEmpty()) {
      sb.append(partitionPath);
      sb.append("/");
    }
    String mappedName = fileNameMapper.performMapping(null, null, tableName, false, null);
    sb.append(mappedName);
    return sb.toString();
  }


  /**
   * Formats the current local time as a timestamp.
   * 
   * @return timestamp string
   */
  private String generateTimeStamp() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
    return sdf.format(new Date());
  }


  private long calculateRollWaitPeriod(long currentTime) {
    long returnValue = 0;

    if (writerProperties.getFileRollInterval() <= 0) {
      returnValue = calculateInactivityRollWait(currentTime);
    } else if (writerProperties.getInactivityRollInterval() <= 0) {
      returnValue = calculateFileRollWait(currentTime);
    } else {
      long fileRollWait = calculateFileRollWait(currentTime);
      long inactivityRollWait = calculateInactivityRollWait(currentTime);

      if (fileRollWait < inactivityRollWait) {
        returnValue = fileRollWait;
      } else {
        returnValue = inactivityRollWait;
      }
    }

    // A non-positive wait period indicates a calculation problem; log the details.
    if (returnValue <= 0) {
      StringBuilder sb = new StringBuilder();
      sb.append("Something is wrong in wait period calculation ");
      sb.append(System.lineSeparator());
      sb.append("File name: ");
      sb.append(currentFileName);
      sb.append(System.lineSeparator());
      sb.append("File roll interval: ");
      sb.append(writerProperties.getFileRollInterval());
      sb.append(System.lineSeparator());
      sb.append("Inactivity roll interval: ");
      sb.append(writerProperties.getInactivityRollInterval());
      sb.append(System.lineSeparator());
      sb.append("Current time: ");
      sb.append(currentTime);
      sb.append(System.lineSeparator());
      sb.append("First write: ");
      sb.append(firstWrite);
      sb.append(System.lineSeparator());
      sb.append("Last write: ");
      sb.append(lastWrite);
      sb.append(System.lineSeparator());
      sb.append("Bytes written: ");
      sb.append(bytesWritten);
      sb.append(System.lineSeparator());

      logger.error(sb.toString());
    }

    return returnValue;
  }

  private long calculateFileRollWait(long currentTime) {
    // Handle condition where no data was written to HDFS.
    if (bytesWritten == 0) {
      return writerProperties.getFileRollInterval();
    }

    // This handles the majority of cases.
    return writerProperties.getFileRollInterval() - (currentTime - firstWrite);
  }

  private long calculateInactivityRollWait(long currentTime) {
    // Handle condition where no data was written to HDFS.
    if (bytesWritten == 0) {
      return writerProperties.getInactivityRollInterval();
    }

    // This handles the majority of cases.
    return writerProperties.getInactivityRollInterval() - (currentTime - lastWrite);
  }

}
