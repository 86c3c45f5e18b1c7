package oracle.goldengate.handler.hdfs;

/**
 * Interface for creating file writers.
 */
public interface HDFSFileWriterFactory {
	
	/**
	 * Create a file writer.
	 * @return HDFS file writer.
	 */
	public HDFSAbstractFileWriter createFileWriter();

}
