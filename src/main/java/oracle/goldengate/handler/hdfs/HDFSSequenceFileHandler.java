/*
 * Specializes HDFSHandler to write Hadoop SequenceFiles by fixing the file type at construction.
 * Its setters forward compression settings as raw strings to the shared writer properties. init
 * runs the base initialization, then warns when table partitioning is off and logs the compression
 * type and codec class.
 */
package oracle.goldengate.handler.hdfs;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.meta.DsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSSequenceFileHandler extends HDFSHandler
{
    private static final Logger logger = LoggerFactory.getLogger(HDFSSequenceFileHandler.class);

    public HDFSSequenceFileHandler()
    {
        super();
        // Relies on the HDFSHandler constructor having already created writerProperties.
        this.writerProperties.setHdfsFileType(HDFSFileTypes.SequenceFile);
    }


    @Override
    public void init(DsConfiguration conf, DsMetaData metaData)
    {
        // Base initialization runs first, so the partitioning flag and compression settings read
        // below are already resolved.
        super.init(conf, metaData);

        if(!this.writerProperties.getPartitionByTable())
        {
            logger.warn("HDFS Handler is configured with SequenceFile formatter "
                        + "and \"partitionByTable\" set to false. \"partitionByTable\" "
                        + "should be set to true, if the files are intented to be consumed by Hive.");
        }

        if (logger.isInfoEnabled())
        {
            StringBuilder sb = new StringBuilder();

            sb.append("**** Begin HDFS Sequence File - Configuration Summary ****");
            sb.append(System.lineSeparator());

            sb.append("SequenceFile Compression Type is set to [");
            sb.append(this.writerProperties.getCompressionType());
            sb.append("]");
            sb.append(System.lineSeparator());

            sb.append("Compression Codec is set to [");
            // Logs the class of the codec object held by the properties, not the string passed to
            // setCompressionCodec.
            sb.append(this.writerProperties.getHdfsCompressionCodec().getClass());
            sb.append("]");
            sb.append(System.lineSeparator());

            sb.append("**** End HDFS Sequence File - Configuration Summary ****");
            logger.info(sb.toString());
        }

    }

    public void setCompressionType(String compressionType)
    {
        // The string is passed on unchanged, and how it is interpreted or checked is left to
        // HDFSWriterProperties.
        this.writerProperties.setCompressionType(compressionType);
    }

    public void setCompressionCodec(String hdfsCompressionCodec)
    {
        this.writerProperties.setHdfsCompressionCodec(hdfsCompressionCodec);
    }
}
