package oracle.goldengate.handler.hdfs;

/**
 * This enum contains the possible file types written by this handler.
 */
public enum HDFSFileTypes {
	SequenceFile,
	TextFile
}
