/*
 * Supplies a new, unconfigured HDFSAvroFileWriter on each createFileWriter call.
 */
package oracle.goldengate.handler.hdfs;

public class HDFSAvroFileWriterFactory implements HDFSFileWriterFactory {

  /**
   * create method for handler system.
   * 
   */
  @Override
  public HDFSAbstractFileWriter createFileWriter() {
    return new HDFSAvroFileWriter();
  }

}
