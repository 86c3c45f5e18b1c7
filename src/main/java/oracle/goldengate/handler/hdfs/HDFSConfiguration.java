package oracle.goldengate.handler.hdfs;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a utility class for printing the contents of an HDFS
 * configuration object in the logs for debugging and connection
 * troubleshooting.
 */
public class HDFSConfiguration
{
	private static final Logger logger = LoggerFactory.getLogger(HDFSConfiguration.class);

	/**
	 * A boolean value indicating whether the HDFS configuration has been logged.
	 */
	private static boolean configurationLogged = false;

	/**
	 * This method will log the contents of an HDFS configuration object
	 * as long as this method was not already called.
	 *
	 * @param conf The HDFS configuration object to log.
	 */
	public static synchronized void logConfiguration(Configuration conf)
	{
		// No need to log the configuration object more than once
		// for this handler.
		if (configurationLogged)
		{
			return;
		}


		if (logger.isDebugEnabled())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Begin - HDFS configuration object contents for connection troubleshooting.");
			sb.append(System.lineSeparator());
			Iterator<Map.Entry<String, String>> iter = conf.iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> entry = iter.next();
				sb.append("  Key: [");
				sb.append(entry.getKey());
				sb.append("] Value: [");
				sb.append(entry.getValue());
				sb.append("].");
				sb.append(System.lineSeparator());
			}
			sb.append("End - HDFS configuration object contents.");

			logger.debug(sb.toString());
		}

		configurationLogged = true;
	}
}
