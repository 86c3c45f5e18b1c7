/*
 * Picks the handler class from the "format" handler property. A missing or empty value becomes
 * "delimitedtext". Delimited text, the JSON variants and XML map to HDFSHandler, the Avro variants
 * to HDFSAvroHandler, and "sequencefile" to HDFSSequenceFileHandler. Any other value containing a
 * dot is taken as a custom formatter class name and gets HDFSHandler; one without a dot raises
 * ConfigException.
 */
package oracle.goldengate.handler.hdfs;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSHandlerFactory extends HandlerFactory
{
    private static final Logger logger = LoggerFactory.getLogger(HDFSHandlerFactory.class);

    public DataSourceListener instantiateHandler()
    {
        HDFSAbstractHandler handler = null;

        // A non-String value stored under "format" fails this cast.
        String theFormat = (String) handlerProps.get("format");
        if ((theFormat == null) ||
            (theFormat.isEmpty()))
        {
            theFormat = "delimitedtext";
        }

        // String switch matching is case-sensitive, so "JSON" falls to default and, having no dot,
        // ends in ConfigException.
        switch(theFormat)
        {
            case "delimitedtext":
                handler = new oracle.goldengate.handler.hdfs.HDFSHandler();
                break;
            case "json":
                handler = new oracle.goldengate.handler.hdfs.HDFSHandler();
                break;
            case "json_row":
                handler = new oracle.goldengate.handler.hdfs.HDFSHandler();
                break;
            case "json_op":
                handler = new oracle.goldengate.handler.hdfs.HDFSHandler();
                break;
            case "xml":
                handler = new oracle.goldengate.handler.hdfs.HDFSHandler();
                break;
            case "avro_row":
                handler = new oracle.goldengate.handler.hdfs.HDFSAvroHandler();
                break;
            case "avro_row_ocf":
                handler = new oracle.goldengate.handler.hdfs.HDFSAvroHandler();
                break;
            case "avro_op":
                handler = new oracle.goldengate.handler.hdfs.HDFSAvroHandler();
                break;
            case "avro_op_ocf":
                handler = new oracle.goldengate.handler.hdfs.HDFSAvroHandler();
                break;
            case "avro":
                handler = new oracle.goldengate.handler.hdfs.HDFSAvroHandler();
                break;
            case "sequencefile":
                handler = new oracle.goldengate.handler.hdfs.HDFSSequenceFileHandler();
                break;
            default:
                break;
        }

        if(handler == null)
        {
            if(!theFormat.contains("."))
            {
                ConfigException ce = new ConfigException("Unable to " +
                        "create instance of  the HDFS Handler.  The " +
                        "format [" + theFormat + "] is unknown.");
                logger.error("Unable to create instance of  the HDFS Handler.  The " +
                        "format [" + theFormat + "] is unknown.", ce);
                // The exception is logged first and then thrown, so the caller receives it rather
                // than a null handler.
                throw ce;
            }
            else
            {
                logger.info("The HDFS Handler is using a customized formatter [" + theFormat + "].");
                handler = new oracle.goldengate.handler.hdfs.HDFSHandler();
            }
        }

        return handler;
    }
}
