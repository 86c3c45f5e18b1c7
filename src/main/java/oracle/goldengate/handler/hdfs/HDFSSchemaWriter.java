/*
 * Writes a schema byte array to a file under the configured schema directory through the Hadoop
 * FileSystem API. It remembers the written file's fully qualified URI for getUriString until clear
 * resets it. setHDFSWriterProperties must be called before writeSchema, because both writeSchema
 * and the file-name builder read writerProperties. The Hadoop Configuration is created on the
 * first write and reused for later ones.
 */
package oracle.goldengate.handler.hdfs;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGDataSource.Status;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSSchemaWriter
{
    private static final Logger logger = LoggerFactory.getLogger(HDFSSchemaWriter.class);
    private Configuration hadoopConf = null;
    private AuthenticationProperties authenticationProperties;
    private HDFSWriterProperties writerProperties;
    private String uriString;

    public void setHDFSWriterProperties(HDFSWriterProperties props)
    {
        this.writerProperties = props;
    }

    public void setAuthenticationProperties(AuthenticationProperties authenticationProperties)
    {
        this.authenticationProperties = authenticationProperties;
    }

    public GGDataSource.Status writeSchema(String schemaName, String suffix, byte[] schema)
    {
        Status status =  Status.OK;

        // With no schema directory configured, nothing is written, OK is returned and any earlier
        // uriString is left as it was.
        if (this.writerProperties.getSchemaFilePath() == null)
        {
            return status;
        }

        FSDataOutputStream hadoopOutputStream = null;
        String schemaFileName = generateHDFSSchemaFileName(schemaName, suffix);

        try
        {
            // new Configuration() loads the Hadoop site files found on the classpath, so they
            // decide which file system unqualified paths resolve to.
            if (this.hadoopConf == null)
            {
                this.hadoopConf = new Configuration();
                HDFSConfiguration.logConfiguration(this.hadoopConf);
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Creating the HDFS schema file [" +
                             schemaFileName +
                             "].");
            }

            Path hadoopFilePath = new Path(schemaFileName);

            // A path without a scheme resolves to the default file system named in the
            // configuration.
            FileSystem hadoopFs =  hadoopFilePath.getFileSystem(hadoopConf);

            String scheme = hadoopFs.getScheme();
            if (scheme.equals("file"))
            {
                logger.warn("HDFS Handler is configured to write to the local " +
                            "file system.  Is this the intention?  The HDFS " +
                            "core-site.xml file may not be correctly " +
                            "included in the classpath.");
            }

            // Overwrite is true, so writing the same schema name again replaces the earlier file.
            hadoopOutputStream = hadoopFs.create(hadoopFilePath, true);
            hadoopOutputStream.write(schema, 0, schema.length);
            hadoopOutputStream.close();

            FileStatus filestatus = hadoopFs.getFileStatus(hadoopFilePath);
            this.uriString = filestatus.getPath().toUri().toString();

        }
        catch (Exception e)
        {
            logger.error("Failed to write the schema to HDFS file [" + schemaFileName+  "].", e);
            // Any failure, whether creating, writing or resolving the status, becomes ABEND, and
            // uriString keeps its previous value.
            status =  Status.ABEND;
        }
        return status;
    }

    public String getUriString()
    {
        return this.uriString;
    }

    public void clear()
    {
        this.uriString  = null;
    }

    /**
     * Joins the root path, schema name and optional suffix with exactly one slash. Root "/schemas"
     * or "/schemas/", name "db.t" and suffix "avsc" both give "/schemas/db.t.avsc". An empty root
     * gives "/db.t", and a null suffix adds no dot.
     */
    private String generateHDFSSchemaFileName(String schemaName, String suffix)
    {
        StringBuilder sb = new StringBuilder();
        String rootFilePath = this.writerProperties.getSchemaFilePath();
        sb.append(rootFilePath);
        if (rootFilePath.isEmpty() || rootFilePath.charAt(rootFilePath.length() - 1) != '/')
        {
            sb.append("/");
        }

        sb.append(schemaName);

        if (suffix != null)
        {
            sb.append(".");
            sb.append(suffix);
        }

        return sb.toString();
    }
}
