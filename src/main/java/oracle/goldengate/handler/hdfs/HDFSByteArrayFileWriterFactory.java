/*
 * Picks the concrete HDFS writer from the configured file type: a sequence-file writer for
 * SequenceFile, and a plain file writer for every other type.
 */
package oracle.goldengate.handler.hdfs;

public class HDFSByteArrayFileWriterFactory implements HDFSFileWriterFactory
{
	private HDFSWriterProperties hdfsWriterProperties;

	public HDFSByteArrayFileWriterFactory(HDFSWriterProperties hdfsWriterProperties)
	{

		this.hdfsWriterProperties = hdfsWriterProperties;
	}

	@Override
	public HDFSAbstractFileWriter createFileWriter()
	{
		HDFSAbstractFileWriter hdfsAbstractFileWriter = null;

		// The file type is read on each call rather than at construction, so every writer follows
		// the properties' current value.
		switch(hdfsWriterProperties.getHdfsFileType())
		{
			case SequenceFile:
				hdfsAbstractFileWriter = new HDFSSequenceFileWriter();
				break;
			default:
				hdfsAbstractFileWriter = new HDFSFileWriter();
				break;
		}

		return hdfsAbstractFileWriter;
	}
}
