/*
 * Checks which handler class HDFSHandlerFactory instantiates for each format property. Text
 * formats, a formatter class name and no format give HDFSHandler. The Avro formats give
 * HDFSAvroHandler, sequencefile gives HDFSSequenceFileHandler, and parquet a ConfigException.
 */
package oracle.goldengate.handler.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import oracle.goldengate.util.ConfigException;

import org.junit.Test;

public class HDFSHandlerFactoryTest {

    private static Class<?> handlerFor(String format) {
        Properties props = new Properties();
        if (format != null) {
            props.setProperty("format", format);
        }
        HDFSHandlerFactory factory = new HDFSHandlerFactory();
        // Properties go in before instantiateHandler, which picks the class from them; a null
        // format leaves the property unset.
        factory.setHandlerProperties(props);
        return factory.instantiateHandler().getClass();
    }

    @Test
    public void eachFormatGetsItsHandler() {
        for (String format : new String[] {"delimitedtext", "json", "json_row", "json_op", "xml", "com.example.MyFormatter", null}) {
            assertEquals(format, HDFSHandler.class, handlerFor(format));
        }
        for (String format : new String[] {"avro", "avro_row", "avro_row_ocf", "avro_op", "avro_op_ocf"}) {
            assertEquals(format, HDFSAvroHandler.class, handlerFor(format));
        }
        assertEquals(HDFSSequenceFileHandler.class, handlerFor("sequencefile"));
        assertThrows(ConfigException.class, () -> handlerFor("parquet"));
    }
}
